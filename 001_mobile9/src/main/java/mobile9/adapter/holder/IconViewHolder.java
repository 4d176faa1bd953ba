/*
 * Wraps one RecyclerView row and builds an IconItem.ViewHolder over its item view for adapters to
 * bind through.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.IconItem;

public class IconViewHolder extends RecyclerView.ViewHolder {
  public IconItem.ViewHolder iconHolder;

  public IconViewHolder(View itemView) {
    super(itemView);

    iconHolder = new IconItem.ViewHolder(itemView);
  }
}
