/*
 * Renders the preview cell for a GalleryFile. bindViewHolder loads the preview image with Picasso
 * when a URL is present, then picks one overlay by family and category. Videos show a media
 * button, audiobooks swap the logo for an audio icon, and GIFs show the preview if the GIF view is
 * already animating and a GIF button otherwise. Every other file shows the plain preview. Apart
 * from hiding the logo for audiobooks, bind only makes views visible, so their starting state
 * comes from the layout.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreview {

    public static final int LAYOUT_ID = R.layout.cell_file_preview;

    public GalleryFile mFile;
    public FilePreview(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(ViewHolder holder) {
        String url = mFile.getPreviewImg();

        // previewImg is made visible even when the URL is null or empty, in which case no load
        // starts.
        if (holder.previewImg != null) {
            if (url != null && !url.isEmpty()) {
                // load image from url
                App.getPicasso().load(url).into(holder.previewImg, null);
            }

            holder.previewImg.setVisibility(View.VISIBLE);
        }

        String familyId = mFile.getFamilyId();
        String familyCategoryId = mFile.getFamilyCategoryId();

        // The checks run in order, so a file with the video category takes the video branch before
        // the audiobook and GIF checks. Both ids are read without null checks.
        if (familyId.equals("videos") || familyCategoryId.equals("video")) {
            holder.videoMediaBtn.setVisibility(View.VISIBLE);
        } else if (familyId.equals("audiobooks")) {
            holder.logo.setVisibility(View.GONE);
            holder.audio.setVisibility(View.VISIBLE);
        } else if (familyCategoryId.equals("gif")) {
            // A GIF that is already playing keeps its preview visible rather than getting the GIF
            // button again.
            if (holder.gif.isAnimating()) {
                // show preview
                holder.preview.setVisibility(View.VISIBLE);
            } else {
                // show gif button
                holder.gifBtn.setVisibility(View.VISIBLE);
            }
        } else {
            holder.preview.setVisibility(View.VISIBLE);
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public ImageView logo;
        public ImageView previewImg;
        public ImageView audio;
        public ImageView videoMediaBtn;
        public GifImageView gif;
        public View gifBtn;
        public ProgressBar loadingIndicator;
        public TextView videoDuration;
        public View preview;

        public ViewHolder(View view) {
            logo = (ImageView) view.findViewById(R.id.logo);
            previewImg = (ImageView) view.findViewById(R.id.preview_img);
            audio = (ImageView) view.findViewById(R.id.audio);
            videoMediaBtn = (ImageView) view.findViewById(R.id.video_media);
            gif = (GifImageView) view.findViewById(R.id.gif);
            gifBtn = view.findViewById(R.id.gif_btn);
            loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
            videoDuration = (TextView) view.findViewById(R.id.video_duration);
            preview = view.findViewById(R.id.preview);
        }
    }
}
