/*
 * Shows one preview image URL inside a horizontal RecyclerView. bindViewHolder loads the image
 * through the app's Picasso instance, scaled to the preview height, and adjusts the cell margins
 * by position. The holder saves the layout's own margins the first time it is bound at index 0, so
 * that later binds at other positions can restore them.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;
import com.squareup.picasso.RequestCreator;

import mobile9.core.App;

public class HorizontalPreviewItem {
    public Context mContext;

    public String mUrl;

    public static final int LAYOUT_ID = R.layout.item_horizontal_preview;

    public HorizontalPreviewItem(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void bindViewHolder(ViewHolder holder, int index) {
        holder.image.setTag(index);
        RequestCreator request = App.getPicasso().load(getUrl());

        int height = mContext.getResources().getDimensionPixelSize(R.dimen.file_preview_height);

        // A width of 0 lets Picasso keep the aspect ratio while scaling to the fixed preview
        // height.
        request.resize(0, height);

        request.into(holder.image, null);

        // The first item drops all margins. For example, a holder bound at index 0 saves its
        // margins and zeroes them; rebound at index 3, it gets the saved margins back. A holder
        // never bound at index 0 keeps its layout margins untouched.
        if (index == 0) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
            if (holder.layoutMargins == null) {
                holder.layoutMargins = new int[] {params.leftMargin, params.topMargin,
                        params.rightMargin, params.bottomMargin};
            }
            params.setMargins(0, 0, 0, 0);
            holder.container.setLayoutParams(params);
        } else if (holder.layoutMargins != null) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
            params.setMargins(holder.layoutMargins[0], holder.layoutMargins[1],
                    holder.layoutMargins[2], holder.layoutMargins[3]);
            holder.container.setLayoutParams(params);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public ImageView image;
        /**
         * Saved margins in left, top, right, bottom order; null until the holder is first bound at
         * index 0.
         */
        private int[] layoutMargins;

        public ViewHolder(View v) {
            super(v);

            container = v;
            image = v.findViewById(R.id.image);
        }
    }
}
