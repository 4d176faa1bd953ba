/*
 * Binds an icon loaded from a local file path into a grid cell, using the app's Picasso instance.
 * The tap view is tagged with the row index for click handling.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.market.ggs.R;

import java.io.File;

import mobile9.core.App;

public class IconItem {
    public static final int LAYOUT_ID = R.layout.cell_icon;
    public static final int ITEMS_PER_ROW = 4;
    public String mPath;

    public IconItem(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void bindViewHolder(ViewHolder holder, int index) {
        if (holder.tapView != null) {
            holder.tapView.setTag(index);
        }
        if (holder.icon != null) {
            // The path is wrapped in a File so Picasso reads it from local storage rather than
            // treating it as a URL.
            App.getPicasso().load(new File(mPath)).into(holder.icon, null);
        }
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            icon = view.findViewById(R.id.icon);
        }
    }
}
