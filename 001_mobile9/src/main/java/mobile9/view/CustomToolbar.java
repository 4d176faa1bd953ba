/*
 * Toolbar that reaches Toolbar's private title and subtitle text views through reflection so long
 * text scrolls instead of being cut off. Each text setter tries the hook first, caching success in
 * a flag, then sets the text and selects the view so its scrolling starts.
 */
package mobile9.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

public class CustomToolbar extends Toolbar {

    public TextView titleView;
    public TextView subtitleView;

    /**
     * Turn true only after a hook succeeds, so a failed hook is retried on the next setter call.
     */
    public boolean titleHooked = false;
    public boolean subtitleHooked = false;

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final boolean hookSubtitleView() {
        Field subtitleField;

        try {
            subtitleField = Toolbar.class.getDeclaredField("mSubtitleTextView");
            subtitleField.setAccessible(true);
            // If the text view does not exist yet, the NullPointerException from the calls below
            // is caught and false is returned.
            subtitleView = (TextView) subtitleField.get(this);

            subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee without limit; a marquee only runs while the view is
            // selected, which selectSubtitle handles.
            subtitleView.setMarqueeRepeatLimit(-1);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException ignored) {
        }

        return false;
    }

    public final boolean hookTitleView() {
        Field titleField;

        try {
            titleField = Toolbar.class.getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            titleView = (TextView) titleField.get(this);

            // Ellipsizing is removed and horizontal scrolling with a movement method enabled, so
            // the user can drag a long title sideways, with faded edges.
            titleView.setEllipsize(null);
            titleView.setHorizontallyScrolling(true);
            titleView.setMovementMethod(new ScrollingMovementMethod());
            titleView.setHorizontalFadingEdgeEnabled(true);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException ignored) {
        }

        return false;
    }

    public void selectSubtitle() {
        if (subtitleView != null) {
            subtitleView.setSelected(true);
        }
    }

    public void selectTitle() {
        if (titleView != null) {
            titleView.setSelected(true);
            // Resets any earlier drag so a new title is shown from its beginning.
            titleView.scrollTo(0, 0);
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (!subtitleHooked)
            subtitleHooked = hookSubtitleView();

        super.setSubtitle(subtitle);

        selectSubtitle();
    }

    @Override
    public void setSubtitle(int resId) {
        if (!titleHooked)
            subtitleHooked = hookSubtitleView();

        // Delegates to the CharSequence overload, which runs its own hook and select.
        setSubtitle(getContext().getText(resId));

        selectSubtitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (!titleHooked)
            titleHooked = hookTitleView();

        super.setTitle(title);

        selectTitle();
    }

    @Override
    public void setTitle(int resId) {
        if (!titleHooked)
            titleHooked = hookTitleView();

        setTitle(getContext().getText(resId));

        selectTitle();
    }
}
