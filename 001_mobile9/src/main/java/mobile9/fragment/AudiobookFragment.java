/*
 * Lists the audio tracks of one downloaded audiobook file and plays them through AudioPlayer. The
 * file arrives as JSON under the "file_info" argument and is parsed in onCreate. While the adapter
 * is empty, onResume runs the populate task, which finds the file's DownloadTable row, picks its
 * chunk files from the unzipped files and adds them to the adapter. onBackgroundTaskCompleted then
 * hides the loading view or shows a message when no row or no tracks were found. The adapter
 * receives player events only between onStart and onStop.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.AudiobookAdapter;
import mobile9.backend.model.File;
import mobile9.common.AudioPlayer;
import mobile9.common.FileManager;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class AudiobookFragment extends Fragment implements BackgroundWorker.Callbacks, AudiobookAdapter.Listener {

    /**
     * Set only when the "file_info" argument is present; onResume and the populate task both read
     * it.
     */
    public File file;
    public View loadingView;
    public ProgressBar progressBar;
    public TextView errorLabel;
    public BackgroundWorker worker;
    public AudiobookAdapter adapter;
    
    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        // The task name is fixed, not per instance, and onDestroy cancels it by the same name.
        if (taskName.equals("audiobook_fragment.populate")) {
            if (result.isSuccess()) {
                progressBar.setVisibility(View.GONE);
                // data is the Integer track count set by executeTaskInBackground.
                if ((Integer) result.data == 0) {
                    String msg = String.format(getString(R.string.no_family_in_file),
                            getString(R.string.family_audiobooks).toLowerCase());
                    errorLabel.setText(msg);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    // With at least one track, the loading view goes away; with zero, it stays and
                    // holds the message.
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // Failure means no download row was found for this file.
                progressBar.setVisibility(View.GONE);
                String msg = String.format(getString(R.string.cannot_get_app_file_corrupt),
                        getString(R.string.family_audiobooks).toLowerCase());
                errorLabel.setText(msg);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle args) {
        if (taskName.equals("audiobook_fragment.populate")) {
            // Picks the first DownloadTable row whose file_id equals this file's id.
            Select<DownloadTable> select = new Select<>(DownloadTable.class);
            Condition condition = new Condition("file_id");
            condition.eq(file.getFileId());
            select.where(new Condition[]{condition});
            DownloadTable downloadTable = select.first();
            if (downloadTable != null) {
                List<String> tracks = FileManager.findChunkFiles(file, downloadTable.getUnzippedFiles());
                // Tracks are added to the adapter before the Result is returned, so the list is
                // filled when the completion callback runs.
                this.adapter.addTracks(tracks);
                // The track count goes back as data; onBackgroundTaskCompleted casts it to Integer and shows
                // the empty message when it is 0.
                return new Result(null, Integer.valueOf(tracks.size()));
            }
            // An error Result with no message; onBackgroundTaskCompleted shows the corrupt-file
            // text instead.
            return new Result(mobile9.core.Error.CUSTOM, null, null);
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String fileJson = args.getString("file_info");
            if (fileJson != null) {
                file = App.getGson().fromJson(fileJson, File.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audiobook, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is built for each view, so a recreated view starts empty and populates
        // again in onResume.
        adapter = new AudiobookAdapter(this);
        recyclerView.setAdapter(adapter);

        loadingView = view.findViewById(R.id.loading);
        progressBar = view.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorLabel = view.findViewById(com.torvito.sdk.video.R.id.error_label);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clearing the items and the listener drops the adapter's references when the fragment
            // is destroyed.
            adapter.items.clear();
            adapter.listener = null;
        }
        if (worker != null) {
            // Cancels a populate still running so it does not report to a destroyed fragment.
            worker.cancel("audiobook_fragment.populate");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the listener stops playback events from reaching the adapter while hidden.
        AudioPlayer.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        Toolbar toolbar = activity.getToolbar();
        toolbar.setTitle(file.name);
        toolbar.setVisibility(View.VISIBLE);
        activity.getTabLayout().setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);

        // A LinkedHashMap keeps the parameters in insertion order for the tracking call.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file_id", file.getFileId());
        ScreenSize.trackScreen(getActivity(), AudiobookFragment.class.getSimpleName(), params);

        // Populates only while the list is empty, so returning to a fragment whose adapter kept
        // its tracks does not query again.
        if (adapter.items.size() == 0) {
            errorLabel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            worker.executeTask("audiobook_fragment.populate", null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player listener is set in onStart and cleared in onStop, so playback events reach
        // the adapter only while visible.
        AudioPlayer.setListener(adapter);
    }

    public void playFile(String trackPath) {
        // Playback goes through the shared static AudioPlayer; the adapter set in onStart receives
        // its events.
        AudioPlayer.play(trackPath);
    }
}
