/*
 * Shows an audiobook's tracks as a numbered list followed by a spacer row, and starts playback
 * when a track's media icon is tapped. addTracks builds the rows from file paths and posts a
 * refresh to the main thread. Each bound track row gets a fresh RingtonesItem tag on its media
 * view, holding its position and progress views. The tapped tag becomes activeTag, which
 * AudioPlayer reads back through getCurrentItem2, and playback itself is handed to the listener,
 * which must be an AudiobookFragment.
 */
package mobile9.adapter;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.AudiobookViewHolder;
import mobile9.adapter.model.AudiobookItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.fragment.AudiobookFragment;

public class AudiobookAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, AudioPlayer.Listener {

    public Listener listener;
    /**
     * Holds AudiobookItem rows and Spacer rows; the class of each entry decides its view type.
     */
    public List<Object> items = new ArrayList<>();

    /**
     * Tag of the row most recently tapped for playback, or null before any tap.
     */
    public RingtonesItem activeTag;

    public AudiobookAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the caller's list in place by path ignoring case, then numbers tracks from 1 in that
     * order, e.g. "b.mp3" and "A.mp3" give A.mp3 as 1 and b.mp3 as 2. Rows are appended to any
     * existing items, with a spacer after each batch.
     */
    public void addTracks(List<String> tracks) {
        Collections.sort(tracks, new Comparator() {
            @Override
            public int compare(Object s1, Object s2) {
                return ((String)s1).compareToIgnoreCase((String)s2);
            }
        });

        int index = 1;

        for (String path : tracks) {
            int duration = 0;
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(path);

            // The duration metadata is in milliseconds; when it is absent the row keeps a duration
            // of 0.
            String durationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            try {
                metaRetriever.release();
            } catch (IOException ignored) {
                // Releasing is declared to throw on newer platforms; the metadata is already read.
            }

            if (durationString != null) {
                duration = ScreenSize.millisToSeconds(Long.parseLong(durationString));
            }

            // The index counts only tracks in this call, so it starts again at 1 on every call.
            items.add(new AudiobookItem(path, duration, index++));
        }

        items.add(new Spacer());

        // refresh on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 1 marks a track row and 2 the spacer; onBindViewHolder repeats the same mapping from the
     * item's class.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof AudiobookItem) {
            return 1;
        } else if (item instanceof Spacer) {
            return 2;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        switch (viewType) {
            case 1: {
                view = Utils2.inflateView(viewGroup, R.layout.cell_audiobook, viewGroup, false);
                break;
            }
            case 2: {
                view = Utils2.inflateView(viewGroup, R.layout.item_spacer, viewGroup, false);
                break;
            }
            default: {
                view = Utils2.inflateView(viewGroup, 0, viewGroup, false);
                break;
            }
        }

        AudiobookViewHolder viewHolder = new AudiobookViewHolder(view);

        ImageView preview = viewHolder.audiobookHolder.media;
        // Only layouts that contain a media view get the click listener, so spacer rows are
        // skipped.
        if (preview != null) preview.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        AudiobookViewHolder holder = (AudiobookViewHolder) vh;
        Object item = items.get(i);

        int viewType;

        if (item instanceof AudiobookItem) {
            viewType = 1;
        } else if (item instanceof Spacer) {
            viewType = 2;
        } else {
            viewType = 0;
        }

        // Only track rows need binding; spacer rows keep their inflated layout as is.
        switch (viewType) {
            case 1: {
                AudiobookItem audiobookItem = (AudiobookItem) item;
                AudiobookItem.ViewHolder audiobookItemHolder = holder.audiobookHolder;

                audiobookItem.bindViewHolder(audiobookItemHolder);

                RingtonesItem oldTag = (RingtonesItem) audiobookItemHolder.media.getTag();
                // If a recycled view's old tag is still active, the player is reset before the
                // view gets its new row's tag.
                if (oldTag != null && oldTag.isActive()) AudioPlayer.resetPlayer();

                audiobookItemHolder.media.setTag(new RingtonesItem(audiobookItemHolder.media, audiobookItemHolder.progressBar, audiobookItemHolder.duration, null, i));
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.media: {
                RingtonesItem tag = (RingtonesItem) v.getTag();
                if (tag == null) return;
                // Tapping a different row than the active one resets the player first; tapping the
                // same row again does not.
                if (activeTag != null && activeTag.isActive() && activeTag.getPosition() != tag.getPosition())
                    AudioPlayer.resetPlayer();
                activeTag = tag;
                activeTag.setActive(true);
                // The tag's position indexes items, so it must point at an AudiobookItem; the
                // fragment plays that item's path.
                AudiobookItem item = (AudiobookItem) items.get(tag.getPosition());
                ((AudiobookFragment) listener).playFile(item.getPath());
                break;
            }
        }
    }

    @Override
    public RingtonesItem getCurrentItem2() {
        return activeTag;
    }

    public interface Listener {}
}
