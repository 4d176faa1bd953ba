/*
 * Backs a gallery list of file cards, category buttons and loading, error, see-newest, blank and
 * spacer rows, and sends taps back to the gallery fragment. setResponse merges each fetched page
 * into items on the main thread. The first page may add category buttons and shuffled ad cards,
 * while later pages first strip the old trailer rows. Both then append cards not seen before and a
 * new trailer of a loading or see-newest row plus a spacer. Binding a row near the end asks the
 * fragment to load more, passing first through any pending browsing-limit check, and
 * activeRingtone tracks the ringtone card last tapped for playback.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.activity.MainActivity;
import mobile9.adapter.holder.GalleryViewHolder;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.common.AudioPlayer;
import mobile9.common.Family;
import mobile9.common.Premium;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;

public class GalleryAdapter extends RecyclerView.Adapter implements
        View.OnClickListener,
        AudioPlayer.Listener {
    public interface Listener {
    }

    public Listener listener;

    /**
     * Holds the activity that is handed to Premium.checkBrowsingLimit for each page.
     */
    public FragmentActivity fragmentManager;

    public List<Object> items = new ArrayList<Object>();

    /**
     * Set by setResponse when a page hits the browsing limit; onBindViewHolder starts its check
     * once and then clears it.
     */
    public Premium.BrowsingLimitCallback browsingLimitCallback;

    public String familyId;
    public boolean unfiltered; // true when no filter type was given

    /**
     * loading is cleared when a response arrives; hasMore comes from the response but is forced
     * false while a browsing-limit callback is pending.
     */
    public boolean loading;
    /**
     * Grows by one for every file in every response, duplicates included, so it is above zero once
     * any file has arrived.
     */
    public int pagesLoaded = 0;
    public boolean hasMore;
    public int sortType;
    public boolean seeNewestShown;
    public boolean hasTopicInfo;
    public boolean hasCollectionInfo;

    /**
     * Ids of files already shown, so later pages skip repeated files; page 1 starts it afresh.
     */
    public Set<String> fileIds = new HashSet<String>();

    /**
     * Categories that did not fit as buttons; the more button hands them to the category dialog.
     */
    public List<Category> remainingCategories = new ArrayList<Category>();

    /**
     * The ringtone whose media view was tapped last, reported to AudioPlayer through
     * getCurrentItem2.
     */
    public RingtonesItem activeRingtone;

    public GalleryAdapter(FragmentActivity fragmentManager, Listener callback, Bundle args) {
        this.fragmentManager = fragmentManager;
        this.listener = callback;
        this.hasTopicInfo = args.containsKey("topic_info");
        this.hasCollectionInfo = args.containsKey("collection_info");
        // A missing sort_type reads as -1; only the value 2 suppresses the see-newest row.
        this.sortType = args.getInt("sort_type", -1);
        this.familyId = args.getString("family_id");
        this.unfiltered = args.getString("filter_type") == null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end return type 0 instead of throwing.
        if (items == null || items.size() <= position) return 0;
        Object item = items.get(position);
        if (item instanceof FileCardItem) {
            // With topic info, the card type follows the adapter's family, or the card's own
            // family when the adapter has none, instead of the card's own type.
            if (hasTopicInfo) {
                String family = familyId;
                if (family == null) {
                    family = ((FileCardItem) item).getFamilyId();
                }
                return FileCardItem.getGalleryCardType(family);
            }
            else {
                return ((FileCardItem) item).getGalleryCardType();
            }
        }
        if (item instanceof LoadingItem) return 1;
        if (item instanceof GallerySeeNewest) return 2;
        if (item instanceof ErrorItem) return 3;
        if (item instanceof Spacer) return 4;
        if (item instanceof ButtonItem) return 5;
        if (item instanceof BlankItem) return 6;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        if (viewType == 1) {
            layout = R.layout.cell_gallery_loading;
        }
        else if (viewType == 2) {
            layout = R.layout.cell_gallery_see_newest;
        }
        else if (viewType == 3) {
            layout = R.layout.cell_error;
        }
        else if (viewType == 4) {
            layout = R.layout.item_spacer;
        }
        else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        }
        else if (viewType == 5) {
            layout = R.layout.cell_button;
        }
        else if (viewType == 6) {
            layout = R.layout.cell_blank;
        }

        // The checks below wire the click listener only to the views the holder found for this
        // layout.
        View view = Utils2.inflateView(parent, layout, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(view);

        if (holder.fileCardHolder.tapView != null) {
            holder.fileCardHolder.tapView.setOnClickListener(this);
        }

        // Only type 110 cards have their media view wired for playback; the same type selects
        // ringtone handling on bind.
        if (holder.fileCardHolder.media != null && viewType == 110) {
            holder.fileCardHolder.media.setOnClickListener(this);
        }

        if (holder.gallerySeeNewestHolder.newestBtn != null) {
            holder.gallerySeeNewestHolder.newestBtn.setOnClickListener(this);
        }

        if (holder.errorHolder.retryBtn != null) {
            holder.errorHolder.retryBtn.setOnClickListener(this);
        }

        if (holder.buttonHolder.tapView != null) {
            holder.buttonHolder.tapView.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder holder1 = (GalleryViewHolder) holder;
        if (items == null) return;
        if (items.size() <= position) return;
        Object item = items.get(position);
        int viewType = getItemViewType(position);

        // Types 1, 2, 4 and 6 carry no data and are not bound.
        if (viewType == 3) {
            ((ErrorItem) item).bindViewHolder(holder1.errorHolder);
        }
        else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem.ViewHolder holder2 = holder1.fileCardHolder;
            ((FileCardItem) item).bindViewHolder(holder2, position, viewType);
            if (viewType == 110) {
                if (holder2.media != null) {
                    // A recycled media view still carries the previous row's RingtonesItem; if
                    // that one is playing, the player is reset before the view is retagged for
                    // this position.
                    RingtonesItem ringtone = (RingtonesItem) holder2.media.getTag();
                    if (ringtone != null && ringtone.isActive()) {
                        AudioPlayer.resetPlayer();
                    }
                    holder2.media.setTag(new RingtonesItem(holder2.media, holder2.progress, holder2.duration, holder2.folderView, position));
                }
            }
        }
        else if (viewType == 5) {
            ((ButtonItem) item).bindViewHolder(holder1.buttonHolder, position);
        }

        if (position >= items.size() - 5) { // Download more for the last 5 items
            // With 30 items, binding any of positions 25 to 29 reaches here; nothing is requested
            // while a load is in flight.
            if (!loading) {
                if (browsingLimitCallback != null) {
                    // A pending browsing limit takes priority: its check runs once, since the
                    // field is cleared right after, and more is loaded only if the result reports
                    // success.
                    browsingLimitCallback.onLimitReached(new Premium.Callback() {
                        @Override
                        public void onResult(boolean cached, boolean success, boolean valid) {
                            if (success && listener != null) {
                                ((GalleryFragment) listener).loadMore();
                            }
                        }
                    });
                    browsingLimitCallback = null;
                }
                else if (hasMore) {
                    if (listener != null) {
                        ((GalleryFragment) listener).loadMore();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        // Taps are told apart by view id; every branch casts the listener to GalleryFragment.
        if (v.getId() == R.id.media) {
            RingtonesItem ringtone = (RingtonesItem) v.getTag();
            if (ringtone == null) {
                return;
            }
            // Tapping a different row while another ringtone is active resets the player first;
            // tapping the same row does not.
            if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != ringtone.getPosition()) {
                AudioPlayer.resetPlayer();
            }
            activeRingtone = ringtone;
            activeRingtone.setActive(true);
            // The ringtone's stored position indexes items, so it must still point at a
            // FileCardItem.
            Object item = items.get(ringtone.getPosition());
            File ringtoneFile = ((FileCardItem) item).getFile();
            ((GalleryFragment) listener).playAudio(ringtoneFile);
        }
        else if (v.getId() == R.id.newest) {
            Fragment parentFragment = ((GalleryFragment) listener).getParentFragment();
            if (parentFragment instanceof GalleryPagerFragment) {
                GalleryPagerFragment parent = (GalleryPagerFragment) parentFragment;
                // Switches the parent pager to page 1, or to page 2 when filterNotFolders is set.
                parent.viewPager.setCurrentItem((parent.pagerAdapter.filterNotFolders ? 1 : 0) + 1);
            }
        }
        else if (v.getId() == com.torvito.sdk.video.R.id.retry) {
            // Retry marks the fragment as loading, turns the row before the spacer into a loading
            // row and reruns the fragment's task in mode 2.
            GalleryFragment fragment = (GalleryFragment) listener;
            fragment.loading = true;
            fragment.adapter.setLoadingState(2);
            Bundle args = new Bundle();
            args.putInt("mode", 2);
            fragment.backgroundWorker.executeTask(fragment.itemsKey, args, fragment);
        }
        else if (v.getId() == R.id.tap) {
            // The tag holds the row position as an Integer; card taps request a download, and
            // button taps open a category or, when the button has no category, the dialog of
            // leftover categories.
            int position = (Integer) v.getTag();
            Object item = items.get(position);
            if (item instanceof FileCardItem) {
                GalleryFragment fragment = (GalleryFragment) listener;
                // adPending is set before the listener check, so every card tap raises it.
                fragment.adPending = true;
                if (fragment.listener != null) {
                    File file = ((FileCardItem) item).getFile();
                    fragment.listener.onDownloadRequested(file);
                }
            }
            else if (item instanceof ButtonItem) {
                Category category = ((ButtonItem) item).getCategory();
                if (category != null) {
                    GalleryFragment fragment = (GalleryFragment) listener;
                    if (fragment.listener != null) {
                        fragment.listener.onCategorySelected(fragment.familyId, category);
                    }
                }
                else {
                    ((GalleryFragment) listener).showCategoryDialog(remainingCategories);
                }
            }
        }
    }

    @Override
    public RingtonesItem getCurrentItem2() {
        return activeRingtone;
    }

    /**
     * May be called from any thread; every change to items runs in the posted task on the main
     * thread, and notifyDataSetChanged follows the changes.
     */
    public void setResponse(final Response response, final Bundle args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                int page;
                // Without args the response counts as page 1 and no browsing-limit check is made.
                if (args != null) {
                    page = args.getInt("page_num", 0);
                    browsingLimitCallback = Premium.checkBrowsingLimit(fragmentManager, page);
                }
                else {
                    page = 1;
                }
                // Every response passed here must be a MemberFavoritesResponse, since its files,
                // ads and has_more are read without a type check.
                MemberFavoritesResponse favoritesResponse = (MemberFavoritesResponse) response;
                String title = null;
                if (page == 1) {
                    fileIds.clear();
                    // A collection name becomes the toolbar title after the list is refreshed.
                    if (response instanceof GalleryCollectionsResponse) {
                        title = ((GalleryCollectionsResponse) response).name;
                    }
                    if (response instanceof GalleryCategoryResponse) {
                        boolean familyHasCategories = false;
                        // Buttons are built only for families in Family.defaultFamilies and only
                        // when no filter type was given.
                        for (String family : Family.defaultFamilies) {
                            if (family.equals(familyId)) {
                                familyHasCategories = true;
                                break;
                            }
                        }
                        if (familyHasCategories && unfiltered) {
                            GalleryCategoryResponse categoryResponse = (GalleryCategoryResponse) response;
                            // Up to 4 category buttons, or 3 plus a "more" button
                            int maxButtons = 4;
                            // With 6 categories there are 3 buttons and 3 left over, and the more
                            // button makes 4, so no blank; with 3 categories there are 3 buttons
                            // and one blank.
                            if (categoryResponse.categories.length > 4) {
                                maxButtons = 3;
                            }
                            int buttons = 0;
                            for (Category category : categoryResponse.categories) {
                                if (buttons < maxButtons) {
                                    items.add(new ButtonItem(category, familyId));
                                    buttons++;
                                }
                                else {
                                    remainingCategories.add(category);
                                }
                            }
                            if (categoryResponse.categories.length > maxButtons) {
                                // This extra button is counted so the blank check below sees the
                                // full row.
                                items.add(new ButtonItem(206, true));
                                buttons++;
                            }
                            // Fill the row when the button count is odd
                            if (buttons % 2 != 0) {
                                items.add(new BlankItem());
                            }
                        }
                    }
                    File[] ads = favoritesResponse.torvito_ads;
                    if (ads != null && ads.length > 0) {
                        // Arrays.asList wraps the array, so the shuffle reorders the response's
                        // ads array itself; at most FileCardItem.ITEM_3_PER_ROW ads are added.
                        List<File> shuffledAds = Arrays.asList(ads);
                        Collections.shuffle(shuffledAds);
                        int added = 0;
                        for (File ad : shuffledAds) {
                            items.add(new FileCardItem(ad));
                            added++;
                            if (added >= FileCardItem.ITEM_3_PER_ROW) {
                                break;
                            }
                        }
                    }
                }
                else {
                    // Later pages drop the spacer, loading and see-newest rows so new cards follow
                    // the last card; other rows stay.
                    List<Object> keptItems = new ArrayList<Object>();
                    for (Object item : items) {
                        if (item instanceof Spacer || item instanceof LoadingItem || item instanceof GallerySeeNewest) {
                            continue;
                        }
                        keptItems.add(item);
                    }
                    items = keptItems;
                }
                for (File file : favoritesResponse.files) {
                    String fileId = file.getFileId();
                    // A file whose id was already shown is skipped, but pagesLoaded still counts
                    // it.
                    if (!fileIds.contains(fileId)) {
                        items.add(new FileCardItem(file));
                        fileIds.add(fileId);
                    }
                    pagesLoaded++;
                }
                hasMore = favoritesResponse.has_more;
                // A pending browsing limit hides the loading row; further pages then come only
                // through the limit check in onBindViewHolder.
                if (browsingLimitCallback != null) {
                    hasMore = false;
                }
                if (hasMore) {
                    items.add(new LoadingItem());
                }
                else if (!hasTopicInfo && !hasCollectionInfo && sortType != 2 && pagesLoaded > 0
                        && !familyId.equals("manga")) {
                    items.add(new GallerySeeNewest());
                    seeNewestShown = true;
                }
                // Every response ends the list with a spacer, which setLoadingState relies on.
                items.add(new Spacer());
                notifyDataSetChanged();
                if (title != null && listener != null) {
                    GalleryFragment fragment = (GalleryFragment) listener;
                    // The title is set only when the fragment is not inside a pager, and its
                    // activity must be a MainActivity.
                    if (!fragment.hasPager) {
                        ((MainActivity) fragment.getActivity()).getToolbar().setTitle(title);
                    }
                }
            }
        });
    }

    public void setLoadingState(int state) {
        // Only state 2 does anything; any other state returns before touching the list.
        if (state != 2) {
            return;
        }
        int size = items.size();
        if (size > 0) {
            // The row just before the trailing spacer becomes a loading row; with 4 items, index 2
            // is replaced.
            items.set(size - 2, new LoadingItem());
        }
        notifyDataSetChanged();
    }

}
