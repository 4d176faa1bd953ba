/*
 * Shows a file's preview images as a horizontal strip. The item builds one
 * HorizontalPreviewAdapter over mFile.previews on its first bind and keeps it. It then installs
 * that adapter, with a horizontal LinearLayoutManager, on any holder whose RecyclerView does not
 * already have it.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import mobile9.adapter.HorizontalPreviewAdapter;
import mobile9.backend.model.GalleryFile;

public class FilePreviewMulti {

    public static final int LAYOUT_ID = R.layout.cell_file_preview_multi;

    public Context mContext;
    public GalleryFile mFile;

    /**
     * Created lazily in bindViewHolder and shared by every holder that this item is bound to.
     */
    public HorizontalPreviewAdapter mAdapter;

    public FilePreviewMulti(Context context, GalleryFile file) {
        mContext = context;
        mFile = file;
    }

    public void bindViewHolder(ViewHolder holder, HorizontalPreviewAdapter.Listener listener) {
        // Later binds reuse the first adapter, so the listener from the first call stays in effect.
        if (mAdapter == null) {
            mAdapter = new HorizontalPreviewAdapter(mContext, mFile.previews, listener);
        }

        // The stored adapter is attached to whichever holder is being bound.
        if (holder.previewList != null && holder.previewList.getAdapter() != mAdapter) {
            // Comparing the adapters first keeps a rebind of the same holder from replacing its
            // layout manager and resetting the list.
            holder.previewList.setAdapter(mAdapter);
            holder.previewList.setLayoutManager(new LinearLayoutManager(mContext,
                    LinearLayoutManager.HORIZONTAL, false));

            holder.previewList.setVisibility(View.VISIBLE);
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public RecyclerView previewList;

        public ViewHolder(View view) {
            previewList = (RecyclerView) view.findViewById(R.id.scroll_preview);
        }
    }
}
