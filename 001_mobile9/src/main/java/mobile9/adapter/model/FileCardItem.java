/*
 * Maps a file's family id to a card type, and a card type to its layout, overflow layout, overflow
 * card size and grid span, then fills a card's views from a File. All family lookups end in
 * getCardType; getSectionCardType and getGalleryCardType first override a few families. The
 * instance methods pick cardFamily over the file's own family id before calling them. Spans are
 * measured on a six-column grid. The nested ViewHolder looks up every possible child once, and
 * bindViewHolder switches on the view type and fills only the children the inflated layout
 * actually has.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.File;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.App;

/**
 * Wraps one File for a card list; mShowThumb and mExpandHeight are per-item display options read
 * only while binding.
 */
public class FileCardItem {

    /**
     * Card type codes double as view types: getLayout turns each into a layout resource, and 0 is
     * the shared result for anything unknown, so none of these codes may be 0.
     */
    public static final int CARD_APP = 100;
    public static final int CARD_APP_LAND = 101;
    public static final int CARD_TORVITO = 102;

    public static final int THUMB = 104;
    public static final int THUMB_LAND = 105;
    public static final int THUMB_SQUARE = 106;

    public static final int CARD_FONTS = 107;
    public static final int CARD_SQUARE = 108;
    public static final int CARD = 109;
    public static final int CARD_AUDIO = 110;

    public static final int CARD_VIDEO_LAND = 111;
    public static final int CARD_VIDEO = 112;

    /**
     * Matches the family id that getCardType maps to CARD_TORVITO.
     */
    public static final String TORVITO = "torvito";

    /**
     * Width of the grid in columns; each span below is this divided by the items per row.
     */
    public static final int ITEMS_PER_ROW = 6;

    /**
     * These are not final, but the SPAN values below are computed from them only once, at class
     * initialization; assigning new values afterwards does not change the spans.
     */
    public static int ITEM_1_PER_ROW = 1;
    public static int ITEM_2_PER_ROW = 2;
    public static int ITEM_3_PER_ROW = 3;

    /**
     * With six columns, one item per row spans 6, two items span 3 each, and three items span 2
     * each.
     */
    public static int SPAN_1_PER_ROW = ITEMS_PER_ROW / ITEM_1_PER_ROW;
    public static int SPAN_2_PER_ROW = ITEMS_PER_ROW / ITEM_2_PER_ROW;
    public static int SPAN_3_PER_ROW = ITEMS_PER_ROW / ITEM_3_PER_ROW;

    public File mFile;

    /**
     * Only the audio card reads this flag; the other card types load a thumbnail whenever one
     * exists.
     */
    public boolean mShowThumb = false;
    /**
     * Only the app card reads this, to stretch its CardView to the parent's height.
     */
    public boolean mExpandHeight;

    public FileCardItem(File data) {
        mFile = data;
        mShowThumb = false;
    }

    public FileCardItem(File data, boolean showThumb) {
        mFile = data;
        mShowThumb = showThumb;
    }

    /**
     * Base mapping from family id to card type; returns 0 for any family not listed, which
     * getLayout and getSpanSize also treat as unknown. A null familyId throws
     * NullPointerException, as any switch on a String does.
     */
    public static int getCardType(String familyId) {
        switch (familyId) {
            case "torvito":
                return CARD_TORVITO;
            case "stickers":
            case "chat":
            case "manga":
            case "ebooks":
            case "kindle_ebooks":
            case "audiobooks":
                return CARD;
            case "themes":
            case "wallpapers":
            case "live_wallpapers":
                return THUMB;
            case "quotes":
            case "messages":
            case "status":
            case "recipes":
            case "icons":
                return CARD_SQUARE;
            case "watchface":
                return THUMB_SQUARE;
            case "fonts":
                return CARD_FONTS;
            case "music":
            case "ringtones":
            case "notifications":
                return CARD_AUDIO;
        }

        return 0;
    }

