/*
 * Tracks the playback views of one ringtone row: media button, progress bar, duration text and
 * folder view. setActive marks the row as playing. updateProgress and updateState change views
 * only while the row is active, so calls for other rows are ignored. The duration text shown at
 * construction is saved so it can be restored when playback ends.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

public class RingtonesItem {

    public View mFolderView;
    public ImageView mMediaBtn;
    public int mPosition;
    public ProgressBar mProgressBar;
    public TextView mDuration;
    public boolean mActive;
    /**
     * Starts empty so the isEmpty check in updateState works even when no duration view was given.
     */
    public String mOriginalDuration = "";

    public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folderView) {
        // Position -1 means no list position; setActive then only records the flag and touches no
        // view.
        this(mediaBtn, progressBar, duration, folderView, -1);
    }

    public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folderView, int position) {
        mMediaBtn = mediaBtn;
        mProgressBar = progressBar;
        mDuration = duration;
        mPosition = position;
        mFolderView = folderView;
        if(duration != null) {
            CharSequence text = duration.getText();
            if(text != null) {
                mOriginalDuration = text.toString();
            }
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {

        mActive = active;
        if (mPosition != -1) {
            mProgressBar.setVisibility(mActive ? View.VISIBLE : View.INVISIBLE);
			//Hides the folder view while this item is active
			if(mFolderView != null){
				mFolderView.setVisibility(mActive ? View.INVISIBLE : View.VISIBLE);
			}
        }
    }

    public void updateProgress(int progress, int max){
        if(!mActive)return;
        // Progress is read as milliseconds: it goes through millisToSeconds before formatting into
        // the duration text.
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(progress);
        mProgressBar.setMax(max);
        mDuration.setText(ScreenSize.formatDuration(ScreenSize.millisToSeconds((long) progress)));
    }

    public void updateState(int state){
        if(!mActive)return;
        // Updates the media button and progress for the player state
        switch (state) {
            // Case 1 shows pause with a normal bar, 2 shows play, 3 shows pause with an
            // indeterminate bar, and 4 and 5 reset to play at zero progress; any other value only
            // reapplies the tint below.
            case 1:
                mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
                mProgressBar.setIndeterminate(false);
                break;
            case 2:
                mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                break;
            case 3:
                mProgressBar.setIndeterminate(true);
                mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
                break;
            case 4:
            case 5:
                mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(0);
                // If no text was captured at construction, the current text is stored as the
                // view's tag instead of being restored.
                if(mOriginalDuration.isEmpty()) {
                    mDuration.setTag(mDuration.getText());
                } else {
                    mDuration.setText(mOriginalDuration);
                }
                break;
        }
		//Change color of the media player button to be white
		mMediaBtn.setColorFilter(ScreenSize.getColor(com.torvito.sdk.R.color.white), PorterDuff.Mode.SRC_IN);
    }
}
