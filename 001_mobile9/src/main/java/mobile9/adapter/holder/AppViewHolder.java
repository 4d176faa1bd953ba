/*
 * Wraps one RecyclerView row and builds an AppItem.ViewHolder over its item view, exposed through
 * a public field for binding.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.AppItem;

public class AppViewHolder extends RecyclerView.ViewHolder {
  public AppItem.ViewHolder appHolder;

  public AppViewHolder(View itemView) {
    super(itemView);

    appHolder = new AppItem.ViewHolder(itemView);
  }
}
