/*
 * Reports span sizes for SectionAdapter rows fetched through the adapter's getItem: file cards use
 * their section span size, buttons their own span size, and null or other items take 6.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.SectionAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class SectionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public SectionAdapter sectionAdapter;

  public SectionSpanSizeLookup(SectionAdapter sectionAdapter) {
    this.sectionAdapter = sectionAdapter;
  }

  @Override
  public int getSpanSize(int position) {
    Object item = sectionAdapter.getItem(position);
    if (item != null) {
      if (item instanceof FileCardItem) {
        return ((FileCardItem) item).getSectionSpanSize();
      } else if (item instanceof ButtonItem) {
        return ((ButtonItem) item).getSpanSize();
      }
    }
    return 6;
  }
}
