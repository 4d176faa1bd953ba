/*
 * Wraps one RecyclerView row and builds a FilterItem.ViewHolder over its item view for adapters to
 * bind through.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.FilterItem;

public class FilterViewHolder extends RecyclerView.ViewHolder {
  public FilterItem.ViewHolder filterHolder;

  public FilterViewHolder(View itemView) {
    super(itemView);

    filterHolder = new FilterItem.ViewHolder(itemView);
  }
}
