/*
 * A RecyclerView adapter that turns one TopicResponse into a flat list of row objects (suggestion
 * and family buttons, headers, file cards, horizontal overflow rows, a "more" card, a blank
 * message and a closing spacer) and maps each row to a view type, a layout and a binder.
 * populateItems fills items on the main thread and refreshes the whole list; getItemViewType,
 * onCreateViewHolder and onBindViewHolder must agree on the same type codes. Clicks from every
 * holder come back to onClick, which reads the row from the view's tag and routes it to the
 * TopicFragment that listener is cast to. Ringtone rows carry a RingtonesItem tag, and
 * activeRingtone is shared with AudioPlayer through getCurrentItem2.
 */
package mobile9.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.TopicViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.model.Category;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.fragment.TopicFragment;

public class TopicAdapter extends RecyclerView.Adapter implements View.OnClickListener, OverflowScrollAdapter.Listener, AudioPlayer.Listener {

    /**
     * Every callback that uses this casts it to TopicFragment, so it has to be one; while it is
     * null, clicks and selections are ignored.
     */
    public Listener listener;
    public Context context;
    /**
     * Flat row list whose index is the adapter position; populateItems only appends, so clear()
     * must come first or rows are duplicated.
     */
    public List<Object> items = new ArrayList<>();
    public String family;
    /**
     * Parsed from the "topic_info" JSON in the constructor bundle; only used for the header above
     * the families section.
     */
    public TagResult tagResult;
    /**
     * The ringtone row last tapped for playback; AudioPlayer reads it back through
     * getCurrentItem2.
     */
    public RingtonesItem activeRingtone;

    /**
     * The bundle is optional; without it, or without a "topic_info" entry, tagResult stays null.
     */
    public TopicAdapter(Context context, Listener listener, Bundle bundle) {
        this.context = context;
        this.listener = listener;
        if (bundle != null) {
            String json = bundle.getString("topic_info");
            if (json != null) {
                tagResult = App.getGson().fromJson(json, TagResult.class);
            }
        }
    }

    /**
     * Posting to the main looper keeps the changes to items and notifyDataSetChanged on the UI
     * thread even when the response arrives on a worker thread. Inside run(), a bare family means
     * the method parameter, while TopicAdapter.this.family is the topic's own family set below.
     */
    public void populateItems(final TopicResponse topicResponse, final String family) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set only when a topic exists; the files branch below reads it through
                // TopicAdapter.this and runs only when topic is non-null.
                if (topicResponse.topic != null)
                    TopicAdapter.this.family = topicResponse.topic.family;
                if (topicResponse.suggestions != null && topicResponse.suggestions.length > 0) {
                    for (GallerySuggestion gallerySuggestion : topicResponse.suggestions) {
                        items.add(new ButtonItem(gallerySuggestion));
                    }
                }
                if (topicResponse.topic != null && topicResponse.topic.files != null) {
                    if (topicResponse.topic.files.length == 0) {
                        // An empty file list shows the first server message when there is one,
                        // otherwise the no_file string.
                        String text = (topicResponse.messages.length > 0) ? topicResponse.messages[0] : ScreenSize.getString(R.string.no_file);
                        items.add(new TopicBlank(text));
                    } else {
                        // For music the header is built from the topic name alone; for other
                        // families it carries the topic itself, so tapping it can open the topic
                        // in onClick.
                        if (family != null && family.equals("music")) {
                            items.add(new HeaderItem(topicResponse.topic.name));
                        } else {
                            items.add(new HeaderItem(topicResponse.topic));
                        }
                        /*
                         * Load files section
                         */
                        if (TopicAdapter.this.family.equals("ringtones") || TopicAdapter.this.family.equals("notifications") || TopicAdapter.this.family.equals("music")) {
                            // Audio families get individual cards; a one-per-row layout is raised
                            // to ITEM_3_PER_ROW as the cap, so three cards are shown, for example.
                            int itemCount = FileCardItem.getSectionItemPerRow(TopicAdapter.this.family);
                            if (itemCount == 1) {
                                itemCount = FileCardItem.ITEM_3_PER_ROW;
                            }
                            int i = 0;
                            for (File file : topicResponse.topic.files) {
                                // Music files are added with the extra flag and with no cap; other
                                // audio families stop once i reaches itemCount.
                                if (family != null && family.equals("music")) {
                                    items.add(new FileCardItem(file, true));
                                } else {
                                    items.add(new FileCardItem(file));
                                    if (++i >= itemCount) {
                                        break;
                                    }
                                }
                            }
                            // Only capped sections get a trailing "more" card pointing at the
                            // whole topic.
                            if (family != null && !family.equals("music")) {
                                items.add(new OverflowMoreCard(topicResponse.topic));
                            }
                        } else {
                            // Any other family shows the whole topic as one horizontally scrolling
                            // row.
                            items.add(new OverflowScrollItem(context, topicResponse.topic));
                        }
                    }
                }

