/*
 * Holds one horizontal strip of file cards built from a single source: a gallery collection,
 * folder, topic, a plain file array, or only a family id. The first bindViewHolder call builds an
 * OverflowScrollAdapter from that source, and later binds reuse it. Collection, folder and topic
 * sources also get a trailing more card; a plain array gets none. The family id captured at
 * construction sets the strip's height. An item built from a family id alone has no source, so no
 * adapter is ever created and binding leaves the list untouched.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import mobile9.adapter.OverflowScrollAdapter;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class OverflowScrollItem {

    public static final int LAYOUT_ID = R.layout.cell_overflow_scroll_item;

    public GalleryFolder mFolder;
    public GalleryCollection mCollection;
    public GalleryTopic mTopic;
    public File[] mFiles;
    public Context mContext;
    public OverflowScrollAdapter mAdapter;
	public String mFamilyId;

	public OverflowScrollItem(Context context, GalleryFolder folder){
        mContext = context;
		mFamilyId = folder.family;
        mFolder = folder;
	}

    public OverflowScrollItem(Context context, GalleryCollection collection){
        mContext = context;
		mFamilyId = collection.family;
        mCollection = collection;
    }

	public OverflowScrollItem(Context context, GalleryTopic topic){
        mContext = context;
		mFamilyId = topic.family;
        mTopic = topic;
	}

	public OverflowScrollItem(Context context, File[] files){
        mContext = context;
		// Family comes from the first file, or "torvito" when that file is an Torvito one; an
		// empty array gives "".
		mFamilyId = files.length > 0 ? files[0].isTorvito() ? "torvito" : files[0].family : "";
		mFiles = files;
	}

	public OverflowScrollItem(Context context, String family){
        mContext = context;
		mFamilyId = family;
	}

    public void bindViewHolder(ViewHolder holder, OverflowScrollAdapter.Listener listener) {
        // The adapter is built only once, so it keeps the listener from the first bind; a
        // different listener passed on a later bind is ignored.
        if(mAdapter == null) {
            // Sources are checked in the order collection, folder, topic, files, and the first
            // non-null one wins.
            if(mCollection != null) {
                OverflowScrollAdapter adapter = new OverflowScrollAdapter(listener, mCollection.files);
                // A more card pointing back at the collection is added to the adapter's cards
                // after it is built from the files.
                adapter.cards.add(new OverflowMoreCard(mCollection));
                mAdapter = adapter;
            } else if(mFolder != null) {
                OverflowScrollAdapter adapter = new OverflowScrollAdapter(listener, mFolder.files);
                adapter.cards.add(new OverflowMoreCard(mFolder));
                mAdapter = adapter;
            } else if(mTopic != null) {
                OverflowScrollAdapter adapter = new OverflowScrollAdapter(listener, mTopic.files);
                adapter.cards.add(new OverflowMoreCard(mTopic));
                mAdapter = adapter;
            } else if(mFiles != null) {
                mAdapter = new OverflowScrollAdapter(listener, mFiles);
            }
        }
        // Nothing happens when the layout has no list view or no adapter could be built, as with
        // an item made from a family id only.
        if(holder.list != null && mAdapter != null) {
            holder.list.setAdapter(mAdapter);
            holder.list.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
            // Height comes from the family id, so every strip of one family gets the same card
            // height; setHasFixedSize depends on that fixed size.
            holder.list.getLayoutParams().height = FileCardItem.getOverflowCardHeight(mFamilyId);
            holder.list.setHasFixedSize(true);
            holder.list.setNestedScrollingEnabled(false);
        }
    }

    /**
     * The list stays null when the inflated layout has no view with id list, and bindViewHolder
     * checks for that.
     */
    public static class ViewHolder {

        public RecyclerView list;

        public ViewHolder(View view) {
            list = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
