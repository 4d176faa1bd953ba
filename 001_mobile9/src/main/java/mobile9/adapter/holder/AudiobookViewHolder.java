/*
 * Wraps one RecyclerView row so adapters can bind it through an AudiobookItem.ViewHolder built
 * over the same item view.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.AudiobookItem;

public class AudiobookViewHolder extends RecyclerView.ViewHolder {
  public AudiobookItem.ViewHolder audiobookHolder;

  public AudiobookViewHolder(View itemView) {
    super(itemView);

    audiobookHolder = new AudiobookItem.ViewHolder(itemView);
  }
}
