/*
 * Drives the downloads list, which shows either download families with a count each or one
 * family's downloaded items, both followed by a spacer row. showFamilies and showItems replace the
 * rows on the main thread, and each row's view type comes from its class. Rows in progress
 * register a ProgressView under their download id, so updateProgress can write percentages and
 * sizes into them as the service reports. A long press starts a selection mode driven by the
 * DownloadFragment's action mode, and checkbox changes keep its title count current. The media
 * icon plays audio, and a family tap reports the family id to the fragment's own listener.
 */
package mobile9.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import mobile9.adapter.holder.DownloadViewHolder;
import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.DownloadItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.fragment.DownloadFragment;
import mobile9.service.DownloadService;

public class DownloadAdapter extends RecyclerView.Adapter
        implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        View.OnLongClickListener,
        AudioPlayer.Listener {

    public Listener listener;
    public List<Object> items = new ArrayList<>();
    public boolean selectionMode;
    public Context context;

    /**
     * Keyed by download id and filled in onBindViewHolder for rows with status 1; binding such a
     * row again replaces the views stored for its id.
     */
    public Map<String, ProgressView> progressViews = new HashMap<>();
    /**
     * Progress that arrived before any progress view was registered, replayed on the next bind of
     * an in-progress row.
     */
    public Map<String, DownloadService.DownloadInfo> pendingDownloads;
    /**
     * Row to check on its next bind in selection mode, set by a long press; -1 means none.
     */
    public int pendingCheckPosition = -1;

    /**
     * Tag of the row most recently tapped for playback, returned to AudioPlayer by
     * getCurrentItem2.
     */
    public RingtonesItem activeTag;

    public DownloadAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs on the main looper so the list change and the notification happen together. An empty
     * set leaves the list fully empty, with no spacer.
     */
    public void showFamilies(final SortedSet<Map.Entry<String, Integer>> families) {
        // refresh on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();

                if (!families.isEmpty()) {
                    for (Map.Entry<String, Integer> entry : families) {
                        items.add(new DownloadFamily(entry.getKey(), entry.getValue()));
                    }

                    items.add(new Spacer());
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike showFamilies, this always adds a spacer, so an empty download list still has one row.
     */
    public void showItems(final List<DownloadItem> downloads) {
        // refresh on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();

                for (DownloadItem item : downloads) {
                    items.add(item);
                }

                items.add(new Spacer());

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

        if (item instanceof DownloadItem) {
            return 1;
        } else if (item instanceof DownloadFamily) {
            return 2;
        } else if (item instanceof Spacer) {
            return 3;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        switch (viewType) {
            case 1: {
                view = Utils2.inflateView(viewGroup, R.layout.cell_download_item, viewGroup, false);
                break;
            }
            case 2: {
                view = Utils2.inflateView(viewGroup, R.layout.cell_download_family, viewGroup, false);
                break;
            }
            case 3: {
                view = Utils2.inflateView(viewGroup, R.layout.item_spacer, viewGroup, false);
                break;
            }
            default: {
                view = Utils2.inflateView(viewGroup, 0, viewGroup, false);
                break;
            }
        }

        DownloadViewHolder viewHolder = new DownloadViewHolder(view);

        // The holder exposes the views of both row layouts, and each listener is attached only
        // where the inflated layout has that view.
        View tap = viewHolder.downloadItemHolder.tapView;
        if (tap != null) {
            tap.setOnClickListener(this);
            tap.setOnLongClickListener(this);
        }

        CheckBox checkbox = viewHolder.downloadItemHolder.checkbox;
        if (checkbox != null) {
            checkbox.setOnCheckedChangeListener(this);
        }

        ImageView preview = viewHolder.downloadItemHolder.media;
        if (preview != null) preview.setOnClickListener(this);

        tap = viewHolder.downloadFamilyHolder.tapView;
        if (tap != null) tap.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        DownloadViewHolder holder = (DownloadViewHolder) vh;
        Object item = items.get(i);

        int viewType;

        if (item instanceof DownloadItem) {
            viewType = 1;
        } else if (item instanceof DownloadFamily) {
            viewType = 2;
        } else if (item instanceof Spacer) {
            viewType = 3;
        } else {
            viewType = 0;
        }

        switch (viewType) {
            case 1: {
                DownloadItem downloadItem = (DownloadItem) item;
                DownloadItem.ViewHolder downloadItemHolder = holder.downloadItemHolder;

                downloadItem.bindViewHolder(downloadItemHolder, i, selectionMode);

                // A long-pressed row gets checked here once selection mode is on. The pending
                // position is cleared first, so the check happens only once.
                if (selectionMode && downloadItem.getStatus() != 1) {
                    if (pendingCheckPosition != -1 && pendingCheckPosition == i) {
                        pendingCheckPosition = -1;
                        downloadItemHolder.checkbox.setChecked(true);
                    }
                }

                if (downloadItem.getStatus() == 1) {
                    // The row's progress bar and message view are stored under its id for
                    // updateProgress to find.
                    progressViews.put(downloadItem.getId(), new ProgressView(downloadItemHolder.progressBar, downloadItemHolder.message));

                    if (pendingDownloads != null) {
                        // Replays progress that updateProgress stashed while no views were
                        // registered.
                        updateProgress(pendingDownloads);
                        pendingDownloads = null;
                    }
                }

                RingtonesItem oldTag = (RingtonesItem) downloadItemHolder.media.getTag();
                // If a recycled view's old tag is still active, the player is reset before the
                // view gets its new row's tag.
                if (oldTag != null && oldTag.isActive()) AudioPlayer.resetPlayer();

                downloadItemHolder.media.setTag(new RingtonesItem(downloadItemHolder.media, downloadItemHolder.progressBar, downloadItemHolder.duration, null, i));
                break;
            }
            case 2: {
                DownloadFamily downloadFamily = (DownloadFamily) item;
                DownloadFamily.ViewHolder downloadItemHolder = holder.downloadFamilyHolder;
                downloadFamily.bindViewHolder(downloadItemHolder, i);
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox tag is read as the row position, and that row must be a DownloadItem.
        int position = (Integer) buttonView.getTag();
        DownloadItem item = (DownloadItem) items.get(position);
        item.setSelected(isChecked);

        if (listener != null) {
            // Selected items are recounted over the whole list on every change. Unchecking the
            // last one finishes the action mode; otherwise the title shows the count, e.g. 3 for
            // three checked rows.
            int selected = 0;
            for (Object obj : items) {
                if (obj instanceof DownloadItem && ((DownloadItem) obj).isSelected()) {
                    selected++;
                }
            }
            DownloadFragment fragment = (DownloadFragment) listener;
            if (fragment.actionMode != null) {
                if (selected == 0) {
                    fragment.actionMode.finish();
                } else {
                    fragment.actionMode.setTitle(String.format(ScreenSize.getString(R.string.files_selected), selected));
                    fragment.deleteItem.setEnabled(selected > 0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.tap: {
                Integer position = (Integer) v.getTag();
                Object item = items.get(position);

                if (item instanceof DownloadItem) {
                    DownloadItem downloadItem = (DownloadItem) item;
                    // In selection mode a tap toggles the row's checkbox, which then runs
                    // onCheckedChanged; otherwise the fragment opens the item.
                    if (selectionMode) {
                        CheckBox checkBox = downloadItem.getCheckBox();
                        if (checkBox != null) checkBox.toggle();
                    } else {
                        DownloadFragment f = (DownloadFragment) listener;
                        f.showItemWithPermission(downloadItem);
                    }
                }
                break;
            }
            case R.id.media: {
                RingtonesItem tag = (RingtonesItem) v.getTag();
                if (tag == null) return;
                // Tapping a different row than the active one resets the player first.
                if (activeTag != null && activeTag.isActive() && activeTag.getPosition() != tag.getPosition())
                    AudioPlayer.resetPlayer();
                activeTag = tag;
                activeTag.setActive(true);
                DownloadItem item = (DownloadItem) items.get(tag.getPosition());
                ((DownloadFragment) listener).playAudio(item.getFile());
                break;
            }
            case R.id.family: {
                DownloadFamily downloadFamily = null;

                try {
                    Integer p = (Integer) v.getTag();
                    downloadFamily = (DownloadFamily) items.get(p);
                } catch (ArrayIndexOutOfBoundsException e) {}

                if (listener != null && downloadFamily != null) {
                    // The family id goes to the fragment's own listener, not to this adapter's
                    // listener.
                    DownloadFragment.Listener familyListener = ((DownloadFragment) listener).listener;
                    if (familyListener != null) {
                        familyListener.onFamilySelected(downloadFamily.getFamilyId());
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            int pos = (Integer) v.getTag();
            DownloadFragment fragment = (DownloadFragment) listener;
            // Only the first long press starts the action mode, with the fragment as its callback.
            // Later long presses are consumed without any change.
            if (fragment.actionMode == null) {
                fragment.adapter.pendingCheckPosition = pos;
                fragment.actionMode = ((AppCompatActivity) fragment.getActivity()).startSupportActionMode(fragment);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the checked DownloadItems in list order, skipping family and spacer rows.
     */
    public List<DownloadItem> getSelectedItems() {
        List<DownloadItem> selectedItems = new ArrayList<>();
        for (Object obj : items) {
            if (obj instanceof DownloadItem) {
                DownloadItem item = (DownloadItem) obj;
                if (item.isSelected()) selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        // Leaving selection mode clears every item's selected flag. The full rebind then redraws
        // all rows in the new mode.
        if (!this.selectionMode) {
            for (Object obj : items) {
                if (obj instanceof DownloadItem) {
                    ((DownloadItem) obj).setSelected(false);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void updateProgress(Map<String, DownloadService.DownloadInfo> downloads) {
        if (downloads == null) return;

        // With no registered views and nothing stashed, the map is kept for the next in-progress
        // bind instead of being applied.
        if (progressViews.size() == 0 && pendingDownloads == null) {
            pendingDownloads = downloads;
            return;
        }

        for (Map.Entry<String, DownloadService.DownloadInfo> entry : downloads.entrySet()) {
            DownloadService.DownloadInfo info = entry.getValue();
            // Ids without a registered view give a null ProgressView, which updateProgressView
            // ignores.
            updateProgressView(progressViews.get(entry.getKey()), info.downloaded, info.size);
        }

    }

    public final void updateProgressView(ProgressView progressView, int downloaded, int total) {
        if (progressView != null) {
            // A total of 0 shows connecting, and -1 shows an indeterminate download; any other
            // total sets the bar to downloaded out of total.
            if (total == 0) {
                // connecting
                progressView.progressBar.setIndeterminate(true);
                progressView.messageView.setText(R.string.connecting);
            } else if (total == -1) {
                // indeterminate progress
                progressView.progressBar.setIndeterminate(true);
                progressView.messageView.setText(R.string.downloading);
            } else {
                progressView.progressBar.setIndeterminate(false);
                progressView.progressBar.setMax(total);
                progressView.progressBar.setProgress(downloaded);

                // Rounded percentage, e.g. 250 of 1000 gives 25 and 1 of 3 gives 33.
                int percent = (int) Math.round((downloaded / (float) total) * 100.0);

                TextView view = progressView.messageView;
                String text = String.format(context.getString(R.string.downloading_percent_of_size),
                        percent,
                        bytesToHuman(total));

                view.setText(text);
            }
        }
    }

    /**
     * Converts number of bytes into proper scale.
     *
     * @param bytes number of bytes to be converted.
     * @return A string that represents the bytes in a proper scale.
     */
    private static String bytesToHuman(long bytes) {
        // Uses decimal units. exp is the whole power of 1000 and picks the prefix letter, e.g.
        // 1,500,000 gives exp 2, prefix M and "1.5 MB"; below 1000 the raw count is shown with B.
        if (bytes < 1000) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String prefix = "" + "kMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1000, exp), prefix);
    }

    @Override
    public RingtonesItem getCurrentItem2() {
        return activeTag;
    }

    /**
     * The pair of views that updateProgressView writes into for one download.
     */
    public static class ProgressView {
        public ProgressBar progressBar;
        public TextView messageView;

        public ProgressView(ProgressBar progressBar, TextView messageView) {
            this.progressBar = progressBar;
            this.messageView = messageView;
        }
    }

    public interface Listener {}
}
