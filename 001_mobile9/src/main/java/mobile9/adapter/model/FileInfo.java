/*
 * Fills a file detail cell from a GalleryFile. Apps and games get an icon area and a price, manga
 * gets its title joined with the latest chapter, and other families show name, size and the
 * upper-cased extension. Unlike card binding, the view fields are used without null checks, so the
 * layout must supply every child the chosen branch touches.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;
import mobile9.core.App;

public class FileInfo {

    public static final int LAYOUT_ID = R.layout.cell_file_info;

    public GalleryFile mFile;

    public FileInfo(GalleryFile data) {
        mFile = data;
    }

    public void bindViewHolder(ViewHolder viewHolder) {
        final String familyId = mFile.getFamilyId();
        // Family ids are compared exactly, and a null family id throws NullPointerException here.
        if (familyId.equals("apps")
                || familyId.equals("games")) {
            final boolean hasIcon = mFile.thumb != null && !mFile.thumb.isEmpty();
            if (hasIcon) {
                App.getPicasso()
                        .load(mFile.thumb)
                        .into(viewHolder.appIcon, null);
                viewHolder.appIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space while the no-icon text is shown in its place.
                viewHolder.appIcon.setVisibility(View.INVISIBLE);
            }
            viewHolder.noIcon.setVisibility(hasIcon ? View.GONE : View.VISIBLE);
            viewHolder.iconView.setVisibility(View.VISIBLE);

            // A price of exactly "free" becomes the localized free label in upper case; other
            // prices are shown as given.
            if (mFile.price != null) {
                viewHolder.price.setText(mFile.price.equals("free")
                        ? ScreenSize.getString(R.string.free).toUpperCase()
                        : mFile.price);
            }
            viewHolder.price.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }

        if (familyId.equals("manga")) {
            if (mFile.latest_chapter != null
                    && mFile.latest_chapter.name != null) {
                // Joins name and chapter with a dash, so "Title" and "Ch 5" give "Title - Ch 5"; a
                // missing chapter or chapter name falls back to the name alone.
                viewHolder.name.setText(String.format("%s - %s", mFile.name, mFile.latest_chapter.name));
            } else {
                viewHolder.name.setText(mFile.name);
            }

        } else {
            viewHolder.name.setText(mFile.name);
            viewHolder.size.setText(mFile.size);
            viewHolder.size.setVisibility(View.VISIBLE);

            if (mFile.ext != null) {
                viewHolder.ext.setText(mFile.ext.toUpperCase());
            }
            viewHolder.ext.setVisibility(View.VISIBLE);
        }
    }

    public static class ViewHolder {

        public TextView noIcon;
        public ImageView appIcon;
        public View iconView;

        public TextView name;
        public TextView size;
        public TextView ext;
        public TextView price;

        public ViewHolder(View parent) {
            appIcon = (ImageView) parent.findViewById(R.id.app_icon);
            noIcon = (TextView) parent.findViewById(R.id.no_icon);
            iconView = parent.findViewById(R.id.icon_wrap);

            name = (TextView) parent.findViewById(R.id.name);
            size = (TextView) parent.findViewById(R.id.size);
            price = (TextView) parent.findViewById(R.id.price);
            ext = (TextView) parent.findViewById(R.id.ext);
        }
    }
}