    /**
     * Returns 0 for types with no layout; isMatchingViewType relies on that to tell this class's
     * view types from any others.
     */
    public static int getLayout(int cardType) {
        switch (cardType) {
            case THUMB:
                return R.layout.file_thumb;
            case THUMB_LAND:
                return R.layout.file_thumb_land;
            case THUMB_SQUARE:
                return R.layout.file_thumb_square;
            case CARD_FONTS:
                return R.layout.file_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_card_square;
            case CARD:
                return R.layout.file_card;
            case CARD_APP:
                return R.layout.file_card_app;
            case CARD_APP_LAND:
                return R.layout.file_card_app_land;
            case CARD_TORVITO:
                return R.layout.file_card_torvito;
            case CARD_AUDIO:
                return R.layout.file_card_audio;
            case CARD_VIDEO_LAND:
                return R.layout.file_card_video_land;
            case CARD_VIDEO:
                return R.layout.file_card_video;
        }

        return 0;
    }

    public static boolean isMatchingViewType(int viewType) {
        return getLayout(viewType) != 0;
    }

    /**
     * Overflow variants exist for eight types. THUMB_LAND, CARD_APP_LAND, CARD_AUDIO and
     * CARD_VIDEO_LAND fall back to their normal layout, and unknown types still end up as 0.
     */
    public static int getOverflowLayout(int cardType) {
        switch (cardType) {
            case THUMB:
                return R.layout.file_overflow_thumb;
            case THUMB_SQUARE:
                return R.layout.file_overflow_thumb_square;
            case CARD_FONTS:
                return R.layout.file_overflow_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_overflow_card_square;
            case CARD:
                return R.layout.file_overflow_card;
            case CARD_APP:
                return R.layout.file_overflow_card_app;
            case CARD_TORVITO:
                return R.layout.file_overflow_card_torvito;
            case CARD_VIDEO:
                return R.layout.file_overflow_card_video;
        }

        return getLayout(cardType);
    }

    /**
     * Picks a dimension resource by section card type and converts it to pixels; families whose
     * type has no entry, such as CARD_AUDIO or an unknown family, get 0.
     */
    public static int getOverflowCardWidth(String familyId) {
        int id = 0;
        switch (getSectionCardType(familyId)) {
            case THUMB_LAND:
            case CARD_VIDEO:
                id = R.dimen.file_overflow_card_thumb_land_width;
                break;
            case THUMB:
            case THUMB_SQUARE:
            case CARD_FONTS:
            case CARD_SQUARE:
            case CARD:
            case CARD_APP:
            case CARD_TORVITO:
                id = R.dimen.file_overflow_card_width;
                break;
        }

        // Skips the resource lookup when no dimension was chosen.
        if (id != 0) {
            return ScreenSize.getDimensionPixels(id);
        }

        return 0;
    }

    /**
     * THUMB_SQUARE uses the overflow card width dimension as its height, so that card comes out
     * square.
     */
    public static int getOverflowCardHeight(String familyId) {
        int id = 0;
        switch (getSectionCardType(familyId)) {
            case THUMB_LAND:
                id = R.dimen.file_card_thumb_land_height;
                break;
            case CARD_VIDEO:
                id = R.dimen.file_overflow_card_video_height;
                break;
            case THUMB:
                id = R.dimen.file_overflow_card_thumb_height;
                break;
            case THUMB_SQUARE:
                id = R.dimen.file_overflow_card_width;
                break;
            case CARD_FONTS:
                id = R.dimen.file_card_fonts_height;
                break;
            case CARD_SQUARE:
                id = R.dimen.file_overflow_card_square_height;
                break;
            case CARD:
                id = R.dimen.file_overflow_card_height;
                break;
            case CARD_APP:
                id = R.dimen.file_overflow_card_app_height;
                break;
            case CARD_TORVITO:
                id = R.dimen.file_overflow_card_torvito_height;
                break;
        }

        if (id != 0) {
            // Adds 4 dp to the chosen dimension; for example, a 160 px height on a screen where
            // dpToPx(4) gives 8 becomes 168 px. Families without an entry get 0 and no padding.
            return ScreenSize.getDimensionPixels(id) + ScreenSize.dpToPx(4);
        }

        return 0;
    }

    /**
     * Section lists show apps and games as CARD_APP and videos as CARD_VIDEO; every other family
     * uses getCardType. For example, "games" gives CARD_APP, which spans 2 of the 6 columns.
     */
    public static int getSectionCardType(String familyId) {
        switch (familyId) {
            case "apps":
            case "games":
                return CARD_APP;
            case "videos":
                return CARD_VIDEO;
            case "wallpapers":
                return THUMB;
            default:
                return getCardType(familyId);
        }
    }

