/*
 * Models a section header whose title comes from a topic, folder, collection or plain name. Each
 * constructor fills one source and records which one in mType, and bindViewHolder switches on that
 * type to choose the text. The getters for the other sources return null. The tap view is tagged
 * with the row index so a click handler can find the item.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class HeaderItem {
    public static final int LAYOUT_ID = R.layout.cell_header;

    /**
     * Type codes stored in mType; each constructor sets exactly one of them.
     */
    public static final int TYPE_TOPIC = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_COLLECTION = 3;
    public static final int TYPE_NAME = 4;
    public int mType;

    public String mName;
    public GalleryTopic mTopic;
    public GalleryFolder mFolder;
    public GalleryCollection mCollection;

    /**
     * Read only in the TYPE_NAME branch of bindViewHolder, where false hides the more label. The
     * with_more constructor sets TYPE_COLLECTION, so its flag does not reach that check.
     */
    public Boolean mMore = false;


    public HeaderItem(GalleryTopic topic) {
        mTopic = topic;
        mType = TYPE_TOPIC;
    }

    public HeaderItem(GalleryFolder folder) {
        mFolder = folder;
        mType = TYPE_FOLDER;
    }

    public HeaderItem(GalleryCollection collection) {
        mCollection = collection;
        mType = TYPE_COLLECTION;
    }

    public HeaderItem(GalleryCollection collection, boolean with_more) {
        mMore = with_more;
        mCollection = collection;
        mType = TYPE_COLLECTION;
    }

    public HeaderItem(String name) {
        mName = name;
        mType = TYPE_NAME;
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

    public int getType() {
        return mType;
    }

    /**
     * The more label is made visible first on every bind, so a recycled view that was hidden
     * before comes back visible. Only TYPE_NAME headers with mMore false then hide it. An mType
     * outside the four codes leaves the name text as it was.
     */
    public void bindViewHolder(ViewHolder holder, int index) {
        if (holder.more != null) {
            holder.more.setVisibility(View.VISIBLE);
        }
        switch (mType) {
            case TYPE_TOPIC:
                if (holder.name != null) {
                    holder.name.setText(mTopic.name);
                }
                break;
            case TYPE_FOLDER:
                if (holder.name != null) {
                    holder.name.setText(mFolder.title);
                }
                break;
            case TYPE_COLLECTION:
                if (holder.name != null) {
                    holder.name.setText(mCollection.name);
                }
                break;
            case TYPE_NAME:
                if (holder.name != null) {
                    holder.name.setText(mName);
                }
                if (!mMore && holder.more != null) {
                    holder.more.setVisibility(View.GONE);
                }
                break;
        }
        if (holder.tapView != null) {
            holder.tapView.setTag(index);
        }
    }

    public static class ViewHolder {
        public View tapView;
        public TextView name;
        public AppCompatTextView more;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            name = view.findViewById(R.id.name);
            more = view.findViewById(R.id.more);
        }
    }
}
