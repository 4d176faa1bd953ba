/*
 * Models one full-width button cell that can stand for a family, a family sort, a topic, a gallery
 * suggestion, the categories list, a folder or a category. Each constructor fills only the fields
 * that its kind needs and sets mType. bindViewHolder then switches on mType to pick the label.
 * isMatchingViewType lets an adapter recognise these types among its view types.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.Category;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.common.ScreenSize;

public class ButtonItem
{
  public static final int LAYOUT_ID = R.layout.cell_button;
  public static final int TYPE_CATEGORIES = 204;
  public static final int TYPE_CATEGORY = 206;
  public static final int TYPE_FAMILY = 200;
  public static final int TYPE_FAMILY_SORT = 201;
  public static final int TYPE_FOLDER = 205;
  public static final int TYPE_SUGGESTION = 203;
  public static final int TYPE_TOPIC = 202;
  public Category mCategory;
  public String mFamilyId;
  public Folder mFolder;
  public boolean mIsMore;
  public int mSortType;
  public GallerySuggestion mSuggestion;
  public FamilyTopic mTopic;
  public int mType;
  
  public ButtonItem(String familyId)
  {
    // The delegated constructor sets TYPE_FAMILY_SORT (sortType 0 is not -1), so the type is
    // overwritten here to TYPE_FAMILY.
    this(familyId, 0, false);
    mType = TYPE_FAMILY;
  }
  
  public ButtonItem(String familyId, int sortType)
  {
    this(familyId, sortType, false);
  }
  
  public ButtonItem(String familyId, int sortType, boolean isMore)
  {
    mFamilyId = familyId;
    mSortType = sortType;
    // A sortType of -1 marks the categories button, and any other value makes a family sort
    // button.
    if (sortType == -1) {
      mType = TYPE_CATEGORIES;
    } else {
      mType = TYPE_FAMILY_SORT;
    }
    mIsMore = isMore;
  }
  
  public ButtonItem(FamilyTopic topic)
  {
    mTopic = topic;
    mType = TYPE_TOPIC;
  }
  
  public ButtonItem(GallerySuggestion suggestion)
  {
    mSuggestion = suggestion;
    mType = TYPE_SUGGESTION;
  }
  
  public ButtonItem(Folder folder, String familyId)
  {
    mFolder = folder;
    mFamilyId = familyId;
    mType = TYPE_FOLDER;
  }
  
  public ButtonItem(Category category, String familyId)
  {
    mCategory = category;
    mFamilyId = familyId;
    mType = TYPE_CATEGORY;
  }
  
  /**
   * Only the type and the more flag are set; the family, topic and other references stay null, so
   * bindViewHolder must not reach a branch that reads them.
   */
  public ButtonItem(int type, boolean isMore)
  {
    mType = type;
    mIsMore = isMore;
  }
  
  public static boolean isMatchingViewType(int viewType)
  {
    // Exactly the seven values from 200 to 206 match the TYPE_ constants.
    switch (viewType)
    {
    case 200: 
    case 201: 
    case 202: 
    case 203: 
    case 204: 
    case 205: 
    case 206: 
      return true;
    default: 
      return false;
    }
  }
  
  public void bindViewHolder(ViewHolder holder, int position)
  {
    if (holder.tapView != null) {
      holder.tapView.setTag(Integer.valueOf(position));
    }
    switch (mType)
    {
    default: 
      return;
    // Family and family-sort buttons leave the switch and compute their title below; every other
    // type sets its label and returns.
    case 200: 
    case 201: 
      break;
    case 203: 
      if (holder.name != null) {
        holder.name.setText(mSuggestion.title);
      }
      return;
    case 202: 
      if (holder.name != null) {
        // The label comes from a string resource named "family_" plus the topic's family, for
        // example family_wallpapers when family is wallpapers.
        holder.name.setText(ScreenSize.getStringByName("family_" + mTopic.family));
      }
      return;
    case 204: 
      if (holder.name != null) {
        // When mIsMore is set, the label is the localised "more" word followed by an ellipsis
        // instead of the normal title.
        if (mIsMore) {
          holder.name.setText(String.format("%s…", new Object[] { ScreenSize.getString(R.string.more) }));
        } else {
          holder.name.setText(R.string.categories);
        }
      }
      return;
    case 206: 
      if (holder.name != null) {
        if (mIsMore) {
          holder.name.setText(String.format("%s…", new Object[] { ScreenSize.getString(R.string.more) }));
        } else {
          holder.name.setText(mCategory.name);
        }
      }
      return;
    case 205: 
      if (holder.name != null) {
        holder.name.setText(mFolder.name);
      }
      return;
    }
    // The family name is the default title. Sort types 1, 2 and 3 replace it with the popular,
    // newest or featured label, and any other value keeps the family name; for example TYPE_FAMILY
    // with sortType 0 shows the family name, while sortType 2 shows the newest label.
    String title = ScreenSize.getStringByName("family_" + mFamilyId);
    switch (mSortType)
    {
    case 1: 
      title = ScreenSize.getString(R.string.sort_popular);
      break;
    case 2: 
      title = ScreenSize.getString(R.string.sort_newest);
      break;
    case 3: 
      title = ScreenSize.getString(R.string.sort_featured);
      break;
    }
    if (holder.name != null) {
      holder.name.setText(title);
    }
  }
  
  public Category getCategory()
  {
    return mCategory;
  }
  
  public String getFamilyId()
  {
    return mFamilyId;
  }
  
  public Folder getFolder()
  {
    return mFolder;
  }
  
  public int getSortType()
  {
    return mSortType;
  }
  
  public int getSpanSize()
  {
    // Every button reports the same span size of 3 to the grid.
    return 3;
  }
  
  public GallerySuggestion getSuggestion()
  {
    return mSuggestion;
  }
  
  public FamilyTopic getTopic()
  {
    return mTopic;
  }
  
  public int getType()
  {
    return mType;
  }
  
  public static class ViewHolder
  {
    public CardView card;
    public TextView name;
    public View tapView;
    
    public ViewHolder(View view)
    {
      tapView = view.findViewById(R.id.tap);
      card = ((CardView)view.findViewById(R.id.card));
      name = ((TextView)view.findViewById(R.id.name));
    }
  }
}
