/*
 * Binds one ringtone gallery file to a list cell. The holder looks up the play button, progress
 * bar and duration label once and tints the bar. bindViewHolder then writes the file's duration
 * into the label.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;

public class FileRingtones {
    public static final int LAYOUT_ID = R.layout.cell_file_ringtones;
    public GalleryFile mFile;

    public FileRingtones(GalleryFile file) {
        mFile = file;
    }

    /**
     * A null duration label skips the bind entirely. When the file's duration is empty and the
     * label's tag holds a non-empty string, the tag text is shown instead. Otherwise the file's
     * duration is written, even when it is empty.
     */
    public void bindViewHolder(ViewHolder holder) {
        if (holder.duration != null) {
            String duration = mFile.getDuration();
            if (duration.isEmpty()) {
                // Fall back to the duration stored on the view's tag
                String duration_init = (String) holder.duration.getTag();
                if (duration_init != null && !duration_init.isEmpty()) {
                    duration = duration_init;
                }
            }
            holder.duration.setText(duration);
        }
    }

    public static class ViewHolder {
        public ImageView mediaBtn;
        public ProgressBar progressBar;
        public TextView duration;

        public ViewHolder(View view) {
            mediaBtn = view.findViewById(R.id.ringtones_media);
            progressBar = view.findViewById(R.id.ringtones_progress);
            duration = view.findViewById(R.id.ringtones_duration);
            // The determinate and indeterminate drawables both get the same SRC_IN tint, so the
            // bar shows one color in either mode. A layout without the bar skips the tint.
            if (progressBar != null) {
                progressBar.getProgressDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                progressBar.getIndeterminateDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
            }
        }
    }

}
