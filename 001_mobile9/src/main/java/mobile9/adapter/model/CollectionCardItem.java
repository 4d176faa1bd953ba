/*
 * Wraps a Collection as a card in a list and decides which of three card layouts it uses.
 * getViewType maps the collection's family to a view-type code, getLayout maps that code to a
 * layout resource, and isMatchingViewType reuses getLayout to test whether a code belongs to this
 * class. bindViewHolder fills the name, the file count, up to four Picasso thumbnails and the tap
 * view's position tag. ViewHolder looks up every view once, and bind null-checks each view because
 * a layout may not contain it.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.Collection;
import mobile9.common.ScreenSize;
import mobile9.core.App;

public class CollectionCardItem {
    public static final int CARD = 201;          // any other family
    public static final int CARD_APP = 202;      // apps and games
    public static final int CARD_AUDIO = 203;    // ringtones, notifications, music

    public Collection mCollection;

    public CollectionCardItem(Collection collection) {
        mCollection = collection;
    }

    public static boolean isMatchingViewType(int viewType) {
        // Any code other than the three constants maps to layout 0 and is rejected. For example,
        // the 0 that getViewType returns for a missing family gives false.
        return getLayout(viewType) != 0;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.name != null) {
            holder.name.setText(mCollection.name);
        }

        if (holder.total != null) {
            int total = mCollection.total;
            holder.total.setText(String.format(ScreenSize.getString(R.string.num_files), total));
        }

        // All four slots are cleared first so a recycled holder neither keeps the previous
        // collection's images nor later receives a pending Picasso load meant for them.
        clearThumb(holder.thumb1);
        clearThumb(holder.thumb2);
        clearThumb(holder.thumb3);
        clearThumb(holder.thumb4);

        String familyId = mCollection.family;

        // Ringtone and notification cards load no thumbnails at all, while music cards still do.
        // This line reads the family without a null check, so binding needs a non-null family.
        if (mCollection.thumbs != null && !familyId.equals("ringtones") && !familyId.equals("notifications")) {
            String[] thumbs = mCollection.thumbs;
            if (thumbs.length > 0 && holder.thumb1 != null) {
                String thumbUrl = thumbs[0];
                // An empty URL is skipped, which leaves that slot blank after the clear above.
                if (!thumbUrl.isEmpty()) {
                    App.getPicasso().load(thumbUrl).into(holder.thumb1, null);
                }
            }

            if (thumbs.length > 1 && holder.thumb2 != null) {
                String thumbUrl = thumbs[1];
                if (!thumbUrl.isEmpty()) {
                    App.getPicasso().load(thumbUrl).into(holder.thumb2, null);
                }
            }

            if (thumbs.length > 2 && holder.thumb3 != null) {
                String thumbUrl = thumbs[2];
                if (!thumbUrl.isEmpty()) {
                    App.getPicasso().load(thumbUrl).into(holder.thumb3, null);
                }
            }

            // Only apps and games fill the fourth slot. For example, a "fonts" collection with
            // four thumbs shows the first three.
            if (familyId.equals("apps") || familyId.equals("games")) {
                if (thumbs.length > 3 && holder.thumb4 != null) {
                    String thumbUrl = thumbs[3];
                    if (!thumbUrl.isEmpty()) {
                        App.getPicasso().load(thumbUrl).into(holder.thumb4, null);
                    }
                }
            }
        }

        if (holder.tapView != null) {
            // The adapter position goes on the tap view, so a click on that view can be matched
            // back to this row.
            holder.tapView.setTag(position);
        }
    }

    public Collection getCollection() { return mCollection; }

    private static void clearThumb(ImageView thumb) {
        if (thumb != null) {
            App.getPicasso().cancelRequest(thumb);
            thumb.setImageDrawable(null);
        }
    }

    /**
     * A null or empty family gives 0, which getLayout and isMatchingViewType treat as no match.
     * For example, "music" gives CARD_AUDIO and "fonts" gives CARD.
     */
    public int getViewType() {
        String familyId = mCollection.family;
        if (familyId == null || familyId.isEmpty()) {
            return 0;
        }

        switch (familyId) {
            case "apps":
            case "games":
                return CARD_APP;
            case "ringtones":
            case "notifications":
            case "music":
                return CARD_AUDIO;
            default:
                return CARD;
        }
    }

    public static int getLayout(int viewType) {
        switch (viewType) {
            case CARD:          return R.layout.collection_card;
            case CARD_APP:      return R.layout.collection_card_app;
            case CARD_AUDIO:    return R.layout.collection_card_audio;
            default:            return 0;
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public View tapView;
        public CardView card;
        public ImageView thumb1, thumb2, thumb3, thumb4;
        public TextView name, total;

        /**
         * findViewById returns null for an id that is absent from the inflated layout, so those
         * fields stay null.
         */
        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            card = (CardView) view.findViewById(R.id.card);
            thumb1 = (ImageView) view.findViewById(R.id.thumb_1);
            thumb2 = (ImageView) view.findViewById(R.id.thumb_2);
            thumb3 = (ImageView) view.findViewById(R.id.thumb_3);
            thumb4 = (ImageView) view.findViewById(R.id.thumb_4);
            name = (TextView) view.findViewById(R.id.name);
            total = (TextView) view.findViewById(R.id.total);
        }
    }
}
