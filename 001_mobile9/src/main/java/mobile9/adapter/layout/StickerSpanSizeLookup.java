/*
 * Sets span sizes for a StickerAdapter grid: each StickerItem takes 1 span and any other item
 * takes 3.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.StickerAdapter;
import mobile9.adapter.model.StickerItem;

public class StickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public StickerAdapter stickerAdapter;

  public StickerSpanSizeLookup(StickerAdapter stickerAdapter) {
    this.stickerAdapter = stickerAdapter;
  }

  @Override
  public int getSpanSize(int position) {
    // position must index items directly, as there is no bounds check here.
    if (stickerAdapter.items.get(position) instanceof StickerItem) {
      return 1;
    } else {
      return 3;
    }
  }
}
