/*
 * Builds both a DownloadItem and a DownloadFamily nested holder over the same item view, so an
 * adapter can bind the row through either one.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.DownloadItem;

public class DownloadViewHolder extends RecyclerView.ViewHolder {
  public DownloadItem.ViewHolder downloadItemHolder;
  public DownloadFamily.ViewHolder downloadFamilyHolder;

  public DownloadViewHolder(View itemView) {
    super(itemView);

    downloadItemHolder = new DownloadItem.ViewHolder(itemView);
    downloadFamilyHolder = new DownloadFamily.ViewHolder(itemView);
  }
}
