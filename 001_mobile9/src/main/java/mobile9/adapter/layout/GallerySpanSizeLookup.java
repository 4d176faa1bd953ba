/*
 * Reports the span size of each GalleryAdapter row to a GridLayoutManager, reading the adapter's
 * item list directly.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class GallerySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public String spanType;
  public GalleryAdapter galleryAdapter;

  public GallerySpanSizeLookup(GalleryAdapter galleryAdapter, String spanType) {
    this.galleryAdapter = galleryAdapter;
    this.spanType = spanType;
  }

  @Override
  public int getSpanSize(int position) {
    Object item = null;
    int count = galleryAdapter.items.size();
    // An empty list or a position past the end leaves item null, so it falls through to 6 rather
    // than throwing.
    if (count > 0 && position < count) {
      item = galleryAdapter.items.get(position);
    }
    if (item != null) {
      if (item instanceof FileCardItem) {
        // A null spanType lets each card report its own gallery span; otherwise every card gets
        // the one size derived from spanType.
        if (spanType == null) {
          return ((FileCardItem) item).getGallerySpanSize();
        } else {
          return FileCardItem.getGallerySpanSize(spanType);
        }
      } else if (item instanceof ButtonItem || item instanceof BlankItem) {
        // Buttons and blank items share the two-per-row span.
        return FileCardItem.SPAN_2_PER_ROW;
      }
    }
    return 6;
  }
}
