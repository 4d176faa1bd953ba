package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

/**
 * Drawer entry (home, downloads, achievement); its id names the label string and the screen.
 */
public class MenuItem {

    public static final int LAYOUT_ID = R.layout.cell_menu_item;

    public String mId;
    public boolean mSelected;
    /**
     * Starts enabled; a disabled row is still bound, but its tap view is disabled.
     */
    public boolean mEnabled = true;

    public MenuItem(String id, boolean selected) {
        mId = id;
        mSelected = selected;
    }

    public String getId() {
        return mId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Unlike the other rows there are no null checks, so the layout must have both a tap and a
     * name view.
     */
    public void bindViewHolder(ViewHolder holder, int index) {
        // The tap view carries the row index for the adapter's click handler.
        holder.tapView.setTag(index);
        holder.tapView.setSelected(mSelected);
        holder.tapView.setEnabled(mEnabled);
        // mId is used as a string resource name, so every id needs a string of that name.
        holder.name.setText(ScreenSize.getStringByName(mId));
    }

    public static class ViewHolder {
        public View tapView;
        public TextView name;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            name = view.findViewById(R.id.name);
        }
    }
}
