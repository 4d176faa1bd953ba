/*
 * Reports span sizes for TopicAdapter rows read straight from its item list: file cards use their
 * section span size, buttons SPAN_2_PER_ROW, and any other item 6.
 */
package mobile9.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import mobile9.adapter.TopicAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class TopicSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
  public TopicAdapter topicAdapter;

  public TopicSpanSizeLookup(TopicAdapter topicAdapter) {
    this.topicAdapter = topicAdapter;
  }

  @Override
  public int getSpanSize(int position) {
    // A null item fails both instanceof checks and so takes 6.
    Object item = topicAdapter.items.get(position);
    if (item instanceof FileCardItem) {
      return ((FileCardItem) item).getSectionSpanSize();
    } else if (item instanceof ButtonItem) {
      return FileCardItem.SPAN_2_PER_ROW;
    }
    return 6;
  }
}
