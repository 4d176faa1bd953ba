package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

/**
 * List cell showing a download family and how many items it holds.
 */
public class DownloadFamily
{
  public static final int LAYOUT_ID = R.layout.cell_download_family;
  public int mCount;
  public String mFamilyId;
  
  public DownloadFamily(String paramString, int paramInt)
  {
    mFamilyId = paramString;
    mCount = paramInt;
  }
  
  public void bindViewHolder(ViewHolder paramViewHolder, int paramInt)
  {
    if (paramViewHolder.tapView != null) {
      paramViewHolder.tapView.setTag(Integer.valueOf(paramInt));
    }
    if (paramViewHolder.title != null) {
      // Title comes from the string resource named "family_" plus the id, so every family id needs
      // a matching resource.
      paramViewHolder.title.setText(ScreenSize.getStringByName("family_" + mFamilyId));
    }
    if (paramViewHolder.count != null) {
      paramViewHolder.count.setText(String.valueOf(mCount));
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
    
    public ViewHolder(View paramView)
    {
      // The whole family view is the tap target; its tag holds the adapter position for click
      // lookup.
      tapView = paramView.findViewById(R.id.family);
      title = ((TextView)paramView.findViewById(com.facebook.R.id.title));
      count = ((TextView)paramView.findViewById(R.id.count));
    }
  }
}
