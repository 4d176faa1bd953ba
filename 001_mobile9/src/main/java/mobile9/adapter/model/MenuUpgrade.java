/*
 * Holds a layout id and a view holder that finds the upgrade button and its progress bar in a menu
 * cell.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mobile9.market.ggs.R;

public class MenuUpgrade {
    public static final int LAYOUT_ID = 2131427396;

    public static class ViewHolder {
        public Button upgrade;
        public ProgressBar progress;

        public ViewHolder(View view) {
            upgrade = view.findViewById(R.id.upgrade);
            progress = view.findViewById(R.id.progress);
        }
    }
}
