/*
 * Shows the sticker images of one downloaded gallery file in a three-column grid. onCreate decodes
 * the file from the "file_info" JSON argument, onCreateView builds a new adapter for it,
 * onActivityCreated creates the worker, and onResume starts the populate task whenever the adapter
 * is empty. The task runs on the worker: it looks up the download record for the file, collects
 * the unzipped chunk files, fills the adapter and returns their count. onBackgroundTaskCompleted
 * turns that count into the list, an empty message or an error.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.StickerAdapter;
import mobile9.adapter.layout.StickerSpanSizeLookup;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class StickerFragment extends Fragment implements BackgroundWorker.Callbacks, StickerAdapter.Listener {
    /**
     * Task key used to start the populate job, to cancel it and to recognize its completion;
     * results under any other key are ignored.
     */
    private static final String POPULATE_LIST = "sticker_dialog.populate";
    public StickerAdapter adapter;
    public BackgroundWorker worker;
    public GalleryFile file;
    public View loadingView;
    public ProgressBar progressBar;
    public TextView errorLabel;

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals(POPULATE_LIST)) {
            if (result.isSuccess()) {
                this.progressBar.setVisibility(View.GONE);
                // result.data is the Integer count set by executeTaskInBackground. Zero keeps the
                // loading view up and replaces the spinner with a message that the file has no
                // stickers, with the lowercased family name filled into the format string.
                if (((Integer) result.data).intValue() == 0) {
                    String message = String.format(getString(R.string.no_family_in_file), new Object[]{getString(R.string.family_stickers).toLowerCase()});
                    this.errorLabel.setText(message);
                    this.errorLabel.setVisibility(View.VISIBLE);
                    return;
                }
                this.loadingView.setVisibility(View.GONE);
                return;
            }
            // Reached on the CUSTOM error returned when no download record exists for the file;
            // the text reports the file as corrupt.
            this.progressBar.setVisibility(View.GONE);
            String message2 = String.format(getString(R.string.cannot_get_app_file_corrupt), new Object[]{getString(R.string.family_stickers).toLowerCase()});
            this.errorLabel.setText(message2);
            this.errorLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle data) {
        if (!key.equals(POPULATE_LIST)) {
            return null;
        }
        // Finds the download row whose file_id column equals this file's id; with several matching
        // rows only the first is used.
        Select<DownloadTable> query = new Select<>(DownloadTable.class);
        Condition condition = new Condition("file_id");
        condition.eq(this.file.getFileId());
        query.where(condition);
        DownloadTable downloadTable = (DownloadTable) query.first();
        if (downloadTable != null) {
            // The record's unzipped file list is passed to FileManager together with the file, and
            // the returned paths become the grid items.
            List<String> files = FileManager.findChunkFiles(this.file, downloadTable.getUnzippedFiles());
            // The adapter is filled here on the worker thread, before onBackgroundTaskCompleted runs.
            this.adapter.setData(files);
            // The count goes back as data so the completion callback can tell an empty result from
            // a filled one.
            return new Result(null, Integer.valueOf(files.size()));
        }
        return new Result(mobile9.core.Error.CUSTOM, null, null);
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
            String json = args.getString("file_info");
            if (json != null) {
                this.file = App.getGson().fromJson(json, GalleryFile.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sticker, container, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.list);
        // A new adapter is built on each view creation, so after the view is recreated it starts
        // empty and onResume loads it again.
        this.adapter = new StickerAdapter(this.file, this);
        // Three columns; StickerSpanSizeLookup decides from the adapter how many of them each item
        // spans.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new StickerSpanSizeLookup(this.adapter));
        list.setLayoutManager(layoutManager);
        list.setAdapter(this.adapter);
        this.loadingView = root.findViewById(R.id.loading);
        this.progressBar = (ProgressBar) root.findViewById(com.torvito.sdk.R.id.loading_indicator);
        this.errorLabel = (TextView) root.findViewById(com.torvito.sdk.video.R.id.error_label);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Emptying the adapter, dropping its listener and cancelling the pending task stop a late
        // worker run from reaching this fragment once it is destroyed.
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.setListener(null);
        }
        if (this.worker != null) {
            this.worker.cancel(POPULATE_LIST);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        toolbar.setTitle(R.string.send_stickers);
        toolbar.setVisibility(View.VISIBLE);
        activity.getTabLayout().setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("file_id", this.file.getFileId());
        ScreenSize.trackScreen(getActivity(), StickerFragment.class.getSimpleName(), map);
        // Loads only when the adapter holds nothing, so returning to a screen that already shows
        // items does not query again.
        if (this.adapter.getLength() == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.worker.executeTask(POPULATE_LIST, null, this);
        }
    }
}
