/*
 * Shows the progress of downloading an app update and lets the user install it or retry. The
 * update is decoded from the "update_info" argument. While the fragment is started or resumed it
 * is Update.listener and the click target of both buttons, and onPause clears all three. onResume
 * picks the starting state: ready to install when the file is already downloaded, or a fresh
 * download with an indeterminate bar when no upgrade is running. After that, onProgress and
 * onDownloadFinished drive the bar, the message and the buttons.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mobile9.market.ggs.R;


import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;

public class UpdateFragment extends Fragment implements View.OnClickListener, Update.Listener {
    public Button installButton;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button retryButton;
    public UpdateResponse update;

    @Override
    public void onProgress(int progress, int total, boolean updating) {
        // Callbacks may arrive while the fragment is not attached, where getString would throw;
        // they are ignored then.
        if (isAdded()) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setIndeterminate(false);
            this.progressBar.setMax(total);
            this.progressBar.setProgress(progress);
            TextView textView = this.messageView;
            String string = getString(R.string.downloading_update_percent);
            Object[] objArr = new Object[1];
            // Percentage shown in the message: 512 of 2048 gives 0.25, which rounds to 25.
            double d = (double) (((float) progress) / ((float) total));
            Double.isNaN(d);
            objArr[0] = Long.valueOf(Math.round(d * 100.0d));
            textView.setText(String.format(string, objArr));
            this.installButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadFinished(boolean downloaded, boolean updating) {
        if (isAdded()) {
            if (downloaded) {
                this.progressBar.setVisibility(View.GONE);
                this.messageView.setText(R.string.new_version_ready);
                this.installButton.setVisibility(View.VISIBLE);
                this.retryButton.setVisibility(View.GONE);
                // Installation starts right after a finished download, and the install button
                // stays visible to start it again; a non-null force_migrate sets the third
                // argument.
                Update.startUpdate(getContext(), this.update, this.update.force_migrate != null);
                return;
            }
            // A failed download zeroes the determinate bar and offers only the retry button.
            this.progressBar.setProgress(0);
            this.progressBar.setMax(0);
            this.progressBar.setIndeterminate(false);
            this.installButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateState(boolean downloaded, boolean updating) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Install starts the update and retry restarts the download; clicks on other views do
        // nothing.
        if (id != R.id.install) {
            if (id == com.torvito.sdk.video.R.id.retry) {
                Update.startDownload(getActivity(), this.update);
            }
        } else {
            Update.startUpdate(getContext(), this.update, this.update.force_migrate != null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("update_info");
            if (json != null) {
                this.update = App.getGson().fromJson(json, UpdateResponse.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_update, container, false);
        this.progressBar = (ProgressBar) base.findViewById(com.torvito.sdk.R.id.progress);
        this.messageView = (TextView) base.findViewById(com.facebook.R.id.message);
        this.installButton = (Button) base.findViewById(R.id.install);
        this.retryButton = (Button) base.findViewById(com.torvito.sdk.video.R.id.retry);
        return base;
    }

    @Override
    public void onPause() {
        super.onPause();
        Update.listener = null;
        this.installButton.setOnClickListener(null);
        this.retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Update.listener = this;
        this.installButton.setOnClickListener(this);
        this.retryButton.setOnClickListener(this);
        // When nothing is downloaded and an upgrade is already running, the views keep their
        // current state and no new download starts.
        if (Update.isDownloaded(getContext(), this.update)) {
            this.progressBar.setVisibility(View.GONE);
            this.messageView.setText(R.string.new_version_ready);
            this.installButton.setVisibility(View.VISIBLE);
            this.retryButton.setVisibility(View.GONE);
        } else if (!Update.upgrading) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
            this.messageView.setText(R.string.downloading_update);
            this.installButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.GONE);
            Update.startDownload(getActivity(), this.update);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration also happens here, so callbacks and clicks reach the fragment from start
        // onward; onResume repeats it after each pause.
        Update.listener = this;
        this.installButton.setOnClickListener(this);
        this.retryButton.setOnClickListener(this);
    }
}
