/*
 * Turns an array of filters into RecyclerView rows and reports taps on them to the owning filter
 * fragment. updateFilters builds a new list apart from the shown one. It keeps only the filters
 * the family allows, sorts them for manga and appends a spacer, then swaps the list in on the main
 * thread before notifying. Row types 1 and 2 map to filter cells and the trailing spacer, and only
 * filter cells are bound. A tap reads the row position from the tapped view's tag and forwards the
 * chosen filter, or manga folder, to the fragment's listener.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.FilterViewHolder;
import mobile9.adapter.model.FilterItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Filter;
import mobile9.backend.model.MangaFolder;
import mobile9.fragment.FilterFragment;

public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface Listener {
    }

    public Listener listener;

    /**
     * Assigned as a whole by updateFilters rather than edited in place; after each update its last
     * entry is a Spacer.
     */
    public List<Object> items = new ArrayList<Object>();

    public String familyId;

    /**
     * args must carry family_id, because updateFilters calls familyId.equals without a null check.
     */
    public FilterAdapter(Listener listener, Bundle args) {
        this.listener = listener;
        this.familyId = args.getString("family_id");
    }

    public void updateFilters(Filter[] filters) {
        final List<Object> newItems = new ArrayList<Object>();
        for (Filter filter : filters) {
            // Manga keeps every filter; other families drop filters whose id parses to 0, and
            // their ids must be numeric or Integer.valueOf throws NumberFormatException.
            if (familyId.equals("manga") || Integer.valueOf(filter.id) != 0) {
                newItems.add(new FilterItem(filter));
            }
        }

        if (familyId.equals("manga")) {
            // Ids are compared as strings, so "10" sorts before "9".
            Collections.sort(newItems, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    if (lhs instanceof FilterItem && rhs instanceof FilterItem) {
                        return ((FilterItem) lhs).getFilter().id.compareTo(((FilterItem) rhs).getFilter().id);
                    }
                    return 0;
                }
            });
        }

        newItems.add(new Spacer());
        // The refresh is posted to the main looper, so this method may be called from a worker
        // thread. The new list replaces the old one on the main thread, just before the adapter is told.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                items = newItems;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof FilterItem) return 1;
        if (item instanceof Spacer) return 2;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        if (viewType == 1) {
            layout = R.layout.cell_filter_item;
        }
        else if (viewType == 2) {
            layout = R.layout.item_spacer;
        }

        View view = Utils2.inflateView(parent, layout, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);

        // Rows whose layout lacks a tap view get no click listener.
        if (holder.filterHolder.tapView != null) {
            holder.filterHolder.tapView.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder holder1 = (FilterViewHolder) holder;

        Object item = items.get(position);
        int viewType = getItemViewType(position);

        if (viewType == 1) {
            ((FilterItem) item).bindViewHolder(holder1.filterHolder, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;

        if (v.getId() == R.id.tap) {
            // The tap view's tag must hold its row position as an Integer, and that row must be a
            // FilterItem for the cast below.
            int position = (Integer) v.getTag();
            Filter filter = ((FilterItem) items.get(position)).getFilter();
            // The listener given to the constructor must be a FilterFragment; the fragment's own
            // listener receives the selection, and nothing happens while it is null.
            FilterFragment fragment = (FilterFragment) listener;
            if (fragment.listener != null) {
                if (filter instanceof MangaFolder) {
                    fragment.listener.onMangaFolderSelected((MangaFolder) filter);
                }
                else {
                    Filter parentFilter = null;
                    // A parent filter goes along only when the fragment has a filter and its
                    // filter type is categories; otherwise null is passed.
                    if (fragment.filter != null && fragment.filterType != null && fragment.filterType.equals("categories")) {
                        parentFilter = fragment.filter;
                    }
                    fragment.listener.onFilterSelected(fragment.familyId, filter, fragment.defaultFilterType, parentFilter);
                }
            }
        }
    }

}
