/*
 * Lists the icon images unpacked from a downloaded file in a four-column grid and opens IconDialog
 * for a chosen path. The file comes from the "file_info" argument and the worker is created in
 * onActivityCreated. onResume starts the "icon.get_items" task whenever the adapter is empty.
 * executeTaskInBackground finds the download row for the file and posts the icon paths to the main
 * thread. onBackgroundTaskCompleted then swaps the loading view for the grid or an error message.
 * onDestroy empties the adapter, detaches its listener and cancels the task.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.IconAdapter;
import mobile9.adapter.layout.IconSpanSizeLookup;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.File;
import mobile9.common.FileManager;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.dialog.IconDialog;

public class IconFragment extends Fragment implements BackgroundWorker.Callbacks, IconAdapter.Listener {
    /**
     * Parsed from the "file_info" JSON argument. Its file id keys the download lookup, the screen
     * report and the dialog arguments.
     */
    public File file;
    public BackgroundWorker worker;
    /**
     * Covers the grid while loading. It stays shown, holding the error label, when loading fails
     * or finds no icons.
     */
    public View loadingView;
    public ProgressBar progressBar;
    public TextView errorLabel;
    public IconAdapter adapter;

    public IconFragment() {
    }

    @Override
    public void onBackgroundTaskCompleted(String callbackId, Result result) {
        // Only the icon task is handled; other callback ids are ignored.
        if(callbackId.equals("icon.get_items")) {
            if(result.isSuccess()) {
                progressBar.setVisibility(View.GONE);
                // data carries the number of icon paths found. 0 means the download row exists but
                // gave no paths, shown with the no_family_in_file text formatted with the
                // lowercased icons family name.
                if(((Integer) result.data).intValue() == 0) {
                    String error = String.format(getString(R.string.no_family_in_file), new Object[]{getString(R.string.family_icons).toLowerCase()});
                    errorLabel.setText(error);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // A failed result comes from a missing download row for this file id.
                progressBar.setVisibility(View.GONE);
                String error = String.format(getString(R.string.cannot_get_app_file_corrupt), new Object[]{getString(R.string.family_icons).toLowerCase()});
                errorLabel.setText(error);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public Result executeTaskInBackground(String callbackId, Bundle args) {
        if(callbackId.equals("icon.get_items")) {
            // Looks up the first DownloadTable row whose file_id equals this file's id.
            Select query = new Select<>(DownloadTable.class);
            Condition[] conditions = new Condition[1];
            Condition fileCondition = new Condition("file_id");
            fileCondition.eq(file.getFileId());
            conditions[0] = fileCondition;
            query.where(conditions);
            DownloadTable download = (DownloadTable) query.first();
            if(download != null) {
                // Paths are worked out here, off the main thread, from the file and the row's
                // unzipped file list.
                final List<String> paths = FileManager.findChunkFiles(file, download.getUnzippedFiles());
                // The items are refilled and the adapter notified together on the main thread,
                // where the grid reads them.
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.items.clear();

                        for(String path : paths) {
                            adapter.items.add(new IconItem(path));
                        }

                        // A Spacer always ends the list, so even an empty result leaves one item.
                        adapter.items.add(new Spacer());
                        adapter.notifyDataSetChanged();
                    }
                });
                // The count returned excludes the spacer. For example, 12 paths give 13 adapter
                // items and a result of 12.
                return new Result(null, Integer.valueOf(paths.size()));
            } else {
                return new Result(mobile9.core.Error.CUSTOM, null, null);
            }
        } else {
            // Unknown ids produce a null result.
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            String fileJson = args.getString("file_info");
            if(fileJson != null) {
                file = App.getGson().fromJson(fileJson, File.class);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_icon, parent, false);
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new IconAdapter(this);
        // Four columns, with IconSpanSizeLookup deciding how many columns each item spans.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getContext(), 4);
        gridLayoutManager.setSpanSizeLookup(new IconSpanSizeLookup(adapter));
        listView.setLayoutManager(gridLayoutManager);
        listView.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adapter != null) {
            // Drops the items and the adapter's reference to this fragment, then asks the worker
            // to cancel the pending icon task.
            adapter.items.clear();
            adapter.listener = null;
        }

        if(worker != null) {
            worker.cancel("icon.get_items");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        Toolbar mToolbar = activity.getToolbar();
        mToolbar.setTitle(R.string.set_icon);
        mToolbar.setVisibility(View.VISIBLE);
        TabLayout tabLayout = activity.getTabLayout();
        tabLayout.setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        extra.put("file_id", file.getFileId());
        ScreenSize.trackScreen(this.getActivity(), IconFragment.class.getSimpleName(), extra);
        // Items load only while the adapter is empty, so returning to a filled grid does not
        // reload. Before each load the error label is hidden and the progress shown.
        if(adapter.items.size() == 0) {
            errorLabel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            worker.executeTask("icon.get_items", null, this);
        }

    }

    /**
     * Opens IconDialog with the file id and the chosen icon path as its arguments.
     */
    public void showIconDialog(String path) {
        Bundle args = new Bundle();
        args.putString("file_id", file.getFileId());
        args.putString("path", path);
        IconDialog setIconDialog = new IconDialog();
        setIconDialog.setArguments(args);
        setIconDialog.show(getFragmentManager(), null);
    }
}
