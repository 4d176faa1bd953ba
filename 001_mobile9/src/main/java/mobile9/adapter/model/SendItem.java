package mobile9.adapter.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

/**
 * Share option row: an app that can receive the file, shown with its icon and label.
 */
public class SendItem {

    public static final int LAYOUT_ID = R.layout.cell_send_item;

    public String mName;
    public Drawable mIcon;
    /**
     * Identifies the receiving app; the click handler reads it through getComponent.
     */
    public ComponentName mComponent;

    public SendItem(String name, Drawable icon, ComponentName component) {
        mName = name;
        mIcon = icon;
        mComponent = component;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    /**
     * Each view is optional in the layout, so each is set only when found.
     */
    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            // The position goes into the tag so the adapter's click handler finds the option.
            holder.tapView.setTag(position);
        }
        // A null icon leaves the image view with no drawable.
        if (holder.icon != null) {
            holder.icon.setImageDrawable(mIcon);
        }
        if (holder.name != null) {
            holder.name.setText(mName);
        }
    }

    public static class ViewHolder {

        public View tapView;
        public ImageView icon;
        public TextView name;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
