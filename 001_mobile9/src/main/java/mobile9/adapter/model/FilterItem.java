package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.Filter;

/**
 * Row for one category, folder or manga folder of a family.
 */
public class FilterItem {

    public static final int LAYOUT_ID = R.layout.cell_filter_item;

    public Filter mFilter;

    public FilterItem(Filter filter) {
        mFilter = filter;
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * The tap and name views may be missing from the layout, so each is set only when found.
     */
    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            // The position goes into the tag so the adapter's click handler finds the filter.
            holder.tapView.setTag(position);
        }
        if (holder.name != null) {
            holder.name.setText(mFilter.name);
        }
    }

    /**
     * Looks up the views once per cell, so binding does not search the view tree again.
     */
    public static class ViewHolder {

        public View tapView;
        public TextView name;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
