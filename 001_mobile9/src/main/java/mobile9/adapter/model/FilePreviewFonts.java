/*
 * A preview cell for font files that loads the file's first preview image into the preview image
 * view with Picasso. The holder also exposes a preview container that binding leaves untouched.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreviewFonts {

    public static final int LAYOUT_ID = R.layout.cell_file_preview_fonts;

    public GalleryFile mFile;
    public FilePreviewFonts(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(ViewHolder holder) {
        // Both a null and an empty previews array are skipped before index 0 is read.
        if (holder.previewImg != null && mFile != null && mFile.previews != null
                && mFile.previews.length > 0) {
            // load image from url
            App.getPicasso().load(mFile.previews[0]).into(holder.previewImg, null);
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        /**
         * Either field is null when its id is absent from the layout, and bind checks previewImg
         * before using it.
         */
        public ImageView previewImg;
        public View preview;

        public ViewHolder(View view) {
            previewImg = (ImageView) view.findViewById(R.id.preview_img);
            preview = view.findViewById(R.id.preview);
        }
    }
}