                /*
                 * Load collections
                 */
                if (topicResponse.collections != null && topicResponse.collections.length > 0) {
                    for (GalleryCollection collection : topicResponse.collections) {
                        items.add(new HeaderItem(collection));
                        String collectionFamily = collection.family;
                        // Collections use cards when they are ringtones or notifications, or when
                        // the topic itself is music. In the music case the per-row count is looked
                        // up as music. For example, a ringtone collection of ten files with a cap
                        // of three yields a header, three cards and a "more" card.
                        if (collectionFamily.equals("ringtones") || collectionFamily.equals("notifications")
                                || "music".equals(TopicAdapter.this.family)) {
                            if ("music".equals(TopicAdapter.this.family)) {
                                collectionFamily = "music";
                            }
                            int itemCount = FileCardItem.getSectionItemPerRow(collectionFamily);
                            if (itemCount == 1) {
                                itemCount = FileCardItem.ITEM_3_PER_ROW;
                            }
                            int i = 0;
                            for (File file : collection.files) {
                                items.add(new FileCardItem(file));
                                if (++i >= itemCount) {
                                    break;
                                }
                            }
                            items.add(new OverflowMoreCard(collection));
                        } else {
                            items.add(new OverflowScrollItem(context, collection));
                        }
                    }
                }

