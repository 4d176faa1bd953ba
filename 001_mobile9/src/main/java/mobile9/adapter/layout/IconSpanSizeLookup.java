/*
 * Sets span sizes for an IconAdapter grid: each IconItem takes 1 span and any other item takes 4.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.IconAdapter;
import mobile9.adapter.model.IconItem;

public class IconSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public IconAdapter iconAdapter;

  public IconSpanSizeLookup(IconAdapter iconAdapter) {
    this.iconAdapter = iconAdapter;
  }

  @Override
  public int getSpanSize(int position) {
    // position must be a valid index into items, since it is read without a bounds check.
    if (iconAdapter.items.get(position) instanceof IconItem) {
      return 1;
    } else {
      return 4;
    }
  }
}
