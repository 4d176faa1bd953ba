package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.MenuCopyright;
import mobile9.adapter.model.MenuCover;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSettings;
import mobile9.adapter.model.MenuUpdate;
import mobile9.adapter.model.MenuUpgrade;

public class MenuViewHolder extends RecyclerView.ViewHolder {
  public MenuCover.ViewHolder menuCoverHolder;
  public MenuItem.ViewHolder menuItemHolder;
  public MenuSettings.ViewHolder menuSettingsHolder;
  public MenuCopyright.ViewHolder menuCopyrightHolder;
  public MenuUpdate.ViewHolder menuUpdateHolder;
  public MenuUpgrade.ViewHolder menuUpgradeHolder;

  /**
   * Each of the six is constructed for every row, so a new menu row type needs a field and a line
   * here.
   */
  public MenuViewHolder(View itemView) {
    super(itemView);

    menuCoverHolder = new MenuCover.ViewHolder(itemView);
    menuItemHolder = new MenuItem.ViewHolder(itemView);
    menuSettingsHolder = new MenuSettings.ViewHolder(itemView);
    menuCopyrightHolder = new MenuCopyright.ViewHolder(itemView);
    menuUpdateHolder = new MenuUpdate.ViewHolder(itemView);
    menuUpgradeHolder = new MenuUpgrade.ViewHolder(itemView);
  }
}
