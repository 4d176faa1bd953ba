/*
 * Wraps one RecyclerView row and builds a SendItem.ViewHolder over its item view for adapters to
 * bind through.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.SendItem;

public class SendViewHolder extends RecyclerView.ViewHolder {
  public SendItem.ViewHolder sendHolder;

  public SendViewHolder(View itemView) {
    super(itemView);

    sendHolder = new SendItem.ViewHolder(itemView);
  }
}
