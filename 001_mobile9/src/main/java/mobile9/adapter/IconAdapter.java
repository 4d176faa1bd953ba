/*
 * Feeds a grid of icon cells mixed with spacer rows from the public items list, which callers fill
 * directly. View type 1 is an IconItem, 2 a Spacer and 0 anything else, and onCreateViewHolder
 * picks the layout from that same number. Any tap view in a new holder is wired to this adapter. A
 * tap looks up the item at the view's tag position and asks the listener, cast to IconFragment, to
 * show a dialog for that icon's path.
 */
package mobile9.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.IconViewHolder;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;
import mobile9.fragment.IconFragment;

public class IconAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public Listener listener;
    public List<Object> items = new ArrayList();

    public interface Listener {}

    public IconAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object i = items.get(position);
        if (i instanceof IconItem)
            return 1;
        return i instanceof Spacer ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        IconViewHolder viewHolder = (IconViewHolder)holder;
        Object item = items.get(pos);
        // Spacer and other rows get no binding; only icon rows carry data.
        if (item instanceof IconItem)
            ((IconItem)item).bindViewHolder(viewHolder.iconHolder, pos);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        int p = 0;
        int id = v.getId();
        if (id != R.id.tap)
            return;
        // The tag holds the adapter position of the tapped icon.
        p = (int)v.getTag();
        IconItem i = (IconItem)items.get(p);
        ((IconFragment)listener).showIconDialog(i.getPath());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        int res = 0;
        if (type == 1) {
            res = R.layout.cell_icon;
        } else if (type == 2) {
            res = R.layout.item_spacer;
        }
        View v = Utils2.inflateView(parent, res, parent, false);
        IconViewHolder holder = new IconViewHolder(v);

        if (holder.iconHolder.tapView != null)
            holder.iconHolder.tapView.setOnClickListener(this);
        return holder;
    }
}
