/*
 * Drives the list on a file's detail screen: rebuildItems turns a GalleryFile, plus any extra
 * related files, into an ordered list of row models, and the RecyclerView callbacks map each model
 * to a numeric view type, a layout and a bind call. While holders are created, the adapter keeps
 * references to the last-made download, preview, GIF and ringtone views in its fields, so later
 * calls such as bindDownloadButton, updateProgress and the GIF callback can change them directly.
 * Clicks from every row come back to one onClick. It routes them by view id to the FileFragment
 * behind the listener, plays audio through AudioPlayer, or toggles manga volumes and rebuilds.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.felipecsl.gifimageview.library.GifImageView;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.adapter.holder.FileViewHolder;
import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileChapter;
import mobile9.adapter.model.FileChapterHeader;
import mobile9.adapter.model.FileDetail;
import mobile9.adapter.model.FileInfo;
import mobile9.adapter.model.FileLoading;
import mobile9.adapter.model.FilePreview;
import mobile9.adapter.model.FilePreviewFonts;
import mobile9.adapter.model.FilePreviewMulti;
import mobile9.adapter.model.FileRelated;
import mobile9.adapter.model.FileRingtones;
import mobile9.adapter.model.FileVolume;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.common.AudioPlayer;
import mobile9.common.Gif;
import mobile9.common.ScreenSize;
import mobile9.fragment.FileFragment;
import mobile9.service.DownloadService;

public class FileAdapter extends RecyclerView.Adapter implements View.OnClickListener, HorizontalPreviewAdapter.Listener, AudioPlayer.Listener {

    /**
     * Declares no methods, yet every callback in this class casts the listener to FileFragment, so
     * a listener of any other type fails with a ClassCastException at the first cast it reaches.
     */
    public interface Listener {

    }

    public GalleryFile galleryFile;
    /**
     * Extra related files listed ahead of the file's own related_files; null or empty leaves them
     * out, and a change only shows after rebuildItems.
     */
    public File[] relatedFiles;
    public Context context;
    /**
     * Row models in display order; rebuildItems replaces the contents on the main thread, and
     * every adapter position, including the Integer tags read in onClick, indexes straight into
     * this list.
     */
    public List<Object> items = new ArrayList<>();
    public Button downloadButton;
    public SharedPreferences preferences;
    public View tooltipView;
    public ImageButton cancelButton;
    public ProgressBar loadingIndicator;
    /**
     * When true, the next bind of the ringtones row starts playback once, as if its media button
     * were tapped.
     */
    public boolean autoPlayPending;
    public ImageView mediaButton;
    /**
     * Row most recently started through onClick; used to stop a different row that is still
     * playing, and handed to the audio player by getCurrentItem2.
     */
    public RingtonesItem activeRingtone;
    public FileLoading loadingItem;
    /**
     * Picks the full layout over the loading layout on the next rebuildItems; the constructor runs
     * with it false, so the first list is the loading one.
     */
    public boolean loaded;
    public View gifButton;
    public GifImageView gifImage;
    public Listener listener;
    public ProgressBar downloadProgress;
    public View downloadView;
    public TextView downloadLabel;
    /**
     * Indexes of volumes whose chapters are listed; kept across rebuilds and flipped by taps on a
     * volume row.
     */
    public Set<Integer> expandedVolumes = new HashSet<>();

    public FileAdapter(Context context, GalleryFile galleryFile, Listener listener) {
        this.context = context;
        this.galleryFile = galleryFile;
        this.listener = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        rebuildItems();
    }

    /**
     * Rebuilds the whole row list and then calls notifyDataSetChanged. The work is always posted
     * to the main looper, even from the main thread, so items only changes on the thread where
     * RecyclerView reads it and the new rows appear after the caller returns; until then the old
     * list stays.
     */
    public final void rebuildItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();

                // Loaded: preview, info, detail, an optional chapter list, related files and
                // related collections. Otherwise: a loading row, info, and a detail built with
                // false.
                if (loaded) {
                    String familyId = galleryFile.getFamilyId();

                    // Audio families get a single ringtones row with a play button; every other
                    // family gets one preview row, chosen by multi-preview first, then fonts, then
                    // the plain preview.
                    switch (familyId) {
                        case "ringtones":
                        case "notifications":
                        case "music":
                            items.add(new FileRingtones(galleryFile));
                            break;

                        default:
                            if (galleryFile.isMultiplePreview())
                                items.add(new FilePreviewMulti(context, galleryFile));
                            else if (familyId.equals("fonts"))
                                items.add(new FilePreviewFonts(galleryFile));
                            else
                                items.add(new FilePreview(galleryFile));
                            break;
                    }

                    items.add(new FileInfo(galleryFile));
                    items.add(new FileDetail(galleryFile));

                    if (galleryFile.hasVolumes()) {
                        items.add(new FileChapterHeader());

                        // FileVolume carries this index so a tap can toggle it in expandedVolumes;
                        // chapter rows go right under their volume only while its index is in that
                        // set.
                        int volumeIndex = 0;
                        for (MangaVolume volume : galleryFile.volumes) {
                            items.add(new FileVolume(volume, volumeIndex));

                            if (expandedVolumes.contains(volumeIndex)) {
                                for (MangaChapter chapter : volume.chapters) {
                                    items.add(new FileChapter(chapter));
                                }
                            }

                            volumeIndex++;
                        }
                    }

                    // The related header appears if either source has files, and the extra
                    // relatedFiles are listed first.
                    boolean hasRelated = relatedFiles != null && relatedFiles.length > 0;
                    if (galleryFile.hasRelatedFiles() || hasRelated) {
                        items.add(new FileRelated(ScreenSize.getString(R.string.related_files)));

                        // Cards per row for this family, used below to decide which of the file's
                        // own related cards get setExpandHeight.
                        int fileCount = FileCardItem.getSectionItemPerRow(galleryFile.getFamilyId());
                        int expandHeightCount = 0;
                        if (hasRelated) {
                            for (File file : relatedFiles) {
                                items.add(new FileCardItem(file));
                                expandHeightCount++;
                            }
                        }

                        if (galleryFile.hasRelatedFiles()) {
                            // Count of extra files sitting on a partly filled last row
                            if (expandHeightCount > 0) {
                                // With 5 extra files and 3 per row, 5 % 3 gives 2; the loop below
                                // flags cards while the counter is 0 or more, so the first 3 of
                                // related_files are flagged (counter 2, 1, 0). With no extra files
                                // the counter stays 0 and only the first card is flagged.
                                expandHeightCount = expandHeightCount % fileCount;
                                if (expandHeightCount == fileCount)
                                    expandHeightCount = 0;
                            }

                            for (File file : galleryFile.related_files) {
                                FileCardItem item = new FileCardItem(file);
                                if (expandHeightCount >= 0) {
                                    item.setExpandHeight(true);
                                    expandHeightCount--;
                                }
                                items.add(item);
                            }
                        }
                    }

                    // Related collections get their own header and are added whether or not
                    // related files exist.
                    if (galleryFile.related_collections != null && galleryFile.related_collections.length > 0) {
                        items.add(new FileRelated(ScreenSize.getString(R.string.related_collections)));

                        for (Collection collection : galleryFile.related_collections) {
                            items.add(new CollectionCardItem(collection));
                        }
                    }
                } else {
                    // Kept in a field so the retry click can clear its error before loading again.
                    loadingItem = new FileLoading(galleryFile);
                    items.add(loadingItem);

                    items.add(new FileInfo(galleryFile));
                    items.add(new FileDetail(galleryFile, false));
                }

                // A spacer row ends every list, loaded or not.
                items.add(new Spacer());

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns null instead of throwing when the list is empty or the position is past its end;
     * getItemViewType maps that to 0 and onBindViewHolder skips it.
     */
    public synchronized Object getItem(int position) {
        int size = items.size();
        return size > 0 && position < size ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fixed codes 1 to 12 name the built-in row kinds; file and collection cards return their own
     * codes, which FileCardItem and CollectionCardItem recognise again in bind and create. Null
     * and unknown items give 0, which onCreateViewHolder treats as having no layout.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item == null)
            return 0;
        else if (item instanceof FilePreview)
            return 1;
        else if (item instanceof FilePreviewMulti)
            return 2;
        else if (item instanceof FilePreviewFonts)
            return 3;
        else if (item instanceof FileRingtones)
            return 4;
        else if (item instanceof FileInfo)
            return 5;
        else if (item instanceof FileDetail)
            return 6;
        else if (item instanceof FileRelated)
            return 7;
        else if (item instanceof FileCardItem)
            return ((FileCardItem) item).getSectionCardType();
        else if (item instanceof FileChapterHeader)
            return 8;
        else if (item instanceof FileVolume)
            return 9;
        else if (item instanceof FileChapter)
            return 10;
        else if (item instanceof Spacer)
            return 11;
        else if (item instanceof FileLoading)
            return 12;
        else if (item instanceof CollectionCardItem)
            return ((CollectionCardItem) item).getViewType();
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates FileViewHolder instances.
        FileViewHolder holder = (FileViewHolder)viewHolder;
        Object item = getItem(position);
        if (item == null)
            return;

        // Card codes are tested before 12 and the collection codes, and collections before 7, so
        // the order of these branches decides which model a shared code would be bound as.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            FilePreview preview = (FilePreview)item;
            preview.bindViewHolder(holder.filePreviewHolder);
        } else if (viewType == 2) {
            FilePreviewMulti previewMulti = (FilePreviewMulti)item;
            previewMulti.bindViewHolder(holder.filePreviewMultiHolder, this);
        } else if (viewType == 3) {
            FilePreviewFonts previewFonts = (FilePreviewFonts)item;
            previewFonts.bindViewHolder(holder.filePreviewFontsHolder);
        } else if (viewType == 4) {
            FileRingtones.ViewHolder ringtonesHolder = holder.fileRingtonesHolder;
            FileRingtones ringtones = (FileRingtones)item;

            ringtones.bindViewHolder(ringtonesHolder);

            // The tag is set before the auto-play below because onClick reads the RingtonesItem
            // from the button's tag and returns early when it is missing.
            ringtonesHolder.mediaBtn.setTag(new RingtonesItem(ringtonesHolder.mediaBtn, ringtonesHolder.progressBar, ringtonesHolder.duration, null));

            // Cleared before the click so later rebinds of this row do not start playback again;
            // mediaButton is the ringtones button from the most recently created holder.
            if (autoPlayPending) {
                autoPlayPending = false;
                onClick(mediaButton);
            }
        } else if (viewType == 5) {
            FileInfo info = (FileInfo)item;
            info.bindViewHolder(holder.fileInfoHolder);
        } else if (viewType == 6) {
            FileDetail detail = (FileDetail)item;
            detail.bindViewHolder(holder.fileDetailHolder);
        } else if (viewType == 9) {
            FileVolume volume = (FileVolume)item;
            // The expanded flag lets the volume row draw its open or closed state from
            // expandedVolumes.
            volume.bindViewHolder(holder.fileVolumeHolder, position, expandedVolumes.contains(volume.getIndex()));
        } else if (viewType == 10) {
            FileChapter chapter = (FileChapter)item;
            chapter.bindViewHolder(holder.fileChapterHolder, position);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem card = (FileCardItem)item;
            FileCardItem.ViewHolder cardHolder = holder.fileCardHolder;
            card.bindViewHolder(cardHolder, position, viewType);
            // Type 110 is the card layout with its own play button, and it is the only card type
            // whose media view gets a RingtonesItem tag and a click listener.
            if (viewType == 110) {
                // The recycled view may still belong to the item being played
                RingtonesItem previous = (RingtonesItem)cardHolder.media.getTag();
                // If that earlier row is playing, the player is reset so audio for the old file
                // does not keep running under a row that now shows another file.
                if (previous != null) {
                    if (previous.isActive())
                        AudioPlayer.resetPlayer();
                }
                // The position lets onClick find this card's File in items when the button is
                // tapped.
                cardHolder.media.setTag(new RingtonesItem(cardHolder.media, cardHolder.progress, cardHolder.duration, cardHolder.folderView, position));
            }
        } else if (viewType == 12) {
            FileLoading loading = (FileLoading)item;
            loading.bindViewHolder(holder.fileLoadingHolder);
        } else if (CollectionCardItem.isMatchingViewType(viewType)) {
            CollectionCardItem collectionCard = (CollectionCardItem)item;
            collectionCard.bindViewHolder(holder.collectionCardHolder, position);
        } else if (viewType == 7) {
            FileRelated related = (FileRelated)item;
            related.bindViewHolder(holder.fileRelatedHolder);
        }
    }

    /**
     * Inflates the layout for a view type and wires each clickable child to this adapter; a type
     * with no layout is logged and yields a null holder. Each view found also overwrites the
     * matching shared field, so those fields point at the views of the most recently created
     * holder that had them.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layoutId = 0;

        if (viewType == 1) {
            layoutId = R.layout.cell_file_preview;
        } else if (viewType == 2) {
            layoutId = R.layout.cell_file_preview_multi;
        } else if (viewType == 3) {
            layoutId = R.layout.cell_file_preview_fonts;
        } else if (viewType == 4) {
            layoutId = R.layout.cell_file_ringtones;
        } else if (viewType == 5) {
            layoutId = R.layout.cell_file_info;
        } else if (viewType == 6) {
            layoutId = R.layout.cell_file_detail;
        } else if (viewType == 7) {
            layoutId = R.layout.cell_file_related;
        } else if (viewType == 8) {
            layoutId = R.layout.cell_file_chapter_header;
        } else if (viewType == 9) {
            layoutId = R.layout.cell_file_volume;
        } else if (viewType == 10) {
            layoutId = R.layout.cell_file_chapter;
        } else if (viewType == 11) {
            layoutId = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layoutId = FileCardItem.getLayout(viewType);
        } else if (viewType == 12) {
            layoutId = R.layout.cell_file_loading;
        } else if (CollectionCardItem.isMatchingViewType(viewType)) {
            layoutId = CollectionCardItem.getLayout(viewType);
        }

        FileViewHolder pkt = null;
        if (layoutId == 0) {
            ScreenSize.logErrorEvent("layout_id", "FileAdapter", "viewType=" + viewType);
        } else {
            View inflate = Utils2.inflateView(viewGroup, layoutId, viewGroup, false);
            pkt = new FileViewHolder(inflate);

            // FileViewHolder is built the same way for every layout, so each child reference here
            // is null unless the inflated layout holds that view; the null checks pick out which
            // row kind was made.
            ImageView imageView = pkt.fileRingtonesHolder.mediaBtn;
            if (imageView != null) {
                mediaButton = imageView;
                imageView.setOnClickListener(this);
            }

            imageView = pkt.filePreviewHolder.videoMediaBtn;

            View view = pkt.filePreviewHolder.preview;
            if (view != null) {
                view.setOnClickListener(this);
            }

            if (imageView != null) {
                imageView.setOnClickListener(this);
            }

            GifImageView gifImageView = pkt.filePreviewHolder.gif;
            if (gifImageView != null) {
                gifImage = gifImageView;
            }

            view = pkt.filePreviewHolder.gifBtn;
            if (view != null) {
                gifButton = view;
                view.setOnClickListener(this);
            }

            ProgressBar progressBar = pkt.filePreviewHolder.loadingIndicator;
            if (progressBar != null) {
                loadingIndicator = progressBar;
            }

            view = pkt.filePreviewFontsHolder.preview;
            if (view != null) {
                view.setOnClickListener(this);
            }

            ImageButton imageButton = pkt.fileDetailHolder.shareBtn;
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }

            // The tooltip is only tracked until the share_tooltip preference is set, which
            // hideShareTooltip does; after that, holders leave the tooltip view as the layout made
            // it.
            if (pkt.fileDetailHolder.tooltip != null) {
                boolean tooltipShown = preferences.getBoolean("share_tooltip", false);
                if (!tooltipShown) {
                    tooltipView = pkt.fileDetailHolder.tooltip;

                    TextView tooltipContent = pkt.fileDetailHolder.tooltipContent;
                    if (tooltipContent != null) {
                        tooltipContent.setOnClickListener(this);
                    }
                }
            }

            imageButton = pkt.fileDetailHolder.cancelBtn;
            if (imageButton != null) {
                cancelButton = imageButton;
                imageButton.setOnClickListener(this);
            }

            Button button = pkt.fileDetailHolder.downloadBtn;
            if (button != null) {
                downloadButton = button;
                button.setOnClickListener(this);
            }

            progressBar = pkt.fileDetailHolder.downloadProgressBar;
            if (progressBar != null) {
                downloadProgress = progressBar;
            }

            TextView textView = pkt.fileDetailHolder.downloadLabel;
            if (textView != null) {
                downloadLabel = textView;
            }
            view = pkt.fileDetailHolder.downloadView;
            if (view != null) {
                downloadView = view;
            }

            view = pkt.fileCardHolder.tapView;
            if (view != null) {
                view.setOnClickListener(this);
            }

            // Only type 110 cards play audio from their media view.
            if (viewType == 110) {
                imageView = pkt.fileCardHolder.media;
                if (imageView != null) {
                    imageView.setOnClickListener(this);
                }
            }

            // Once the download views exist, show any download already in progress
            if (downloadButton != null && downloadView != null && listener != null) {
                // Runs only while the fragment's pendingDownload is false; the flag is set before
                // anything else, so holders created later skip this block.
                FileFragment fragment = (FileFragment) listener;
                if (!fragment.pendingDownload) {
                    fragment.pendingDownload = true;

                    fragment.refreshAdapter();

                    // A stored DownloadInfo is shown once and then cleared.
                    DownloadService.DownloadInfo info = fragment.downloadInfo;
                    if (info != null) {
                        int downloaded = info.size;
                        // With size 0 no percentage can be computed, so an indeterminate bar with
                        // the connecting label is shown.
                        if (downloaded == 0) {
                            fragment.adapter.updateProgress(fragment.getString(R.string.connecting), 0, 0, true);
                        } else {
                            downloaded = info.downloaded;
                            // Float division, then rounding: 450 of 1200 gives 0.375, then 37.5,
                            // then 38, shown as 38%.
                            int percent = (int) Math.round((double) ((float) downloaded / info.size) * 100.0);
                            fragment.adapter.updateProgress(String.format("%d%%", percent), downloaded, info.size, false);
                        }

                        fragment.downloadInfo = null;
                    }
                }
            }

            Button button2 = pkt.fileLoadingHolder.retryBtn;
            if (button2 != null) {
                button2.setOnClickListener(this);
            }
        }
        return pkt;
    }

    /**
     * Hands the audio player the RingtonesItem last made active in onClick, or null before
     * anything has played.
     */
    @Override
    public RingtonesItem getCurrentItem2() {
        return activeRingtone;
    }

    /**
     * Handles clicks from every wired view, routed by view id. It does nothing without a listener,
     * and each branch that calls back casts the listener to FileFragment.
     */
    @Override
    public void onClick(View view) {
        if (listener == null)
            return;

        switch (view.getId()) {
            case R.id.cancel:
                ((FileFragment)listener).showCancelDownloadDialog();
                break;
            case R.id.download:
                // For manga, the download button opens the latest chapter instead of downloading.
                if (galleryFile.isManga())
                    ((FileFragment)listener).openMangaChapter(galleryFile.latest_chapter);
                else
                    ((FileFragment)listener).downloadOrRequestPermission();
                break;
            case R.id.media:
            case R.id.ringtones_media:
                // Both the ringtones row and type 110 cards carry a RingtonesItem tag; a button
                // without one is ignored.
                RingtonesItem item = (RingtonesItem)view.getTag();
                if (item == null)
                    return;

                if (activeRingtone != null) {
                    // A different row that is still playing is stopped first; tapping the same
                    // position again leaves the player as it is.
                    if ((activeRingtone.isActive() && activeRingtone.getPosition() != item.getPosition()))
                        AudioPlayer.resetPlayer();
                }

                activeRingtone = item;
                activeRingtone.setActive(true);

                int position = item.getPosition();
                // Position -1 plays with a null file; any other position must index a FileCardItem
                // in items, as the type 110 bind arranges.
                if (position == -1)
                    ((FileFragment)listener).playAudio(null);
                else
                    ((FileFragment)listener).playAudio(((FileCardItem)items.get(position)).getFile());
                break;
            case R.id.gif_btn:
                // Works through fragment.adapter rather than this adapter; the button stays hidden
                // and the spinner shown until GifDownloadCallback reports back.
                FileFragment fragment = (FileFragment) listener;
                FileAdapter adapter = fragment.adapter;
                String url = fragment.file.links.media;

                adapter.gifButton.setVisibility(View.GONE);
                adapter.loadingIndicator.setVisibility(View.VISIBLE);

                // Uses the shared thread pool so the download runs in parallel instead of queuing
                // behind other AsyncTasks.
                new Gif.DownloadTask(url, new GifDownloadCallback(adapter)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            case R.id.preview:
                if (galleryFile.isManga())
                    ((FileFragment)listener).openMangaChapter(galleryFile.latest_chapter);
                else {
                    fragment = (FileFragment) listener;
                    // Non-manga previews open the file through listener2, except for playable
                    // files.
                    if (fragment.listener2 != null && !fragment.file.isPlayable()) {
                        fragment.listener2.onFileClick(fragment.file, 0);
                    }
                }
                break;
            case R.id.retry:
                // Clearing the error and notifying lets the loading row redraw without it before
                // startLoading runs.
                loadingItem.setError(null);

                notifyDataSetChanged();

                ((FileFragment)listener).startLoading();
                break;
            case R.id.share:
                hideShareTooltip();

                ((FileFragment)listener).shareFile();
                break;
            case R.id.tap:
                // Tap views hold their adapter position as an Integer tag, which indexes items
                // directly.
                position = (Integer)view.getTag();

                Object tapped = items.get(position);
                if (tapped instanceof FileCardItem) {
                    File file = ((FileCardItem)tapped).getFile();
                    FileFragment.Listener fileListener = ((FileFragment)listener).listener2;
                    if (fileListener != null) {
                        fileListener.onFileClick(file);
                    }
                } else if (tapped instanceof FileVolume) {
                    FileVolume tmp = (FileVolume)tapped;
                    int index = tmp.getIndex();

                    // Toggles this volume, then rebuilds, which adds or removes its chapter rows
                    // below it.
                    if (expandedVolumes.contains(index))
                        expandedVolumes.remove(index);
                    else
                        expandedVolumes.add(index);

                    rebuildItems();
                } else if (tapped instanceof FileChapter) {
                    ((FileFragment)listener).openMangaChapter(((FileChapter)tapped).getChapter());
                } else if (tapped instanceof CollectionCardItem) {
                    Collection collection = ((CollectionCardItem)tapped).getCollection();
                    FileFragment.Listener collectionListener = ((FileFragment)listener).listener2;
                    if (collectionListener != null) {
                        collectionListener.openCollection(collection);
                    }
                }
                break;
            case R.id.tooltip_content:
                hideShareTooltip();
                break;
            case R.id.video_media:
                fragment = (FileFragment) listener;
                FileFragment.Listener listener2 = fragment.listener2;
                if (listener2 != null) {
                    listener2.openFile(fragment.file);
                }
                break;
        }
    }

    /**
     * Chooses the download button's label and style from the file's state and applies them on the
     * main thread. It does nothing until a detail holder has supplied downloadButton and
     * downloadView.
     */
    public void bindDownloadButton(File file, boolean downloaded, boolean showDownloadProgress) {
        if (downloadButton == null || downloadView == null)
            return;

        String text;
        // A downloaded file's label names what can be done with it, picked by family; themes and
        // watch faces say install only for an apk extension.
        if (downloaded) {
            switch (file.getFamilyId()) {
                case "apps":
                case "games":
                case "live_wallpapers":
                    text = ScreenSize.getString(R.string.file_handler_install);
                    break;
                case "themes":
                case "watchface":
                    text = file.ext == null || !file.ext.equals("apk")
                        ? ScreenSize.getString(R.string.set)
                        : ScreenSize.getString(R.string.file_handler_install);
                    break;
                case "messages":
                case "quotes":
                case "stickers":
                case "chat":
                    text = ScreenSize.getString(R.string.send);
                    break;
                case "status":
                    text = ScreenSize.getString(R.string.file_handler_copy);
                    break;
                case "videos":
                case "audiobooks":
                    text = ScreenSize.getString(R.string.file_handler_play);
                    break;
                case "manga":
                case "ebooks":
                case "recipes":
                case "kindle_ebooks":
                    text = ScreenSize.getString(R.string.read);
                    break;
                default:
                    text = ScreenSize.getString(R.string.set);
                    break;
            }

            // Any apk says install, whatever its family.
            if (file.isApk())
                text = ScreenSize.getString(R.string.file_handler_install);
        } else {
            // Not downloaded: the label is download, or read for manga, or open when the app is
            // already installed.
            text = ScreenSize.getString(R.string.download);
            if (file.isManga())
                text = ScreenSize.getString(R.string.read);
            else if (file.isAppInstalled())
                text = ScreenSize.getString(R.string.file_handler_open);
        }

        // An installed app is styled as downloaded even without a local file.
        if (!downloaded && file.isAppInstalled())
            downloaded = true;

        final String buttonText = text;
        final boolean buttonDownloaded = downloaded;

        // Views must change on the main thread: called there, it updates at once; from any other
        // thread it posts the update.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateDownloadButton(buttonText, buttonDownloaded, showDownloadProgress);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadButton(buttonText, buttonDownloaded, showDownloadProgress);
                }
            });
        }
    }

    /**
     * Shows progress while leaving the cancel button clickable.
     */
    public void updateProgress(String text, int current, int max, boolean indeterminate) {
        updateProgressDetail(text, current, max, indeterminate, false);
    }

    /**
     * Each view is updated only if a holder has supplied it, so calls made before the detail row
     * exists change nothing. Passing true for clickableFalse makes the cancel button ignore taps.
     */
    public void updateProgressDetail(String text, int current, int max, boolean indeterminate, boolean clickableFalse) {
        if (downloadLabel != null) {
            downloadLabel.setText(text);
        }

        if (downloadProgress != null) {
            downloadProgress.setIndeterminate(indeterminate);
            downloadProgress.setProgress(current);
            downloadProgress.setMax(max);
        }

        if (cancelButton != null) {
            cancelButton.setClickable(!clickableFalse);
        }
    }

    public void setDownloadEnabled(boolean enabled) {
        if (downloadButton != null) {
            downloadButton.setEnabled(enabled);
        }
    }

    /**
     * Needs downloadButton and downloadView to be set, which bindDownloadButton checks. The
     * progress view and the button swap visibility, and INVISIBLE keeps the hidden one's space in
     * the layout.
     */
    public final void updateDownloadButton(String text, boolean downloaded, boolean showDownloadProgress) {
        downloadButton.setText(text);
        downloadButton.setBackgroundResource(downloaded ? R.drawable.btn_downloaded_background : R.drawable.btn_background);
        downloadView.setVisibility(showDownloadProgress ? View.VISIBLE : View.INVISIBLE);
        downloadButton.setVisibility(showDownloadProgress ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Only acts when the tooltip was wired during holder creation. It hides the tooltip and
     * records share_tooltip so later holders skip it; apply writes the preference in the
     * background.
     */
    public final void hideShareTooltip() {
        if (tooltipView != null) {
            tooltipView.setVisibility(View.GONE);
            preferences.edit()
                    .putBoolean("share_tooltip", true)
                    .apply();
        }
    }
}
