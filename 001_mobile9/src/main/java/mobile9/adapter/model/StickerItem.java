/*
 * Shows one sticker image loaded from a local file path and declares three items per row. Binding
 * tags the tap view with the adapter position so a click handler can read which sticker was hit.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.market.ggs.R;

import java.io.File;

import mobile9.core.App;

public class StickerItem {

    public static final int LAYOUT_ID = R.layout.cell_sticker;

    public static final int ITEMS_PER_ROW = 3;

    public String mPath;

    public StickerItem(String path){
        mPath = path;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        if(holder.tapView != null) {
            // The tag is the boxed position from this bind and replaces any earlier tag on the
            // view.
            holder.tapView.setTag(position);
        }
        if(holder.sticker != null) {
            // Picasso loads the file with a null callback, so a failed load is not reported here.
            App.getPicasso().load(new File(mPath)).into(holder.sticker, null);
        }
    }

    public static class ViewHolder {

        public View tapView;
        public ImageView sticker;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            sticker = (ImageView) view.findViewById(R.id.sticker);
        }
    }



    public String getPath() {
        return mPath;
    }
}
