/*
 * A list row for a manga chapter. Binding writes the chapter name into the title and tags the tap
 * view with the adapter position, and getChapter returns the wrapped chapter.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.MangaChapter;

public class FileChapter {

    public static final int LAYOUT_ID = R.layout.cell_file_chapter;

    public MangaChapter mChapter;
    public FileChapter(MangaChapter chapter) {
        mChapter = chapter;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            // The position tag identifies this row when the tap view's tag is read back.
            holder.tapView.setTag(position);
        }

        if (holder.title != null) {
            holder.title.setText(mChapter.name);
        }
    }

    public MangaChapter getChapter() { return mChapter; }

    // ================================
    // ViewHolder
    // ================================

    public static class ViewHolder {

        public View tapView;
        public TextView title;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
