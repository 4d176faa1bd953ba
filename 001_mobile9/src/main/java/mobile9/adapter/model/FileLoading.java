/*
 * A placeholder cell for a file's preview area that shows either a spinner or an error message.
 * bindViewHolder sizes the container by family, giving ringtones, notifications, fonts and music
 * the fonts preview height and every other family the regular preview height. It then shows the
 * spinner, or the error label once setError has stored a message. The holder exposes a retry
 * button with no listener attached here.
 */
package mobile9.adapter.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;

public class FileLoading {

    public static final int LAYOUT_ID = R.layout.cell_file_loading;

    /**
     * Null means the spinner is shown. Any non-null string, even an empty one, switches the cell
     * to the error view.
     */
    public String mError;

    public GalleryFile mFile;
    public FileLoading(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(FileLoading.ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.container.getLayoutParams();
        String familyId = mFile.getFamilyId();
        boolean bigHeight = false;

        // A switch on a String throws on null, so the family id must be set.
        switch (familyId) {
            case "ringtones":
            case "notifications":
            case "fonts":
            case "music":
                // No break is needed because this is the last statement. Families that match no
                // case leave bigHeight false.
                bigHeight = true;
        }

        if (bigHeight) {
            params.height = ScreenSize.getDimensionPixels(R.dimen.file_preview_fonts_height);
        } else {
            params.height = ScreenSize.getDimensionPixels(R.dimen.file_preview_height);
        }

        // INVISIBLE rather than GONE keeps the hidden view's space, so switching between the two
        // views does not change the cell's layout.
        if (mError == null) {
            // no error
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.INVISIBLE);
        } else {
            // has error
            holder.loadingIndicator.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.VISIBLE);

            holder.errorLabel.setText(mError);
        }
    }

    /**
     * Takes effect on the next bind. Passing null returns the cell to the spinner.
     */
    public void setError(String error) {
        mError = error;
    }

    // ================================
    // ViewHolder
    // ================================

    public static class ViewHolder {

        public View container;
        public ProgressBar loadingIndicator;

        // error
        public View errorView;
        public TextView errorLabel;
        public Button retryBtn;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.container);
            loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

            // error
            errorView = view.findViewById(R.id.error);
            errorLabel = (TextView) view.findViewById(R.id.error_label);
            retryBtn = (Button) view.findViewById(R.id.retry);
        }
    }
}
