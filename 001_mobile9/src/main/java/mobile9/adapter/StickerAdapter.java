package mobile9.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.StickerViewHolder;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.StickerItem;
import mobile9.backend.model.GalleryFile;
import mobile9.fragment.FileFragment;

/**
 * Grid of the unzipped stickers of one pack; tapping a sticker opens the send dialog for it.
 */
public class StickerAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Set at construction; the click handler later reads its file and family ids.
     */
    public GalleryFile file;
    public Listener listener;
    public List<Object> items = new ArrayList<>();

    public interface Listener {}

    public StickerAdapter(GalleryFile file, Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    /**
     * May run on a worker thread; the adapter is told on the main looper.
     */
    public void setData(List<String> paths) {
        // Built off the main thread and swapped in whole on the main looper, so the list the
        // RecyclerView reads never changes during layout.
        final List<Object> newItems = new ArrayList<>();
        for (String path : paths) {
            newItems.add(new StickerItem(path));
        }
        // The list always ends with one spacer, even when paths is empty.
        newItems.add(new Spacer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items = newItems;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Empties the current list in place and reports no change to the RecyclerView.
     */
    public void clear() {
        items.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getLength() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is a sticker, 2 a spacer, and 0 anything else.
        Object i = items.get(position);
        if (i instanceof StickerItem)
            return 1;
        return i instanceof Spacer ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Every view type, spacer included, gets a StickerViewHolder; only sticker rows are bound.
        StickerViewHolder viewHolder = (StickerViewHolder)holder;
        Object item = items.get(pos);
        if (item instanceof StickerItem)
            ((StickerItem)item).bindViewHolder(viewHolder.stickerHolder, pos);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        if (v.getId() != R.id.tap)
            return;
        // The tap view's tag carries the adapter position.
        StickerItem i = (StickerItem)items.get((int)v.getTag());
        // The host activity sends the sticker as an image (file type 1), with no thumb.
        Fragment fragment = (Fragment)listener;
        ((FileFragment.Listener)fragment.getActivity()).onSearchAction(i.getPath(), 1, null, file.getFileId(), file.getFamilyId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        int res = 0;
        if (type == 1) {
            res = R.layout.cell_sticker;
        } else if (type == 2) {
            res = R.layout.item_spacer;
        }
        View v = Utils2.inflateView(parent, res, parent, false);
        StickerViewHolder holder = new StickerViewHolder(v);

        // Layouts with no tap view, such as the spacer, get no click listener.
        if (holder.stickerHolder.tapView != null)
            holder.stickerHolder.tapView.setOnClickListener(this);
        return holder;
    }
}
