/*
 * Shows a looping carousel of five fixed promo images in a ViewPager with a dot indicator that
 * moves forward every five seconds. bindViewHolder sets a fresh adapter on each call but starts
 * the timer only once. detach stops the timer and clears its handle so the next bind starts a new
 * one. The timer holds the holder and adapter from the bind that started it, so it keeps moving
 * that pager until detach is called.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mobile9.market.ggs.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import mobile9.adapter.PromoSectionAdapter;

public class SectionPromo {

    public static final int LAYOUT_ID = R.layout.cell_section_promo_infinite;

    /**
     * Array order is the order the pages are shown in.
     */
    public static final int[] mPromoResources = new int[] {
            R.drawable.moolocker_promo_section1,
            R.drawable.moolocker_promo_section2,
            R.drawable.moolocker_promo_section3,
            R.drawable.moolocker_promo_section4,
            R.drawable.moolocker_promo_section5
    };

    /**
     * Used as both the initial delay and the period, so the first move comes five seconds after
     * the timer starts.
     */
    public static final int INTERVAL_DURATION = 5; // in seconds
    public final Context mContext;
    public Disposable mDisposable;

    public SectionPromo(Context context) {
        mContext = context;
    }

    public void bindViewHolder(final ViewHolder holder, int position) {
        if(holder.viewPager != null) {
            final PromoSectionAdapter adapter = new PromoSectionAdapter(mContext, mPromoResources);
            holder.viewPager.setAdapter(adapter);
            if(holder.indicator != null) {
                holder.indicator.setViewPager(holder.viewPager);
            }
			if(mDisposable == null) {
				// Periodic timer that advances the pager on the main thread
				// Ticks go to the main thread because the ViewPager may only be changed there.
				mDisposable = Observable.interval(INTERVAL_DURATION, INTERVAL_DURATION, TimeUnit.SECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<Long>() {
							@Override
							public void accept(Long tick) {
								// adapter.items.length - 1 is the last page; with five items,
								// pages 0 to 3 step forward by one and page 4 jumps back to 0.
								if (holder.viewPager.getCurrentItem() < adapter.items.length - 1) {
									holder.viewPager.setCurrentItem(holder.viewPager.getCurrentItem() + 1, true);
								} else {
									holder.viewPager.setCurrentItem(0, true);
								}
							}
						});
			}
        }
    }

    public void detach(){
		if(mDisposable != null && !mDisposable.isDisposed()) {
			mDisposable.dispose();
		}
		// Cleared even when already disposed, so the null check in bindViewHolder starts a new
		// timer.
		mDisposable = null;
    }

    public static class ViewHolder {
        public ViewPager viewPager;
        public CircleIndicator indicator;

        public ViewHolder(View view) {
            viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        }
    }
}
