package mobile9.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages of the promo carousel, one image per drawable.
 */
public class PromoSectionAdapter extends PagerAdapter {
    public Context context;
    public int[] items;

    public PromoSectionAdapter(Context context, int[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page gets a new ImageView, cropped to fill it. The view itself is the page key,
        // which isViewFromObject compares by identity.
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(items[position]);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pairs with the addView above, so pages that leave the window are removed from the
        // container.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
