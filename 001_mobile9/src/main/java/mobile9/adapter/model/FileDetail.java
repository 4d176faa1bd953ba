/*
 * Fills the detail section for a GalleryFile. bindViewHolder first enables the download button,
 * and for the status family the share button, from mHasLoaded. It then shows the description and
 * an info block of author, timestamp and folder, each only when it is non-empty, with author and
 * folder always omitted for manga. The info heading appears only if at least one info row was
 * shown. Bind only ever turns these views visible and never hides them.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;

public class FileDetail {

    public static final int LAYOUT_ID = R.layout.cell_file_detail;
    public GalleryFile mFile;
    /**
     * When false, download is disabled, and for status files share is disabled too.
     */
    public boolean mHasLoaded;

    /**
     * The one-argument form treats the file as already loaded.
     */
    public FileDetail(GalleryFile file) {
        this(file, true);
    }

    public FileDetail(GalleryFile file, boolean hasLoaded) {
        mFile = file;
        mHasLoaded = hasLoaded;
    }

    public void bindViewHolder(ViewHolder holder) {
        String familyId = mFile.getFamilyId();

        // Share is toggled only for the status family. Other families leave it in its layout
        // state.
        if (familyId.equals("status")) {
            holder.shareBtn.setEnabled(mHasLoaded);
        }

        holder.downloadBtn.setEnabled(mHasLoaded);

        // description
        String description = mFile.getDescription();
        // The description string is read without a null check, so it must be non-null. An empty
        // string keeps the description views hidden.
        if (!description.isEmpty()) {
            holder.descriptionTitle.setVisibility(View.VISIBLE);
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }

        // info
        boolean infoShown = false;

        String author = mFile.getAuthor();
        // Author and folder are skipped for manga, but the timestamp is shown for every family.
        if (!familyId.equals("manga") && !author.isEmpty()) {
            holder.author.setText(author);
            holder.authorView.setVisibility(View.VISIBLE);

            infoShown = true;
        }

        String timestamp = mFile.getTimestamp();
        if (!timestamp.isEmpty()) {
            holder.timestamp.setText(mFile.getTimestamp());
            holder.timestampView.setVisibility(View.VISIBLE);

            infoShown = true;
        }

        // The folder is read as a field and checked for null, unlike the values returned by the
        // getters above.
        if (!familyId.equals("manga") && mFile.folder != null && !mFile.folder.isEmpty()) {
            holder.folder.setText(mFile.folder);
            holder.folderView.setVisibility(View.VISIBLE);

            infoShown = true;
        }

        // For example, a manga with only a timestamp still gets the info heading, while a file
        // with none of the three does not.
        if (infoShown) {
            holder.infoTitle.setVisibility(View.VISIBLE);
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public ImageButton shareBtn;

        public View tooltip;
        public TextView tooltipContent;

        public View downloadView;
        public TextView downloadLabel;
        public ProgressBar downloadProgressBar;
        public ImageButton cancelBtn;
        public Button downloadBtn;

        public TextView descriptionTitle;               // description
        public TextView description;

        public TextView infoTitle;                      // info
        public View authorView, timestampView, folderView;
        public TextView author, timestamp, folder;

        /**
         * The tooltip, download label, progress bar and cancel views are looked up here, but
         * bindViewHolder never touches them.
         */
        public ViewHolder(View view) {
            shareBtn = (ImageButton) view.findViewById(R.id.share);

            tooltip = view.findViewById(R.id.tooltip);
            tooltipContent = (TextView) view.findViewById(R.id.tooltip_content);

            downloadView = view.findViewById(R.id.download_wrap);
            downloadLabel = (TextView) view.findViewById(R.id.download_label);
            downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            cancelBtn = (ImageButton) view.findViewById(R.id.cancel);
            downloadBtn = (Button) view.findViewById(R.id.download);

            descriptionTitle = (TextView) view.findViewById(R.id.description_title);
            description = (TextView) view.findViewById(R.id.description);

            infoTitle = (TextView) view.findViewById(R.id.info_title);

            authorView = view.findViewById(R.id.author_wrap);
            author = (TextView) view.findViewById(R.id.author);

            timestampView = view.findViewById(R.id.timestamp_wrap);
            timestamp = (TextView) view.findViewById(R.id.timestamp);

            folderView = view.findViewById(R.id.folder_wrap);
            folder = (TextView) view.findViewById(R.id.folder);

            // Both bar drawables get the same tint, so the determinate and indeterminate modes
            // match in color.
            if (downloadProgressBar != null) {
                downloadProgressBar.getProgressDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                downloadProgressBar.getIndeterminateDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