                /*
                 * Load families
                 */
                if (topicResponse.families != null && topicResponse.families.length > 0) {
                    // The header text needs tagResult from the constructor bundle; without a
                    // "topic_info" entry tagResult stays null and the header is not added.
                    if (tagResult != null) {
                        // Formats the tag into the "topic in other gallery" string for the header.
                        String text = String.format(ScreenSize.getString(R.string.topic_in_other_gallery), tagResult.tag);
                        items.add(new HeaderItem(text));
                    }
                    for (FamilyTopic familyTopic : topicResponse.families) {
                        items.add(new ButtonItem(familyTopic));
                    }
                }
                // Add a spacer
                items.add(new Spacer());
                // A full refresh, because rows may have been appended anywhere after the existing
                // ones.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Buttons supply their own code (onClick relies on 202 and 203); headers, blanks, spacers,
     * overflow rows and "more" cards use 1 to 5; file cards get a code from their family id. Any
     * other object falls back to 0.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Object obj = items.get(position);
        if (obj instanceof ButtonItem) {
            type = ((ButtonItem) obj).getType();
        } else if (obj instanceof HeaderItem) {
            type = 1;
        } else if (obj instanceof FileCardItem) {
            type = FileCardItem.getSectionCardType(((FileCardItem) obj).getFamilyId());
        } else if (obj instanceof TopicBlank) {
            type = 2;
        } else if (obj instanceof Spacer) {
            type = 3;
        } else if (obj instanceof OverflowScrollItem) {
            type = 4;
        } else if (obj instanceof OverflowMoreCard) {
            type = 5;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gives the same count as getItemCount.
     */
    public int getLength() {
        return items.size();
    }

    /**
     * Does not notify the RecyclerView; the following populateItems call performs the refresh.
     */
    public void clear() {
        items.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called from rows inside an OverflowScrollItem; it forwards to the fragment's own listener
     * rather than to the adapter's.
     */
    @Override
    public void onFileSelected(File file) {
        if (listener != null) {
            TopicFragment.Listener fragmentListener = ((TopicFragment) listener).listener;
            if (fragmentListener != null)
                fragmentListener.onFileSelected(file);
        }
    }

    /**
     * Collections and topics picked inside a scrolling row open through the fragment.
     */
    @Override
    public void onCollectionSelected(GalleryCollection collection) {
        if (listener != null) {
            ((TopicFragment) listener).openCollection(collection);
        }
    }

    @Override
    public void onTopicSelected(GalleryTopic topic) {
        if (listener != null) {
            ((TopicFragment) listener).openTopic(topic);
        }
    }

    /**
     * Folder and category selections are ignored by this adapter.
     */
    @Override
    public void onFolderSelected(GalleryFolder folder) {
    }

    @Override
    public void onCategorySelected(String family, Category category) {
    }

    @Override
    public RingtonesItem getCurrentItem2() {
        return this.activeRingtone;
    }

    /**
     * Two tag conventions meet here: the media view carries a RingtonesItem set in
     * onBindViewHolder, and every other tap view carries its adapter position as an Integer.
     */
    @Override
    public void onClick(final View view) {
        if (listener == null) {
            return;
        }
        if (view.getId() == R.id.media) { // the only part on view that listen to click event only when user click on it
            RingtonesItem ringtonesItem = (RingtonesItem) view.getTag();
            if (ringtonesItem == null) {
                return;
            }
            // Switching to a different row while one is still playing resets the player first;
            // tapping the same position again does not.
            if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != ringtonesItem.getPosition()) {
                AudioPlayer.resetPlayer();
            }
            activeRingtone = ringtonesItem;
            activeRingtone.setActive(true);
            ((TopicFragment) listener).playFile(((FileCardItem) items.get(ringtonesItem.getPosition())).getFile());
        } else {
            // The tag holds the adapter position of the tapped row.
            Object obj = items.get((Integer) view.getTag());
            if (view.getId() == R.id.tap) {
                if (obj instanceof FileCardItem) {
                    FileCardItem fileCardItem = (FileCardItem) obj;
                    TopicFragment.Listener fragmentListener = ((TopicFragment) listener).listener;
                    if (fragmentListener != null) {
                        fragmentListener.onFileSelected(fileCardItem.getFile());
                    }
                } else if (obj instanceof HeaderItem) {
                    HeaderItem headerItem = (HeaderItem) obj;
                    GalleryTopic topic = headerItem.getTopic();
                    GalleryCollection collection = headerItem.getCollection();
                    if (topic != null) {
                        ((TopicFragment) listener).openTopic(topic);
                    } else if (collection != null) {
                        ((TopicFragment) listener).openCollection(collection);
                    }
                } else if (obj instanceof ButtonItem) {
                    ButtonItem buttonItem = (ButtonItem) obj;
                    // A type 203 button holds a suggestion and a type 202 button holds a topic,
                    // matching the getters used in each branch.
                    if (buttonItem.getType() == 203) {
                        GallerySuggestion suggestion = buttonItem.getSuggestion();
                        TopicFragment fragment = (TopicFragment) listener;
                        if (fragment.listener != null) {
                            // Manga suggestions are opened as a manga folder
                            if (suggestion.family.equals("manga")) {
                                // Builds a folder from the suggestion's id, name and popular link
                                // so the fragment listener can open it directly.
                                MangaFolder folder = new MangaFolder();
                                folder.id = suggestion.manga_id;
                                folder.name = suggestion.name;
                                folder.link = suggestion.links.popular;
                                fragment.listener.onMangaFolderSelected(folder);
                            } else {
                                fragment.listener.onSuggestionSelected(suggestion);
                            }
                        }
                    } else if (buttonItem.getType() == 202) {
                        ((TopicFragment) listener).openTopic(buttonItem.getTopic());
                    }
                } else if (obj instanceof OverflowMoreCard) {
                    OverflowMoreCard overflowMoreCard = (OverflowMoreCard) obj;
                    // A "more" card holds either a topic or a collection; the topic is checked
                    // first.
                    GalleryTopic topic = overflowMoreCard.getTopic();
                    if (topic != null) {
                        ((TopicFragment) listener).openTopic(topic);
                    } else {
                        GalleryCollection collection = overflowMoreCard.getCollection();
                        if (collection != null) {
                            ((TopicFragment) listener).openCollection(collection);
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Buttons and file cards cover ranges of codes, so their own matchers decide; buttons are
        // tested before the fixed codes.
        int layout = 0;
        if (ButtonItem.isMatchingViewType(viewType)) {
            layout = R.layout.cell_button;
        } else if (viewType == 1) {
            layout = R.layout.cell_header;
        } else if (viewType == 2) {
            layout = R.layout.cell_topic_blank;
        } else if (viewType == 3) {
            layout = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        } else if (viewType == 4) {
            layout = R.layout.cell_overflow_scroll_item;
        } else if (viewType == 5) {
            layout = R.layout.cell_overflow_more_card;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // TopicViewHolder looks up every sub-holder's views; a null tap view means this layout
        // lacks it, so only views that exist get the listener.
        TopicViewHolder topicViewHolder = new TopicViewHolder(view);
        if (topicViewHolder.buttonHolder.tapView != null) {
            topicViewHolder.buttonHolder.tapView.setOnClickListener(this);
        }
        if (topicViewHolder.headerHolder.tapView != null) {
            topicViewHolder.headerHolder.tapView.setOnClickListener(this);
        }
        if (topicViewHolder.fileCardHolder.tapView != null) {
            topicViewHolder.fileCardHolder.tapView.setOnClickListener(this);
        }
        if (topicViewHolder.fileCardHolder.media != null) {
            // Only type 110 listens for media clicks, the same type that onBindViewHolder tags
            // with a RingtonesItem.
            if (viewType == 110) {
                topicViewHolder.fileCardHolder.media.setOnClickListener(this);
            }
        }
        if (topicViewHolder.overflowMoreCardHolder.tapView != null) {
            topicViewHolder.overflowMoreCardHolder.tapView.setOnClickListener(this);
        }
        return topicViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
        Object obj = items.get(position);
        // The type is recomputed from the position so the cast below matches the row object.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            HeaderItem headerItem = (HeaderItem) obj;
            headerItem.bindViewHolder(topicViewHolder.headerHolder, position);
        } else if (viewType == 2) {
            TopicBlank topicBlank = (TopicBlank) obj;
            topicBlank.bindViewHolder(topicViewHolder.topicBlankHolder);
        } else if (ButtonItem.isMatchingViewType(viewType)) {
            ButtonItem button = (ButtonItem) obj;
            button.bindViewHolder(topicViewHolder.buttonHolder, position);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem.ViewHolder fileCardViewHolder = topicViewHolder.fileCardHolder;
            FileCardItem fileCardItem = (FileCardItem) obj;
            fileCardItem.bindViewHolder(fileCardViewHolder, position, viewType);

            // A recycled holder may still hold the previous row's RingtonesItem; if that one was
            // playing, the player is reset before the view is reused for this position. The new
            // item records this position so onClick can find the file.
            if (viewType == 110) {
                RingtonesItem ringtonesItem = (RingtonesItem) fileCardViewHolder.media.getTag();
                if (ringtonesItem != null && ringtonesItem.isActive()) {
                    AudioPlayer.resetPlayer();
                }
                ringtonesItem = new RingtonesItem(fileCardViewHolder.media, fileCardViewHolder.progress, fileCardViewHolder.duration, fileCardViewHolder.folderView, position);
                fileCardViewHolder.media.setTag(ringtonesItem);
            }

        } else if (viewType == 4) {
            OverflowScrollItem topicSection = (OverflowScrollItem) obj;
            // Passing this adapter lets taps inside the scrolling row reach onFileSelected,
            // onCollectionSelected and onTopicSelected.
            topicSection.bindViewHolder(topicViewHolder.overflowScrollHolder, this);
        } else if (viewType == 5) {
            OverflowMoreCard overflowMoreCard = (OverflowMoreCard) obj;
            overflowMoreCard.bindViewHolder(topicViewHolder.overflowMoreCardHolder, position);
        }
    }

    /**
     * Declares no methods; callers that need behaviour cast the instance to TopicFragment.
     */
    public static interface Listener {
    }
}
