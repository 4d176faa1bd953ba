/*
 * Binds one row of the downloads list: a family id together with a count of items. The title is
 * looked up by resource name from the id, and the count is shown as plain text.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

public class DownloadFamily
{
  public static final int LAYOUT_ID = R.layout.cell_download_family;
  public int mCount;
  public String mFamilyId;
  
  public DownloadFamily(String familyId, int count)
  {
    mFamilyId = familyId;
    mCount = count;
  }
  
  public void bindViewHolder(ViewHolder holder, int position)
  {
    if (holder.tapView != null) {
      // The position is kept as the tag so a click handler can map the tap back to this family.
      holder.tapView.setTag(Integer.valueOf(position));
    }
    if (holder.title != null) {
      // The title comes from the string resource named "family_" plus the id.
      holder.title.setText(ScreenSize.getStringByName("family_" + mFamilyId));
    }
    if (holder.count != null) {
      holder.count.setText(String.valueOf(mCount));
    }
  }
  
  public String getFamilyId()
  {
    return mFamilyId;
  }
  
  public static class ViewHolder
  {
    public TextView count;
    public View tapView;
    public TextView title;
    
    public ViewHolder(View view)
    {
      // The tappable area is the view with id family, not a generic tap view.
      tapView = view.findViewById(R.id.family);
      title = ((TextView)view.findViewById(com.facebook.R.id.title));
      count = ((TextView)view.findViewById(R.id.count));
    }
  }
}
