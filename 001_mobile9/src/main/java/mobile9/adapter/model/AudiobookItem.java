/*
 * Binds one audiobook part row from a file path, a duration and a part index. The label shows
 * "part N" from the index, and the duration text comes from ScreenSize.formatDuration. The view
 * holder tints its progress bar when it finds views in the cell layout.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

public class AudiobookItem
{
  public static final int LAYOUT_ID = R.layout.cell_audiobook;
  public int mDuration;
  public int mIndex;
  public String mPath;
  
  public AudiobookItem(String path, int duration, int index)
  {
    mPath = path;
    mDuration = duration;
    mIndex = index;
  }
  
  public void bindViewHolder(ViewHolder holder)
  {
    if (holder.name != null) {
      // The part_num string is a format pattern filled with mIndex; for index 3 it yields that
      // string's wording for part 3.
      holder.name.setText(String.format(ScreenSize.getString(R.string.part_num), new Object[] { Integer.valueOf(mIndex) }));
    }
    if (holder.duration != null) {
      // The raw duration int is passed unchanged to the shared formatter.
      holder.duration.setText(ScreenSize.formatDuration(mDuration));
    }
  }
  
  public String getPath()
  {
    return mPath;
  }
  
  public static class ViewHolder
  {
    public TextView duration;
    public ImageView media;
    public TextView name;
    public ProgressBar progressBar;
    
    public ViewHolder(View view)
    {
      media = ((ImageView)view.findViewById(R.id.media));
      name = ((TextView)view.findViewById(R.id.name));
      progressBar = ((ProgressBar)view.findViewById(com.torvito.sdk.R.id.progress));
      duration = ((TextView)view.findViewById(R.id.duration));
      // Both the determinate and the indeterminate drawables are tinted, so the bar keeps the
      // light primary colour in either mode.
      if (progressBar != null) {
        progressBar.getProgressDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
      }
    }
  }
}