    /**
     * Returns gallery card type for a specified family
     */
    public static int getGalleryCardType(String familyId) {
        // Galleries use the wide or landscape variants for these three groups; all other families
        // share the base card type.
        switch (familyId) {
            case "apps":
            case "games":
                return CARD_APP_LAND;
            case "wallpapers":
                return THUMB_LAND;
            case "videos":
                return CARD_VIDEO_LAND;
        }

        return getCardType(familyId);
    }

    /**
     * Chains gallery type and span; for example, "apps" gives CARD_APP_LAND and so fills all 6
     * columns.
     */
    public static int getGallerySpanSize(String familyId) {
        return getSpanSize(getGalleryCardType(familyId));
    }

    /**
     * For example, "wallpapers" gives THUMB, span 2, so three cards fit in a row.
     */
    public static int getSectionSpanSize(String familyId) {
        return getSpanSize(getSectionCardType(familyId));
    }

    /**
     * Converts the span back to items per row: "videos" gives CARD_VIDEO, span 3, then 2 items.
     * Families whose span is 0 get 0.
     */
    public static int getSectionItemPerRow(String familyId) {
        return getItemPerRow(getSectionSpanSize(familyId));
    }

    /**
     * Returns 0 for CARD_TORVITO and for unknown types. Callers that feed this value to a grid
     * span lookup get a zero-width cell.
     */
    public static int getSpanSize(int cardType) {
        // 2, 3 and 6 are the only nonzero results, matching the three SPAN values.
        switch (cardType) {
            case CARD:
            case CARD_APP:
            case CARD_SQUARE:
            case THUMB:
            case THUMB_SQUARE:
                return SPAN_3_PER_ROW;
            case CARD_APP_LAND:
            case CARD_AUDIO:
            case CARD_VIDEO_LAND:
                return SPAN_1_PER_ROW;
            case CARD_FONTS:
            case CARD_VIDEO:
            case THUMB_LAND:
                return SPAN_2_PER_ROW;
        }

        return 0;
    }

    /**
     * Inverse of the span table, compared against the three computed spans in order: 2 gives 3, 3
     * gives 2, 6 gives 1, and anything else, including 0, gives 0.
     */
    public static int getItemPerRow(int spanSize) {
        if (spanSize == SPAN_3_PER_ROW) {
            return ITEM_3_PER_ROW;

        } else if (spanSize == SPAN_2_PER_ROW) {
            return ITEM_2_PER_ROW;

        } else if (spanSize == SPAN_1_PER_ROW) {
            return ITEM_1_PER_ROW;
        }

        return 0;
    }

    /**
     * Three items per row is the densest layout the span table produces.
     */
    public static int getMaxItemPerRow() {
        return ITEM_3_PER_ROW;
    }

