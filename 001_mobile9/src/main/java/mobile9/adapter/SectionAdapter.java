/*
 * Feeds a RecyclerView for one section screen from a single mixed list, items, whose element
 * classes pick the view type, the layout and the binding. Pages arrive through onSectionLoaded,
 * and YouTube and music extras through onYoutubeLoaded and onMusicLoaded. Each of these posts its
 * work to the main thread, edits items and calls notifyDataSetChanged. Binding a row within the
 * last five positions asks the owning SectionFragment for the next page, or first runs a pending
 * browsing-limit check. Taps on rows, ringtone media, retry buttons and the promo pager come back
 * to onClick, which reads the row position from view tags and forwards the choice to the fragment
 * or its listener. Ringtone playback goes through AudioPlayer, with activeRingtone as the shared
 * state.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.SectionViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.adapter.model.SectionSpacer;
import mobile9.adapter.model.Spacer;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.Item;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.BackgroundWorker;
import mobile9.fragment.SectionFragment;

/**
 * Also serves as the AudioPlayer listener and as the listener of nested overflow strips, so
 * choices made inside a horizontal strip reach the same fragment paths as taps on full-width rows.
 */
public class SectionAdapter extends RecyclerView.Adapter implements View.OnClickListener,
        AudioPlayer.Listener,
        OverflowScrollAdapter.Listener {

    /**
     * Every use casts this to SectionFragment, so the listener passed to the constructor must be
     * one; a null listener makes taps and paging do nothing.
     */
    public Listener listener;
    /**
     * Checked in each posted callback; once it is null, queued updates are dropped.
     */
    public FragmentActivity activity;
    public SectionResponse response;
    private Bundle arguments;
    /**
     * Replaced on every loaded page from Premium.checkBrowsingLimit; while non-null it blocks
     * plain paging, and it is used at most once because it is cleared right after its
     * onLimitReached call.
     */
    private Premium.BrowsingLimitCallback browsingLimitCallback;
    /**
     * Cleared when a page is applied; while true, binding near the end requests nothing.
     */
    public boolean loading;
    /**
     * Copied from response.has_more but forced false while a browsing-limit callback is pending;
     * decides whether a LoadingItem is appended and whether binding near the end loads more.
     */
    public boolean hasMore;
    /**
     * Read from the arguments only for page 1, and -1 when the key is missing.
     */
    public int timestamp;
    /**
     * Counts processed response items across all pages plus each music header; the ad rule in
     * onSectionLoaded tests for 1, which is the second item overall when no music rows came first.
     */
    public int processedCount = 0;
    /**
     * Set by addTorvitoAds even when the response has no ads, so the ad block is tried once per
     * adapter.
     */
    public boolean adsLoaded;
    /**
     * Set inside the loop of addMusicItems, so a response with no items leaves it false and a
     * later response can still be added.
     */
    public boolean musicLoaded;
    /**
     * Index just past the head rows of the first page (promo, family buttons, apps ads); YouTube
     * rows are inserted here.
     */
    private int insertPosition;
    private String sectionId;
    /**
     * Set once any YouTube collection has been inserted; an empty response leaves it false.
     */
    public boolean musicVideosLoaded;
    /**
     * Ringtone the user last started; returned to AudioPlayer through getCurrentItem2 and compared
     * on each media tap to decide whether to reset the player.
     */
    public RingtonesItem activeRingtone;
    /**
     * Created only for apps_and_games, on page 1, while the list is empty.
     */
    public SectionPromo promo;
    /**
     * Row models in display order; after every page the list ends with an optional LoadingItem and
     * then a Spacer, which showLoadingItem relies on. Later pages replace the list object, so hold
     * no other reference to it.
     */
    public List<Object> items = new ArrayList<>();

    public interface Listener {
    }

    /**
     * Only the section id is taken from the arguments; later code calls equals on sectionId, so
     * the bundle is expected to hold section_id.
     */
    public SectionAdapter(FragmentActivity activity, Listener listener, Bundle sectionArguments) {
        this.activity = activity;
        this.listener = listener;

        if (sectionArguments != null) {
            sectionId = sectionArguments.getString("section_id");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fixed codes for most row kinds, while buttons and file cards return codes from their own
     * classes. In the other two methods some fixed codes are tested before isMatchingViewType and
     * some after, so card and button codes must stay clear of 1 to 8. Unknown classes get 0.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof LoadingItem) {
            return 1;
        } else if (item instanceof ButtonItem) {
            return ((ButtonItem) item).getType();
        } else if (item instanceof SectionSpacer) {
            return 3;
        } else if (item instanceof HeaderItem) {
            return 2;
        } else if (item instanceof FileCardItem) {
            return ((FileCardItem) item).getSectionCardType();
        } else if (item instanceof ErrorItem) {
            return 5;
        } else if (item instanceof Spacer) {
            return 4;
        } else if (item instanceof OverflowScrollItem) {
            return 6;
        } else if (item instanceof OverflowMoreCard) {
            return 7;
        } else if (item instanceof SectionPromo) {
            return 8;
        }

        return 0;
    }

    /**
     * One SectionViewHolder type holds sub-holders for every row kind; the view type picks the
     * sub-holder, and the cast to the item class relies on getItemViewType having mapped that
     * class to that code.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder holderItem = (SectionViewHolder) holder;
        Object item = getItem(position);

        // getItem returns null at or past the end of the list.
        if (item == null)
            return;

        int viewType = getItemViewType(position);

        if (viewType == 5) {
            ((ErrorItem) item).bindViewHolder(holderItem.errorHolder);
        } else if (viewType == 2) {
            ((HeaderItem) item).bindViewHolder(holderItem.headerHolder, position);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem.ViewHolder fileCardHolder = holderItem.fileCardHolder;
            ((FileCardItem) item).bindViewHolder(fileCardHolder, position, viewType);

            // 110 is the ringtone card, the only type whose media view gets this adapter as click
            // listener in onCreateViewHolder.
            if (viewType == 110) {
                // The media view's tag holds the RingtonesItem from this view's previous binding.
                // Unless it is the playing ringtone at this same position, it is replaced below
                // with one that carries the new position, which onClick then reads.
                RingtonesItem activeRingtone = (RingtonesItem) fileCardHolder.media.getTag();

                if (activeRingtone == null || !activeRingtone.isActive() || activeRingtone.getPosition() != position) {
                    // A recycled view may still be playing the previous ringtone
                    if (activeRingtone != null && activeRingtone.isActive()) {
                        AudioPlayer.resetPlayer();
                    }

                    fileCardHolder.media.setTag(new RingtonesItem(fileCardHolder.media, fileCardHolder.progress, fileCardHolder.duration, fileCardHolder.folderView, position));
                }
            }
        } else if (ButtonItem.isMatchingViewType(viewType)) {
            ((ButtonItem) item).bindViewHolder(holderItem.buttonHolder, position);
        } else if (viewType == 6) {
            ((OverflowScrollItem) item).bindViewHolder(holderItem.overflowScrollHolder, this);
        } else if (viewType == 7) {
            ((OverflowMoreCard) item).bindViewHolder(holderItem.overflowMoreCardHolder, position);
        } else if (viewType == 8) {
            ((SectionPromo) item).bindViewHolder(holderItem.sectionPromoHolder, position);
        }

        // Near the end of the list: load the next page, or check the browsing limit first
        if (!loading && position >= items.size() - 5) {
            // Example: with 30 rows, binding position 25 or later gets here. A pending limit check
            // runs instead of paging, and its callback loads the next page only when
            // premiumInGracePeriod is true and a listener is set.
            if (browsingLimitCallback != null) {
                browsingLimitCallback.onLimitReached(new Premium.Callback() {
                    @Override
                    public void onResult(boolean error, boolean premiumInGracePeriod, boolean fromPopup) {
                        if (premiumInGracePeriod && listener != null) {
                            ((SectionFragment) listener).loadNextPage();
                        }
                    }
                });
                // Cleared so the check runs once; later binds reach the hasMore branch, which
                // onSectionLoaded left false, so paging waits until another page is applied.
                browsingLimitCallback = null;
            } else {
                if (hasMore && listener != null) {
                    ((SectionFragment) listener).loadNextPage();
                }
            }
        }
    }

    /**
     * Dispatches by the clicked view's id; rows are found through tags set on the views, not
     * through the holder's adapter position.
     */
    @Override
    public void onClick(View view) {
        // Every branch casts listener to SectionFragment, so nothing happens without one.
        if (listener == null)
            return;

        if (view.getId() == R.id.media) {
            RingtonesItem ringtoneItem = (RingtonesItem) view.getTag();

            if (ringtoneItem == null) {
                return;
            }

            // Tapping another card while one is playing resets the shared player first; tapping
            // the same position again plays without a reset.
            if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != ringtoneItem.getPosition()) {
                AudioPlayer.resetPlayer();
            }

            activeRingtone = ringtoneItem;
            activeRingtone.setActive(true);

            int position = ringtoneItem.getPosition();
            Listener listener = this.listener;
            // The tag's position indexes items directly, so it must still point at a FileCardItem;
            // binding refreshes the tag when the position changes.
            File file = ((FileCardItem) items.get(position)).getFile();
            SectionFragment sectionFragment = (SectionFragment) listener;

            // Only these two sections make the fragment's adapter the AudioPlayer listener.
            if (sectionFragment.sectionId.equals("ringtones")
                    || sectionFragment.sectionId.equals("music")) {
                AudioPlayer.setListener(sectionFragment.adapter);
            }

            AudioPlayer.playFile(file);

        } else if (view.getId() == com.torvito.sdk.video.R.id.retry) {
            // Retry marks the fragment as loading, swaps the row before the trailing Spacer for a
            // LoadingItem, and reruns the fragment's item task with mode 2, the one mode
            // showLoadingItem acts on.
            SectionFragment sectionFragment = (SectionFragment) listener;
            sectionFragment.loading = true;
            sectionFragment.adapter.showLoadingItem(2);

            Bundle bundle = new Bundle();
            bundle.putInt("mode", 2);
            BackgroundWorker worker = sectionFragment.worker;
            worker.executeTask(sectionFragment.itemsKey, bundle, sectionFragment);
        } else if (view.getId() == R.id.viewPager) {
            // The pager's current page index selects the promo link.
            ScreenSize.openPromoLink(((ViewPager) view).getCurrentItem());
        } else if (view.getId() == R.id.tap) {
            // Tap views carry their row position as an Integer tag.
            int position = (Integer) view.getTag();
            Object item = items.get(position);

            if (item instanceof FileCardItem) {
                SectionFragment sectionFragment = (SectionFragment) listener;
                // adPending is set on the fragment before the file goes to its listener, as
                // onFileSelected below also does.
                sectionFragment.adPending = true;
                SectionFragment.Listener fragmentListener = sectionFragment.listener;
                if (fragmentListener != null) {
                    fragmentListener.onFileSelected(((FileCardItem) item).getFile());
                }
            } else if (item instanceof HeaderItem) {
                HeaderItem headerItem = (HeaderItem) item;
                // Header type 3 carries a collection and type 2 a folder; other header types do
                // nothing on tap.
                if (headerItem.getType() == 3) {
                    ((SectionFragment) listener).openCollection(headerItem.getCollection());
                } else if (headerItem.getType() == 2) {
                    GalleryFolder folder = headerItem.getFolder();

                    // A folder with id 0 is opened as a family filter using its own sorting, not
                    // as a folder page.
                    if (folder.id == 0) {
                        Listener listener = this.listener;
                        String family = folder.family;
                        int sorting = folder.sorting;

                        ((SectionFragment) listener).onFilterSelected(family, sorting);
                    } else {
                        ((SectionFragment) listener).onFolderSelected(folder);
                    }
                }
            } else if (item instanceof ButtonItem) {
                ButtonItem buttonItem = (ButtonItem) item;
                Filter folder = buttonItem.getFolder();

                // A button holding a Filter opens it as a folder: the Filter is copied into a
                // GalleryFolder whose id is the Filter's string id parsed with Integer.parseInt,
                // which throws NumberFormatException on a non-numeric id, and whose family is the
                // button's.
                if (folder != null) {
                    GalleryFolder folder2 = new GalleryFolder();
                    folder2.id = Integer.parseInt(folder.id);
                    folder2.name = folder.name;
                    folder2.links = folder.links;
                    folder2.family = buttonItem.getFamilyId();

                    ((SectionFragment) listener).onFolderSelected(folder2);
                } else {
                    // A button without a folder opens its family filter with its sort type, as
                    // with the -1, 1, 2 and 3 buttons built for a single-family section.
                    Listener listener = this.listener;
                    String family = buttonItem.getFamilyId();
                    int sorting = buttonItem.getSortType();

                    ((SectionFragment) listener).onFilterSelected(family, sorting);
                }
            } else if (item instanceof OverflowMoreCard) {
                OverflowMoreCard moreCardItem = (OverflowMoreCard) item;
                GalleryFolder folder = moreCardItem.getFolder();

                // A more card holds a folder or a collection; the folder is used when both are
                // set, and a collection goes to the fragment's listener.
                if (folder != null) {
                    ((SectionFragment) listener).onFolderSelected(folder);
                } else {
                    GalleryCollection collection = moreCardItem.getCollection();
                    if (collection != null) {
                        SectionFragment.Listener fragmentListener = ((SectionFragment) listener).listener;
                        if (fragmentListener != null) {
                            fragmentListener.openCollection(collection);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each view type to a layout using the same codes as getItemViewType, then wires this
     * adapter as click listener on whichever tap, media, retry and pager views the layout has. An
     * unmatched type leaves layout 0 and logs an error event.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        if (viewType == 1)
            layout = R.layout.cell_gallery_loading;
        else if (viewType == 2)
            layout = R.layout.cell_header;
        else if (viewType == 3)
            layout = R.layout.cell_section_spacer;
        else if (viewType == 4)
            layout = R.layout.item_spacer;
        else if (viewType == 5)
            layout = R.layout.cell_error;
        else if (ButtonItem.isMatchingViewType(viewType))
            layout = R.layout.cell_button;
        else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        } else if (viewType == 6) {
            layout = R.layout.cell_overflow_scroll_item;
        } else if (viewType == 7) {
            layout = R.layout.cell_overflow_more_card;
        } else if (viewType == 8) {
            layout = R.layout.cell_section_promo_infinite;
        }

        if (layout == 0) {
            ScreenSize.logErrorEvent("layout_id", "SectionAdapter", "viewType=" + viewType);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        SectionViewHolder viewHolder = new SectionViewHolder(itemView);

        // The null checks skip sub-holder views the inflated layout does not have; one listener
        // serves them all, and onClick tells them apart by id.
        View cardTapView = viewHolder.buttonHolder.tapView;
        if (cardTapView != null) {
            cardTapView.setOnClickListener(this);
        }

        View headerTapView = viewHolder.headerHolder.tapView;
        if (headerTapView != null) {
            headerTapView.setOnClickListener(this);
        }

        cardTapView = viewHolder.fileCardHolder.tapView;
        if (cardTapView != null) {
            cardTapView.setOnClickListener(this);
        }

        ImageView media = viewHolder.fileCardHolder.media;
        // Only ringtone cards (type 110) make the media view start playback.
        if (media != null && viewType == 110) {
            media.setOnClickListener(this);
        }

        cardTapView = viewHolder.overflowMoreCardHolder.tapView;
        if (cardTapView != null) {
            cardTapView.setOnClickListener(this);
        }

        Button retry = viewHolder.errorHolder.retryBtn;
        if (retry != null) {
            retry.setOnClickListener(this);
        }

        ViewGroup viewPager = viewHolder.sectionPromoHolder.viewPager;
        if (viewPager != null) {
            viewPager.setOnClickListener(this);
        }

        return viewHolder;
    }

    /**
     * Only mode 2, used by retry, does anything. It replaces the row just before the trailing
     * Spacer; with 12 rows, index 10 becomes a LoadingItem.
     */
    public void showLoadingItem(int mode) {
        if (mode != 2) {
            return;
        }

        int size = items.size();
        if (size > 0) {
            items.set(size - 2, new LoadingItem());
        }

        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list or a position at or past the end, such as position 7 of 7
     * rows.
     */
    public Object getItem(int position) {
        int length = items.size();
        if (length > 0 && position < length) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Can be called off the main thread; the work is posted to the main looper so changes to items
     * and notifyDataSetChanged happen on the UI thread. The first page builds the head rows, later
     * pages strip the tail rows, then the section items are appended, and every page ends with an
     * optional LoadingItem and a Spacer.
     */
    public void onSectionLoaded(final SectionResponse response, final Bundle args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A page that arrives after the fragment let go of this adapter is dropped.
                if (activity == null)
                    return;

                int pageNum = 0;
                boolean withSticky = false;

                loading = false;
                SectionAdapter.this.response = response;
                arguments = args;

                if (arguments != null) {
                    // page_num defaults to 0 when missing, which still runs the browsing-limit
                    // check but skips the timestamp.
                    pageNum = arguments.getInt("page_num", 0);
                    browsingLimitCallback = Premium.checkBrowsingLimit(activity, pageNum);

                    if (pageNum == 1) {
                        timestamp = arguments.getInt("timestamp", -1);
                    }
                }

                // An empty list means this is the adapter's first page, so the head rows are built
                // once here.
                if (items.size() == 0) {
                    if (sectionId.equals("apps_and_games") && pageNum == 1) {
                        promo = new SectionPromo(activity.getApplicationContext());
                        items.add(promo);
                    }

                    String[] families = LinksBackend.getFamiliesForSection(sectionId);

                    // Several families give one button each; exactly one family gives four buttons
                    // with sort values -1, 1, 2 and 3; no families give no buttons.
                    if (families.length > 1) {
                        for (String family : families) {
                            items.add(new ButtonItem(family));
                        }
                    } else if (families.length > 0) {
                        String family = families[0];

                        items.add(new ButtonItem(family, -1, false));
                        items.add(new ButtonItem(family, 1, false));
                        items.add(new ButtonItem(family, 2, false));
                        items.add(new ButtonItem(family, 3, false));
                    }

                    // apps_and_games puts its ad strip among the head rows; other sections add it
                    // later, inside the item loop.
                    if (!adsLoaded && sectionId.equals("apps_and_games")) {
                        addTorvitoAds(SectionAdapter.this.response);
                    }

                    // Recorded after the head rows so YouTube rows land below them and above the
                    // section items.
                    SectionAdapter.this.insertPosition = items.size();
                } else {
                    // Drop trailing spacer/loading items and the buttons after the sticky spacer
                    List<Object> list = new ArrayList<>();

                    // withSticky flips at the first SectionSpacer, so every ButtonItem after it is
                    // dropped while the head buttons before it stay.
                    for (Object item : items) {
                        if (item instanceof Spacer || item instanceof LoadingItem) {
                            continue;
                        } else if (item instanceof SectionSpacer) {
                            withSticky = true;
                            continue;
                        } else if (item instanceof ButtonItem && withSticky) {
                            continue;
                        }

                        list.add(item);
                    }

                    // items now points to a new list; the kept rows keep their order.
                    items = list;
                }

                if (SectionAdapter.this.response.items != null) {
                    for (Item item : SectionAdapter.this.response.items) {
                        // For other sections the ad strip goes before the first non-sticky
                        // SectionItem, or before a non-SectionItem seen while processedCount is 1;
                        // adsLoaded then stops further tries.
                        if (!adsLoaded && !sectionId.equals("apps_and_games")) {
                            boolean b = item instanceof SectionItem;

                            if (b && !((SectionItem) item).sticky) {
                                addTorvitoAds(SectionAdapter.this.response);
                            } else if (!b && processedCount == 1) {
                                addTorvitoAds(SectionAdapter.this.response);
                            }
                        }

                        if (item instanceof GalleryFolder) {
                            GalleryFolder folder = (GalleryFolder) item;
                            items.add(new HeaderItem(folder));

                            if (sectionId.equals("ringtones")) {
                                // Ringtone sections show a short row of cards instead of a strip:
                                // up to cardsPerRows files, with 1 raised to ITEM_3_PER_ROW, then
                                // a more card. A folder of 10 files whose family gives 3 per row
                                // yields a header, 3 cards and a more card.
                                int cardsPerRows = FileCardItem.getSectionItemPerRow(folder.family);
                                if (cardsPerRows == 1) {
                                    cardsPerRows = FileCardItem.ITEM_3_PER_ROW;
                                }

                                int counter = 0;

                                for (File file : folder.files) {
                                    items.add(new FileCardItem(file));

                                    counter++;
                                    if (counter >= cardsPerRows) {
                                        break;
                                    }
                                }

                                items.add(new OverflowMoreCard(folder));
                            } else {
                                items.add(new OverflowScrollItem(activity.getApplicationContext(), folder));
                            }
                        } else if (item instanceof GalleryCollection) {
                            GalleryCollection collection = (GalleryCollection) item;
                            items.add(new HeaderItem(collection));

                            // Same layout as the folder case above, applied to a collection.
                            if (sectionId.equals("ringtones")) {
                                int cardsPerRows = FileCardItem.getSectionItemPerRow(collection.family);
                                if (cardsPerRows == 1) {
                                    cardsPerRows = FileCardItem.ITEM_3_PER_ROW;
                                }

                                int counter = 0;

                                for (File file : collection.files) {
                                    items.add(new FileCardItem(file));

                                    counter++;
                                    if (counter >= cardsPerRows) {
                                        break;
                                    }
                                }

                                items.add(new OverflowMoreCard(collection));
                            } else {
                                items.add(new OverflowScrollItem(activity.getApplicationContext(), collection));
                            }
                        } else if (item instanceof GalleryFolderGroup) {
                            GalleryFolderGroup folderGroup = (GalleryFolderGroup) item;

                            // Groups of families that are not valid are skipped. A valid group
                            // adds a header from the string resource named family_ plus the
                            // family, one button per folder, and a closing family button with sort
                            // -1.
                            if (LinksBackend.getValidFamilies().contains(folderGroup.family)) {
                                items.add(new HeaderItem(ScreenSize.getStringByName("family_" + folderGroup.family)));

                                for (Folder folder : folderGroup.folders) {
                                    items.add(new ButtonItem(folder, folderGroup.family));
                                }

                                items.add(new ButtonItem(folderGroup.family, -1, true));
                            }
                        }

                        // Counted for every response item, including ones that add no rows.
                        processedCount++;
                    }
                }

                // A pending browsing-limit check overrides has_more, so no LoadingItem is added
                // and the next page waits for the limit callback in onBindViewHolder.
                hasMore = SectionAdapter.this.response.has_more;
                if (browsingLimitCallback != null) {
                    hasMore = false;
                }

                if (hasMore) {
                    items.add(new LoadingItem());
                }

                // The Spacer is always the last row; showLoadingItem and the next page's cleanup
                // depend on it.
                items.add(new Spacer());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Lets AudioPlayer ask which ringtone row is playing.
     */
    @Override
    public RingtonesItem getCurrentItem2() {
        return activeRingtone;
    }

    /**
     * Posted to the main thread like onSectionLoaded, and dropped once activity is null.
     */
    public void onYoutubeLoaded(final YoutubeResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null)
                    return;

                addYoutubeItems(response);
                notifyDataSetChanged();
            }
        });
    }

    public void onMusicLoaded(final MusicResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null)
                    return;

                addMusicItems(response);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Marks ads as done before checking the response, so an empty torvito_ads array still ends the
     * attempts; a non-empty one adds a header and a horizontal strip.
     */
    private void addTorvitoAds(SectionResponse response) {
        adsLoaded = true;

        if (response.torvito_ads != null && response.torvito_ads.length > 0) {
            items.add(new HeaderItem(ScreenSize.getString(R.string.today_hot_apps)));
            items.add(new OverflowScrollItem(activity.getApplicationContext(), response.torvito_ads));
        }
    }

    private void addMusicItems(MusicResponse response) {
        // Only the music section takes these rows, and only until a response with at least one
        // item has been added.
        if (!sectionId.equals("music") || response == null || musicLoaded)
            return;

        // Each item becomes a header plus one file card per file; items are cast to
        // GalleryCollection, so the response must hold only collections.
        for (Item item : response.items) {
            items.add(new HeaderItem(item.name));

            if (sectionId.equals("music")) {
                for (File file : ((GalleryCollection) item).files) {
                    items.add(new FileCardItem(file, true));
                }
            }

            musicLoaded = true;
            processedCount++;
        }
    }

    /**
     * Accepts only the music_and_videos section, a non-null response and a non-empty list, and
     * only until one collection has been inserted.
     */
    private void addYoutubeItems(YoutubeResponse response) {
        if (!sectionId.equals("music_and_videos"))
            return;

        if (response == null || musicVideosLoaded)
            return;

        if (!sectionId.equals("music_and_videos") || items.size() <= 0)
            return;

        for (Item item : response.items) {
            GalleryCollection collection = (GalleryCollection) item;
            // Each header and strip pair goes in at the same insertPosition, so with collections A
            // then B the final order is B's header and strip, then A's.
            items.add(insertPosition, new HeaderItem(collection));
            items.add(insertPosition + 1, new OverflowScrollItem(activity.getApplicationContext(), collection));
            musicVideosLoaded = true;
        }
    }

    /**
     * Callback from overflow strips; mirrors the file-card tap in onClick, flagging adPending
     * before forwarding.
     */
    @Override
    public void onFileSelected(File file) {
        if (listener != null) {
            SectionFragment sectionFragment = (SectionFragment) listener;
            sectionFragment.adPending = true;
            SectionFragment.Listener fragmentListener = sectionFragment.listener;
            if (fragmentListener != null) {
                fragmentListener.onFileSelected(file);
            }
        }
    }

    @Override
    public void onCollectionSelected(GalleryCollection collection) {
        if (listener != null) {
            SectionFragment.Listener fragmentListener = ((SectionFragment) listener).listener;
            if (fragmentListener != null) {
                fragmentListener.openCollection(collection);
            }
        }
    }

    /**
     * Unlike a header tap, which passes the folder's own sorting, an id-0 folder from a strip
     * opens its family filter with sorting 1.
     */
    @Override
    public void onFolderSelected(GalleryFolder folder) {
        if (listener != null) {
            if (folder.id == 0) {
                ((SectionFragment) listener).onFilterSelected(folder.family, 1);
            } else {
                ((SectionFragment) listener).onFolderSelected(folder);
            }
        }
    }

    /**
     * Forwards a category choice to the fragment's listener as onCategorySelected2.
     */
    @Override
    public void onCategorySelected(String section, Category category) {
        if (listener != null) {
            SectionFragment.Listener fragmentListener = ((SectionFragment) listener).listener;
            if (fragmentListener != null) {
                fragmentListener.onCategorySelected2(section, category);
            }
        }
    }

    @Override
    public void onTopicSelected(GalleryTopic topic) {
    
    }
}
