/*
 * Shows a horizontal row of preview images, with one HorizontalPreviewItem per URL given at
 * construction, and turns a tap on an image into a file action. Each holder it creates sends its
 * image clicks to this adapter. The click handler reads the tapped view's tag as the item position
 * and passes it on through the listener to that adapter's own listener.
 */
package mobile9.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.HorizontalPreviewItem;
import mobile9.fragment.FileFragment;

public class HorizontalPreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public List<Object> items = new ArrayList();
    public Listener listener;

    public interface Listener {}

    public HorizontalPreviewAdapter(Context context, String[] images, Listener listener) {
        for (String url : images)
            items.add(new HorizontalPreviewItem(context, url));
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, int pos) {
        HorizontalPreviewItem.ViewHolder holder = (HorizontalPreviewItem.ViewHolder)hold;
        HorizontalPreviewItem item = (HorizontalPreviewItem)items.get(pos);
        item.bindViewHolder(holder, pos);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        int pos = (int)v.getTag();
        // The listener must be a FileAdapter and its listener a FileFragment, or these casts throw
        // ClassCastException.
        if (((FileAdapter)listener).listener != null)
            ((FileFragment)((FileAdapter)listener).listener).notifyFileAction(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = Utils2.inflateView(parent, R.layout.item_horizontal_preview, parent, false);
        HorizontalPreviewItem.ViewHolder holder = new HorizontalPreviewItem.ViewHolder(v);
        holder.image.setOnClickListener(this);
        return holder;
    }
}