    /**
     * viewType should be the card type the layout was inflated for, since each case touches only
     * the children that layout is expected to have. Each child is null-checked because ViewHolder
     * leaves a field null when the layout lacks its id. Unknown view types skip the switch but
     * still get the premium and position handling below.
     */
    public void bindViewHolder(ViewHolder viewHolder, int position, int viewType) {
        // A null thumb URL and an empty one are treated alike.
        final boolean hasThumb = mFile.thumb != null && !mFile.thumb.isEmpty();
        switch (viewType) {
            case CARD_APP:
                if (viewHolder.icon != null) {
                    if (hasThumb) {
                        // Picasso loads the image asynchronously, with no completion callback.
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.icon, null);
                    } else {
                        // Clears the icon when there is no thumb, so a reused holder does not keep
                        // the previous file's image.
                        viewHolder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (viewHolder.noIcon != null) {
                    // The placeholder text shows exactly when the icon has been cleared.
                    viewHolder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                if (viewHolder.size != null) {
                    viewHolder.size.setText(mFile.getSize());
                }
                if (viewHolder.card != null) {
                    // Expanded items fill the parent's height; all others wrap their content.
                    ViewGroup.LayoutParams lp = viewHolder.card.getLayoutParams();
                    lp.height = mExpandHeight
                            ? ViewGroup.LayoutParams.MATCH_PARENT
                            : ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                break;

            case CARD_APP_LAND:
                if (viewHolder.icon != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.icon, null);
                    } else {
                        viewHolder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (viewHolder.noIcon != null) {
                    viewHolder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }

                if (viewHolder.folder != null) {
                    // An empty folder hides the folder line instead of leaving a blank row.
                    if (mFile.folder.isEmpty()) {
                        viewHolder.folder.setVisibility(View.GONE);

                    } else {
                        viewHolder.folder.setText(mFile.folder);
                        viewHolder.folder.setVisibility(View.VISIBLE);
                    }
                }

                if (viewHolder.size != null) {
                    viewHolder.size.setText(mFile.getSize());
                }

                if (viewHolder.price != null) {
                    // A price of exactly "free" shows the localized free label in upper case; any
                    // other value is shown as given.
                    viewHolder.price.setText(mFile.price.equals("free")
                            ? ScreenSize.getString(R.string.free).toUpperCase()
                            : mFile.price);
                }
                break;

            case CARD_TORVITO:
                if (viewHolder.icon != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.icon, null);
                    } else {
                        viewHolder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }

                if (viewHolder.folder != null) {
                    viewHolder.folder.setText(mFile.folder);
                }

                if (viewHolder.price != null) {
                    viewHolder.price.setText(mFile.price.equals("free")
                            ? ScreenSize.getString(R.string.free).toUpperCase()
                            : mFile.price);
                }
                break;

            case CARD_AUDIO:
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                if (viewHolder.folder != null) {
                    viewHolder.folder.setText(mFile.folder);
                }
                if (viewHolder.duration != null) {
                    viewHolder.duration.setText(mFile.getDuration());
                }
                if (viewHolder.media != null) {
                    // Loads the thumb into mediaBg only when the media view exists, a thumb is set
                    // and the item was built with showThumb true; otherwise mediaBg is left as it
                    // was.
                    if (mFile.thumb != null && !mFile.thumb.isEmpty() && mShowThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.mediaBg, null);
                    }
                }
                break;

            case CARD_VIDEO_LAND:
                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                if (viewHolder.folder != null) {
                    // Hides the folder line when folder is null or empty.
                    if (mFile.folder != null && !mFile.folder.isEmpty()) {
                        viewHolder.folder.setText(mFile.folder);
                        viewHolder.folder.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.folder.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.size != null) {
                    viewHolder.size.setText(mFile.getSize());
                }
                break;

            case CARD_VIDEO:
                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                break;

            case CARD: {
                // A cardFamily set on the file overrides its own family, so a file can be drawn as
                // a card of another family.
                final String familyId = mFile.cardFamily != null
                        ? mFile.cardFamily
                        : mFile.getFamilyId();

                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (viewHolder.audio != null) {
                    // The audio badge appears only for audiobooks.
                    viewHolder.audio.setVisibility(
                            familyId.equals("audiobooks") ? View.VISIBLE : View.GONE);
                }

                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                if (viewHolder.folder != null) {
                    // Manga cards show the latest chapter's name in the folder line;
                    // latest_chapter is read without a null check, so a manga file must carry one.
                    if (familyId.equals("manga")) {
                        viewHolder.folder.setText(mFile.latest_chapter.name);
                    } else {
                        viewHolder.folder.setText(mFile.folder);
                    }
                }
                break;
            }

            case CARD_FONTS:
                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                break;

            case CARD_SQUARE:
                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFile.name);
                }
                if (viewHolder.folder != null) {
                    viewHolder.folder.setText(mFile.folder);
                }
                if (viewHolder.media != null) {
                    // Video-category items show the media badge; the rest use INVISIBLE rather
                    // than GONE, so the badge keeps its space and the layout does not shift.
                    if (mFile.getFamilyCategoryId().equals("video")) {
                        viewHolder.media.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.media.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            // The three thumbnail types only load the image.
            case THUMB:
            case THUMB_LAND:
            case THUMB_SQUARE:
                if (viewHolder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso()
                                .load(mFile.thumb)
                                .into(viewHolder.thumb, null);
                    } else {
                        viewHolder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                break;
        }

        // This runs for every view type. A file flagged ff or of kind "premium" shows the premium
        // badge, but the overlay appears only when ff is set and the family filter is enabled; a
        // premium file without ff shows the badge and no overlay.
        if (mFile.ff || (mFile.kind != null && mFile.kind.equals("premium"))) {
            if (viewHolder.overlay != null) {
                viewHolder.overlay.setVisibility(mFile.ff && Premium.isFamilyFilterEnabled()
                        ? View.VISIBLE : View.GONE);
            }

            if (viewHolder.premium != null) {
                viewHolder.premium.setVisibility(View.VISIBLE);
            }

        } else {
            // Both are hidden explicitly so a reused holder drops the badges of a previous file.
            if (viewHolder.overlay != null) {
                viewHolder.overlay.setVisibility(View.GONE);
            }
            if (viewHolder.premium != null) {
                viewHolder.premium.setVisibility(View.GONE);
            }
        }

        // Store card position as the tap view's tag
        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
        }
    }

    /**
     * Prefers cardFamily over the file's own family id, the same rule the span and card-type
     * methods below apply.
     */
    public String getFamilyId() {
        return mFile.cardFamily != null ? mFile.cardFamily : mFile.getFamilyId();
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Takes effect at the next bindViewHolder, since the app card reads it only while binding.
     */
    public void setExpandHeight(boolean value) {
        mExpandHeight = value;
    }

    public int getSectionSpanSize() {
        String familyId = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            familyId = mFile.cardFamily;
        }

        return FileCardItem.getSectionSpanSize(familyId);
    }

    /**
     * For example, a file whose cardFamily is "videos" gets CARD_VIDEO_LAND and spans all 6
     * columns, whatever its own family.
     */
    public int getGallerySpanSize() {
        String familyId = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            familyId = mFile.cardFamily;
        }

        return FileCardItem.getGallerySpanSize(familyId);
    }

    /**
     * Torvito files get their own card whatever their family. This check comes first, so
     * cardFamily cannot override it.
     */
    public int getSectionCardType() {
        if (mFile.isTorvito()) {
            return FileCardItem.CARD_TORVITO;
        }

        String familyId = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            familyId = mFile.cardFamily;
        }

        return FileCardItem.getSectionCardType(familyId);
    }

