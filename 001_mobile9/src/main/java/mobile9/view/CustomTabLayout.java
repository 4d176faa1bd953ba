/*
 * TabLayout that hides a SectionPagerFragment's tooltip once the tab strip has scrolled far enough
 * sideways; the fragment registers itself through setScrollListener.
 */
package mobile9.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.R;
import com.google.android.material.tabs.TabLayout;

import mobile9.fragment.SectionPagerFragment;

public class CustomTabLayout extends TabLayout {

    /**
     * Marker type only; whatever is set as the listener must be a SectionPagerFragment, or the
     * cast in onScrollChanged throws.
     */
    public interface ScrollListener {

    }

    public ScrollListener scrollListener;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.tabStyle);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            SectionPagerFragment spf = (SectionPagerFragment) scrollListener;
            // Skips the fragment once it has no context, as after it is detached.
            if (spf.getContext() != null) {
                // l is the horizontal scroll offset; with a threshold of 200, offsets of 200 and
                // up hide the tooltip, and the request repeats on each later scroll past it.
                if (l >= spf.scrollThreshold) {
                    spf.hideTooltip(true);
                }
            }
        }
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
