/*
 * WebView that watches raw touches to tell a tap from a swipe and, on a tap, asks the
 * MangaFragment set as its tap listener to toggle the reader toolbar. Touches still reach the
 * WebView normally because the touch listener never consumes them.
 */
package mobile9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import mobile9.fragment.MangaFragment;

/**
 * WebView that toggles the reader's toolbar on a tap but not on a swipe.
 */
public class MangaWebView extends WebView {

    /**
     * Marker type with no methods; see the cast in the touch listener.
     */
    public interface OnTapListener {

    }

    public OnTapListener tapListener;

    public MangaWebView(Context context) {
        super(context);
    }

    public MangaWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MangaWebView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    public void setOnTapListener(OnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reinstalled on every event, so the listener returns after onDetachedFromWindow cleared
        // it.
        setOnTouchListener(touchListener);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops both listeners, and with them the fragment, once the view leaves the window.
        setOnTouchListener(null);
        tapListener = null;
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Down position, kept from ACTION_DOWN to the ACTION_UP of the same gesture.
        public float x;
        public float y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float currentX;
            float currentY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    return false;
                case MotionEvent.ACTION_UP:
                    // A tap allows at most 5 pixels of travel on each axis: down at (100,100) and
                    // up at (103,104) is a tap, up at (100,106) is a swipe.
                    boolean canHandle;
                    currentX = event.getX();
                    currentY = event.getY();

                    // Make sure it's not a swipe
                    if (Math.abs(x - currentX) > 5 || Math.abs(y - currentY) > 5) {
                        canHandle = false;
                    } else {
                        canHandle = true;
                    }

                    if (canHandle && tapListener != null) {

                        // The tap listener must be a MangaFragment; its own listener gets
                        // onToggleToolbar.
                        MangaFragment.Listener listener = ((MangaFragment) tapListener).listener;
                        if (listener != null) {
                            listener.onToggleToolbar();
                        }
                    }
            }
            // Returning false for every action lets the WebView process the event itself.
            return false;
        }
    };
}
