/*
 * Sizes a trailing more card to fit the cards of the topic, folder or collection it follows. Each
 * constructor sets one source, and bindViewHolder reads that source's family to pick the card's
 * dimensions. Ringtone-like families get a full-width strip. Other families take FileCardItem's
 * overflow card size.
 */
package mobile9.adapter.model;

import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;
import mobile9.common.ScreenSize;

public class OverflowMoreCard {
    public static final int LAYOUT_ID = R.layout.cell_overflow_more_card;

    public GalleryTopic mTopic;
    public GalleryFolder mFolder;
    public GalleryCollection mCollection;


    public OverflowMoreCard(GalleryTopic topic) {
        mTopic = topic;
    }

    public OverflowMoreCard(GalleryFolder folder) {
        mFolder = folder;
    }

    public OverflowMoreCard(GalleryCollection collection) {
        mCollection = collection;
    }

    public GalleryTopic getTopic() {
        return mTopic;
    }

    public GalleryFolder getFolder() {
        return mFolder;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }

    /**
     * A missing tap view skips everything, including the index tag.
     */
    public void bindViewHolder(ViewHolder holder, int index) {
        if (holder.tapView != null) {
            String family = null;
            // The fields are public, so more than one can be set. The folder is checked first,
            // then the collection, then the topic, and the first non-null one supplies the family.
            if (mFolder != null) {
                family = mFolder.family;
            } else if (mCollection != null) {
                family = mCollection.family;
            } else if (mTopic != null) {
                family = mTopic.family;
            }
            // A null family leaves the existing sizes untouched.
            if (family != null) {
                switch (family) {
                    // These three families stretch the card to the parent's width with a 40 dp
                    // tall tap area. Any other family takes both width and height from
                    // FileCardItem for that family.
                    case "ringtones":
                    case "notifications":
                    case "music":
                        holder.card.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.tapView.getLayoutParams().height = ScreenSize.dpToPx(40);
                        break;
                    default:
                        int width = FileCardItem.getOverflowCardWidth(family);
                        int height = FileCardItem.getOverflowCardHeight(family);

                        ViewGroup.LayoutParams params = holder.tapView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        break;
                }
            }
            holder.tapView.setTag(index);
        }
    }

    public static class ViewHolder {
        public CardView card;
        public View tapView;

        public ViewHolder(View view) {
            card = view.findViewById(R.id.card);
            tapView = view.findViewById(R.id.tap);
        }
    }
}
