/*
 * Serves one row of a topic list by building six nested holders over the same item view, covering
 * headers, file cards, buttons, blank rows and overflow rows; the adapter binds through whichever
 * matches the row's model.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.TopicBlank;

public class TopicViewHolder extends RecyclerView.ViewHolder {
  public HeaderItem.ViewHolder headerHolder;
  public FileCardItem.ViewHolder fileCardHolder;
  public ButtonItem.ViewHolder buttonHolder;
  public TopicBlank.ViewHolder topicBlankHolder;
  public OverflowScrollItem.ViewHolder overflowScrollHolder;
  public OverflowMoreCard.ViewHolder overflowMoreCardHolder;

  /**
   * All six are built on every row, whatever layout was inflated.
   */
  public TopicViewHolder(View itemView) {
    super(itemView);

    headerHolder = new HeaderItem.ViewHolder(itemView);
    fileCardHolder = new FileCardItem.ViewHolder(itemView);
    buttonHolder = new ButtonItem.ViewHolder(itemView);
    topicBlankHolder = new TopicBlank.ViewHolder(itemView);
    overflowScrollHolder = new OverflowScrollItem.ViewHolder(itemView);
    overflowMoreCardHolder = new OverflowMoreCard.ViewHolder(itemView);
  }
}
