/*
 * Represents a row for a downloaded or downloading GalleryFile, and mStatus chooses how the row
 * looks. Status 1 shows the progress bar and a downloading message, -1 shows the failed message,
 * and 3 lets ringtone rows tap their media button. The selection state lives in the bound checkbox
 * while one is attached and in mSelected otherwise, and bindViewHolder moves it between the two
 * when a holder changes owner. Values given to setInitialProgress and setInitialMax are applied
 * once on the next bind in status 1 and then reset.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;
import mobile9.core.App;

public class DownloadItem {

    public static final int LAYOUT_ID = R.layout.cell_download_item;

    public GalleryFile mFile;
    public int mStatus;             // 1 downloading, 3 complete, -1 failed

    /**
     * The checkbox currently showing this item, or null. While it is set, isSelected reads from it
     * rather than from mSelected.
     */
    public CheckBox mCheckBox;
    /**
     * Holds the selection while no checkbox is attached to this item.
     */
    private boolean mSelected;
    /**
     * -1 means no pending value. Both fields are consumed and reset by the next bind while the
     * status is 1.
     */
    public int mInitialProgress = -1;
    public int mInitialMax = -1;

    public DownloadItem(GalleryFile file, int status) {
        mFile = file;
        mStatus = status;
    }

    public void bindViewHolder(ViewHolder holder, int position, boolean isSelectionMode) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }
        if (holder.checkbox != null) {
            holder.checkbox.setTag(position);
        }

        // A recycled holder's checkbox leaves the item it showed before, which keeps its state,
        // and then shows this item's state. The tag is set first, since setChecked reports the
        // change for the row that the tag names.
        if (holder.owner != this) {
            // Only a previous owner that still points at this checkbox saves its state and lets
            // go. An owner that has already moved to another checkbox is left alone.
            if (holder.owner != null && holder.owner.mCheckBox == holder.checkbox) {
                holder.owner.mSelected = holder.owner.isSelected();
                holder.owner.mCheckBox = null;
            }
            // This reads before mCheckBox is reassigned, so it takes the state from this item's
            // old checkbox if it still has one, and otherwise from mSelected.
            mSelected = isSelected();
            holder.owner = this;
            if (holder.checkbox != null) {
                holder.checkbox.setChecked(mSelected);
            }
        }
        // This is assigned even when the owner is unchanged, so later setSelected calls reach the
        // checkbox now on screen.
        mCheckBox = holder.checkbox;

        if (holder.title != null) {
            holder.title.setText(mFile.name);
        }

        if (holder.checkbox != null) {
            // Rows still downloading never show a checkbox. A hidden checkbox is unchecked, and
            // because mCheckBox now points at it, this item also becomes unselected.
            if (isSelectionMode && getStatus() != 1) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setEnabled(true);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.checkbox.setChecked(false);
            }
        }

        // Ringtone rows show a media button, a duration and the message area instead of a
        // thumbnail.
        if (mFile.isRingtones()) {
            holder.thumb.setVisibility(View.INVISIBLE);
            holder.media.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);

            holder.duration.setText(mFile.getDuration());
            holder.duration.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.media.getLayoutParams();
            // In selection mode the media button's left margin moves from 20dp to 58dp, which
            // shifts it right while the checkbox is visible.
            params.setMargins(ScreenSize.dpToPx(isSelectionMode ? 58 : 20),
                    params.topMargin, params.rightMargin, params.bottomMargin);

            // The media button is clickable only for completed downloads and only outside
            // selection mode.
            holder.media.setClickable(!isSelectionMode && getStatus() == 3);
        } else {
            // no media button
            holder.media.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);

            // file thumbnail
            holder.thumb.setVisibility(View.VISIBLE);
            // The file's thumb URL is used first and its first preview is the fallback. With
            // neither, the image view is left untouched.
            if (mFile.thumb != null && !mFile.thumb.isEmpty()) {
                App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
            } else if (mFile.previews != null && mFile.previews.length > 0) {
                App.getPicasso().load(mFile.previews[0]).into(holder.thumb, null);
            }

            holder.duration.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.GONE);
        }

        // no message
        holder.message.setVisibility(View.GONE);

        // Status 1 shows the progress bar again after it was hidden above. Status 3 keeps the bar
        // and the message as they were set above.
        if (getStatus() == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);

            holder.message.setText(R.string.downloading);
            holder.message.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);

            // apply initial value
            if (mInitialMax > -1) {
                // A max of 0 stands for an unknown size. It is shown as an indeterminate bar with
                // no percentage text.
                if (mInitialMax == 0) {
                    // indeterminate
                    holder.progressBar.setIndeterminate(true);
                } else {
                    // determinate
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(mInitialProgress);
                    holder.progressBar.setMax(mInitialMax);

                    // calculate percentage:
                    //     round ([progress / max] * 100)
                    int percentage = (int) Math.round((double) (mInitialProgress / (float) mInitialMax) * 100.0);
                    // For example, a progress of 512 with a max of 2048 gives 25.0, which is shown
                    // as "25%".
                    holder.message.setText(String.format("%d%%", percentage));
                }

                // clear initial value
                mInitialProgress = -1;
                mInitialMax = -1;
            }
        } else if (getStatus() == -1) {
            // A failed download shows an empty bar, with both max and progress set to 0.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(0);
            holder.progressBar.setProgress(0);

            holder.message.setText(R.string.download_failed);
            holder.message.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);
        }
    }

    public String getId() { return mFile.getFileId(); }
    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }

    public CheckBox getCheckBox() { return mCheckBox; }
    public GalleryFile getFile() { return mFile; }

    /**
     * Returns the attached checkbox's state when there is one, and otherwise the stored flag.
     */
    public boolean isSelected() {
        return mCheckBox != null ? mCheckBox.isChecked() : mSelected;
    }

    /**
     * Stores the flag and also applies it to the attached checkbox, if there is one.
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
        if (mCheckBox != null) {
            mCheckBox.setChecked(selected);
        }
    }

    // applied on the next bind
    public void setInitialProgress(int progress) { mInitialProgress = progress; }
    public void setInitialMax(int max) { mInitialMax = max; }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public View tapView;
        public CheckBox checkbox;
        public ImageView thumb, media;
        public TextView title;

        public ProgressBar progressBar;

        public View messageView;
        public TextView message, duration;

        /**
         * The item last bound to this holder. It is used to hand off the checkbox state when the
         * holder is reused.
         */
        private DownloadItem owner;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            media = (ImageView) view.findViewById(R.id.media);
            title = (TextView) view.findViewById(R.id.title);

            progressBar = (ProgressBar) view.findViewById(R.id.progress);

            messageView = view.findViewById(R.id.message_wrap);
            message = (TextView) view.findViewById(R.id.message);
            duration = (TextView) view.findViewById(R.id.duration);

            // Both the determinate and the indeterminate drawables get the same tint, so either
            // mode shows one color.
            if (progressBar != null) {
                progressBar.getProgressDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                progressBar.getIndeterminateDrawable().setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
