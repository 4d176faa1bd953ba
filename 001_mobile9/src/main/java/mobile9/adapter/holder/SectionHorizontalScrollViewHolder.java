/*
 * Serves one row of a horizontally scrolling section, building file card, overflow-more card and
 * button holders over the same item view so the adapter can bind whichever matches the row.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;

public class SectionHorizontalScrollViewHolder extends RecyclerView.ViewHolder {
  public FileCardItem.ViewHolder fileCardHolder;
  public OverflowMoreCard.ViewHolder overflowMoreCardHolder;
  public ButtonItem.ViewHolder buttonHolder;

  public SectionHorizontalScrollViewHolder(View itemView) {
    super(itemView);

    fileCardHolder = new FileCardItem.ViewHolder(itemView);
    overflowMoreCardHolder = new OverflowMoreCard.ViewHolder(itemView);
    buttonHolder = new ButtonItem.ViewHolder(itemView);
  }
}