    /**
     * Unlike getSectionCardType, this has no torvito check, so a torvito file gets the gallery
     * type of its family.
     */
    public int getGalleryCardType() {
        String familyId = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            familyId = mFile.cardFamily;
        }

        return FileCardItem.getGalleryCardType(familyId);
    }

    /**
     * Holds every child view that any card layout might have; findViewById returns null for ids
     * missing from the inflated layout, so for a given card type many fields stay null.
     */
    public static class ViewHolder {

        public View tapView;

        public CardView card;
        public ImageView icon;
        public TextView noIcon;
        // APP
        public TextView size;
        // Can also be used for Chapter title for manga
        public TextView folder;
        // TORVITO
        public TextView price;
        // TEXT, THUMB
        public ImageView thumb;
        // VIDEO
        public ImageView media;
        public ImageView mediaBg;
        public ProgressBar progress;
        // AUDIO
        public TextView duration;

        public ImageView premium;
        public ImageView audio;
        public TextView name;
        public View overlay;
        public View folderView;

        public ViewHolder(View root) {
            tapView = root.findViewById(R.id.tap);
            card = (CardView) root.findViewById(R.id.card);
            icon = (ImageView) root.findViewById(R.id.icon);
            name = (TextView) root.findViewById(R.id.name);
            folder = (TextView) root.findViewById(R.id.folder);
            // APP
            size = (TextView) root.findViewById(R.id.size);
            price = (TextView) root.findViewById(R.id.price);
            // THUMB
            thumb = (ImageView) root.findViewById(R.id.thumb);
            noIcon = (TextView) root.findViewById(R.id.no_icon);
            // VIDEO
            media = (ImageView) root.findViewById(R.id.media);
            mediaBg = (ImageView) root.findViewById(R.id.media_bg);
            progress = (ProgressBar) root.findViewById(R.id.progress);
            // AUDIO
            duration = (TextView) root.findViewById(R.id.duration);

            premium = (ImageView) root.findViewById(R.id.premium);
            audio = (ImageView) root.findViewById(R.id.audio);
            overlay = root.findViewById(R.id.overlay);
            folderView = root.findViewById(R.id.folder_wrap);
            // Tints both the determinate and indeterminate drawables with the light primary color;
            // SRC_IN keeps each drawable's shape but replaces its color.
            if (progress != null) {
                progress.getProgressDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                progress.getIndeterminateDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
