package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import java.io.File;

import mobile9.core.App;

/**
 * List cell for an installed app, backed by a cached icon path, name and package.
 */
public class AppItem
{
  public static final int LAYOUT_ID = R.layout.cell_app;
  public AppItemCache mCache;
  
  public AppItem(AppItemCache paramAppItemCache)
  {
    mCache = paramAppItemCache;
  }
  
  /**
   * Position is stored as the tap view's tag so a shared click handler can find the item; the flag
   * selects the highlight background.
   */
  public void bindViewHolder(ViewHolder paramViewHolder, int paramInt, boolean paramBoolean)
  {
    if (paramViewHolder.tapView != null)
    {
      paramViewHolder.tapView.setTag(Integer.valueOf(paramInt));
      if (paramBoolean) {
        paramInt = R.color.colorPrimaryOverlay;
      } else {
        paramInt = R.drawable.cell_background;
      }
      paramViewHolder.tapView.setBackgroundResource(paramInt);
    }
    if (paramViewHolder.icon != null) {
      // The cached icon is a local file path; a null path would fail in the File constructor.
      App.getPicasso().load(new File(mCache.appIcon)).into(paramViewHolder.icon, null);
    }
    if (paramViewHolder.name != null) {
      paramViewHolder.name.setText(mCache.appName);
    }
  }
  
  public String getAppIcon()
  {
    return mCache.appIcon;
  }
  
  public String getAppName()
  {
    return mCache.appName;
  }
  
  public String getPackageName()
  {
    return mCache.packageName;
  }
  
  public static class ViewHolder
  {
    public View tapView;
    public ImageView icon;
    public TextView name;
    
    public ViewHolder(View paramView)
    {
      tapView = paramView.findViewById(R.id.tap);
      icon = ((ImageView)paramView.findViewById(com.facebook.R.id.icon));
      name = ((TextView)paramView.findViewById(R.id.name));
    }
  }
}
