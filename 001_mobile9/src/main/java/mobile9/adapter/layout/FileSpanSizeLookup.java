/*
 * Tells a GridLayoutManager how many spans each FileAdapter row takes: file cards report their own
 * section span size, and anything else, including a null item, takes 6.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.FileAdapter;
import mobile9.adapter.model.FileCardItem;

public class FileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public FileAdapter fileAdapter;

  public FileSpanSizeLookup(FileAdapter fileAdapter) {
    this.fileAdapter = fileAdapter;
  }

  @Override
  public int getSpanSize(int position) {
    Object item = fileAdapter.getItem(position);
    if (item != null) {
      if (item instanceof FileCardItem) {
        return ((FileCardItem) item).getSectionSpanSize();
      }
    }

    return 6;
  }
}
