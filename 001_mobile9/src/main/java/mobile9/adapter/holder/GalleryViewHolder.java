/*
 * Serves one gallery row by building nested holders for the see-newest row, error row, file card
 * and button, all over the same item view.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;

public class GalleryViewHolder extends RecyclerView.ViewHolder {
  public GallerySeeNewest.ViewHolder gallerySeeNewestHolder;
  public ErrorItem.ViewHolder errorHolder;
  public FileCardItem.ViewHolder fileCardHolder;
  public ButtonItem.ViewHolder buttonHolder;

  /**
   * All four are built on every row, whatever layout it uses, and the adapter picks which one to
   * bind.
   */
  public GalleryViewHolder(View itemView) {
    super(itemView);

    gallerySeeNewestHolder = new GallerySeeNewest.ViewHolder(itemView);
    errorHolder = new ErrorItem.ViewHolder(itemView);
    fileCardHolder = new FileCardItem.ViewHolder(itemView);
    buttonHolder = new ButtonItem.ViewHolder(itemView);
  }
}
