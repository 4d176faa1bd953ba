/*
 * Holds a layout id and a view holder that finds the single newest button in a cell view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import com.mobile9.market.ggs.R;

public class GallerySeeNewest {
    public static final int LAYOUT_ID = 2131427387;

    public static class ViewHolder {
        public Button newestBtn;

        public ViewHolder(View view) {
            newestBtn = view.findViewById(R.id.newest);
        }
    }
}
