package mobile9.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.SectionHorizontalScrollViewHolder;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

/**
 * Horizontal strip of file cards in their overflow layouts; the owner may append an
 * OverflowMoreCard to the cards.
 */
public class OverflowScrollAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public Listener listener;
    public List<Object> cards = new ArrayList<>();

    /**
     * Callbacks for taps on a file card or on a more card.
     */
    public interface Listener {
        void onFileSelected(File file);
        void onCollectionSelected(GalleryCollection collection);
        void onFolderSelected(GalleryFolder folder);
        void onCategorySelected(String family, Category category);
        void onTopicSelected(GalleryTopic topic);
    }

    /**
     * files must not be null. Each file becomes one FileCardItem, in order.
     */
    public OverflowScrollAdapter(Listener listener, File[] files) {
        this.listener = listener;
        for (File file : files) {
            cards.add(new FileCardItem(file));
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Cards use their card type as view type, the more card 1, anything else 0.
        Object item = cards.get(position);
        if (item instanceof FileCardItem)
            return ((FileCardItem) item).getSectionCardType();
        return item instanceof OverflowMoreCard ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        if (viewType == 1) {
            layout = R.layout.cell_overflow_more_card;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getOverflowLayout(viewType);
        }
        View view = Utils2.inflateView(parent, layout, parent, false);
        SectionHorizontalScrollViewHolder holder = new SectionHorizontalScrollViewHolder(view);

        // Every holder exposes both sub-holders. Only a tap view that exists in the inflated
        // layout gets the click listener, and one listener serves all cards.
        if (holder.fileCardHolder.tapView != null)
            holder.fileCardHolder.tapView.setOnClickListener(this);
        if (holder.overflowMoreCardHolder.tapView != null)
            holder.overflowMoreCardHolder.tapView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionHorizontalScrollViewHolder viewHolder = (SectionHorizontalScrollViewHolder) holder;
        Object item = cards.get(position);
        // The view type is recomputed from the item, so binding matches the layout chosen in
        // onCreateViewHolder.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            ((OverflowMoreCard) item).bindViewHolder(viewHolder.overflowMoreCardHolder, position);
        } else if (item instanceof FileCardItem) {
            ((FileCardItem) item).bindViewHolder(viewHolder.fileCardHolder, position, viewType);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps do nothing. The id check ignores clicks from any view other
        // than a tap view.
        if (listener == null)
            return;
        if (v.getId() != R.id.tap)
            return;
        // The tap view's tag carries the position set while binding.
        Object item = cards.get((Integer) v.getTag());
        // An item of any other kind is ignored.
        if (item instanceof FileCardItem) {
            listener.onFileSelected(((FileCardItem) item).getFile());
        } else if (item instanceof OverflowMoreCard) {
            OverflowMoreCard more = (OverflowMoreCard) item;
            // A more card goes to the first of folder, collection and topic that is set; one with
            // none does nothing. Nothing here calls onCategorySelected.
            if (more.getFolder() != null) {
                listener.onFolderSelected(more.getFolder());
            } else if (more.getCollection() != null) {
                listener.onCollectionSelected(more.getCollection());
            } else if (more.getTopic() != null) {
                listener.onTopicSelected(more.getTopic());
            }
        }
    }
}
