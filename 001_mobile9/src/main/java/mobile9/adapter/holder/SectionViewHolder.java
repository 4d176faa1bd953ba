/*
 * Serves one row of a section list by building seven nested holders over the same item view,
 * covering headers, buttons, errors, file cards, overflow rows and promos. The adapter binds
 * through the one that matches the row's model.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.SectionPromo;

public class SectionViewHolder extends RecyclerView.ViewHolder {
  public ButtonItem.ViewHolder buttonHolder;
  public HeaderItem.ViewHolder headerHolder;
  public ErrorItem.ViewHolder errorHolder;
  public FileCardItem.ViewHolder fileCardHolder;
  public OverflowScrollItem.ViewHolder overflowScrollHolder;
  public OverflowMoreCard.ViewHolder overflowMoreCardHolder;
  public SectionPromo.ViewHolder sectionPromoHolder;

  /**
   * All seven are constructed for every row regardless of layout, so adding a row type to the
   * section list means a new field plus a line in this constructor.
   */
  public SectionViewHolder(View itemView) {
    super(itemView);

    buttonHolder = new ButtonItem.ViewHolder(itemView);
    headerHolder = new HeaderItem.ViewHolder(itemView);
    errorHolder = new ErrorItem.ViewHolder(itemView);
    fileCardHolder = new FileCardItem.ViewHolder(itemView);
    overflowScrollHolder = new OverflowScrollItem.ViewHolder(itemView);
    overflowMoreCardHolder = new OverflowMoreCard.ViewHolder(itemView);
    sectionPromoHolder = new SectionPromo.ViewHolder(itemView);
  }
}
