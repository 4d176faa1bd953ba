/*
 * Binds one installed-app row: a shared cache object supplies the icon file path, app name and
 * package name. The row is highlighted when it is selected.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import java.io.File;

import mobile9.core.App;

public class AppItem
{
  public static final int LAYOUT_ID = R.layout.cell_app;
  public AppItemCache mCache;
  
  public AppItem(AppItemCache cache)
  {
    mCache = cache;
  }
  
  public void bindViewHolder(ViewHolder holder, int position, boolean selected)
  {
    if (holder.tapView != null)
    {
      // The position is stored as the tap view's tag so that a click handler can find which item
      // was tapped.
      holder.tapView.setTag(Integer.valueOf(position));
      int background;
      // Selected rows get the primary overlay colour, and the others get the normal cell
      // background.
      if (selected) {
        background = R.color.colorPrimaryOverlay;
      } else {
        background = R.drawable.cell_background;
      }
      holder.tapView.setBackgroundResource(background);
    }
    if (holder.icon != null) {
      // The icon is a path to a local file, loaded asynchronously by Picasso with no callback.
      App.getPicasso().load(new File(mCache.appIcon)).into(holder.icon, null);
    }
    if (holder.name != null) {
      holder.name.setText(mCache.appName);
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
    
    public ViewHolder(View view)
    {
      tapView = view.findViewById(R.id.tap);
      icon = ((ImageView)view.findViewById(com.facebook.R.id.icon));
      name = ((TextView)view.findViewById(R.id.name));
    }
  }
}
