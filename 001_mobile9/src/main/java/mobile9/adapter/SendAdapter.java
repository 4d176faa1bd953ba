package mobile9.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.SendViewHolder;
import mobile9.adapter.model.SendItem;
import mobile9.dialog.SendDialog;

/**
 * Lists the apps that accept the file through ACTION_SEND; tapping one shares the file to it.
 */
public class SendAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public Context context;
    public Listener listener;
    public int fileType;
    public List<SendItem> options = new ArrayList<>();

    public interface Listener {}

    public SendAdapter(Context context, Listener listener, int fileType) {
        this.context = context;
        this.listener = listener;
        this.fileType = fileType;
    }

    /**
     * File type 2 is a playable file, sent as video; any other type is sent as an image.
     */
    public String getMimeType() {
        return fileType == 2 ? "video/*" : "image/*";
    }

    /**
     * Runs on a worker thread; the options are handed to the list on the main looper.
     */
    public void loadOptions() {
        // The query and the loading of labels and icons run on the calling thread.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType());
        final List<SendItem> found = new ArrayList<>();
        // Each matching activity becomes one option, keyed by its component so the share goes
        // straight to that app.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            found.add(new SendItem(info.loadLabel(pm).toString(), info.loadIcon(pm), component));
        }
        // Options are changed, and the list notified, only on the main thread, as RecyclerView
        // requires. Each call appends, so calling twice lists every app twice.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                options.addAll(found);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        options.get(position).bindViewHolder(((SendViewHolder) holder).sendHolder, position);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        if (v.getId() != R.id.tap)
            return;
        // The tag holds the position set while binding. The listener must be the SendDialog, or
        // the cast throws ClassCastException.
        SendItem item = options.get((Integer) v.getTag());
        ((SendDialog) listener).shareToComponent(item.getComponent(), getMimeType());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = Utils2.inflateView(parent, SendItem.LAYOUT_ID, parent, false);
        SendViewHolder holder = new SendViewHolder(v);
        // One click listener serves every row; a layout without a tap view gets none.
        if (holder.sendHolder.tapView != null)
            holder.sendHolder.tapView.setOnClickListener(this);
        return holder;
    }
}
