/*
 * Binds one manga volume row: the adapter position goes into the tap view's tag, the icon shows
 * whether the volume is expanded, and the title shows the volume name. mIndex is kept apart from
 * that position and returned by getIndex.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.MangaVolume;

public class FileVolume {

    public static final int LAYOUT_ID = R.layout.cell_file_volume;

    public MangaVolume mVolume;
    public int mIndex;

    public FileVolume(MangaVolume data, int volumeIndex) {
        mVolume = data;
        mIndex = volumeIndex;
    }

    /**
     * The expanded state comes from the caller and is not stored here; an expanded volume shows a
     * downward arrow and a collapsed one a right chevron.
     */
    public void bindViewHolder(ViewHolder viewHolder, int position, boolean isExpanded) {
        // Store card position as the tap view's tag
        viewHolder.tapView.setTag(position);
        // Show icon
        viewHolder.icon.setImageResource(isExpanded
                ? R.drawable.ic_expand_more_black_24dp
                : R.drawable.ic_chevron_right_black_24dp);
        // Show name
        viewHolder.title.setText(mVolume.name);
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * All three views are used without null checks, so the layout must contain tap, icon and
     * title.
     */
    public static class ViewHolder {

        public View tapView;
        public ImageView icon;
        public TextView title;

        public ViewHolder(View parent) {
            tapView = parent.findViewById(R.id.tap);
            icon = (ImageView) parent.findViewById(R.id.icon);
            title = (TextView) parent.findViewById(R.id.title);
        }
    }
}
