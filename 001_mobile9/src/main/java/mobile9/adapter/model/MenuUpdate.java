/*
 * Holds a layout id and a view holder that finds the install button in a menu cell.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import com.mobile9.market.ggs.R;

public class MenuUpdate {
    public static final int LAYOUT_ID = 2131427395;

    public static class ViewHolder {
        public Button install;

        public ViewHolder(View view) {
            install = view.findViewById(R.id.install);
        }
    }
}
