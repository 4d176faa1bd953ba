/*
 * Wraps one RecyclerView row and builds a StickerItem.ViewHolder over its item view for adapters
 * to bind through it.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.StickerItem;

public class StickerViewHolder extends RecyclerView.ViewHolder {
  public StickerItem.ViewHolder stickerHolder;

  public StickerViewHolder(View itemView) {
    super(itemView);

    stickerHolder = new StickerItem.ViewHolder(itemView);
  }
}
