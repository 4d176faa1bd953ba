/*
 * Shows downloaded files either as per-family counts, when no family id is set, or as the item
 * list of one family, and lets the user open, retry, stop or delete them. Loading and deleting run
 * as keyed tasks on a BackgroundWorker. executeTaskInBackground does the work and fills the
 * adapter, and onBackgroundTaskCompleted then switches the loading, error and list views. Task
 * keys get the family id as a suffix in onCreate, before onActivityCreated looks up the shared
 * backend under its key. Downloader callbacks update progress views or rerun the item load.
 * Listeners set in onStart are cleared in onStop.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import mobile9.activity.MainActivity;
import mobile9.adapter.DownloadAdapter;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.DownloadBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.LinksResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.FileHandler;
import mobile9.common.FileManager;
import mobile9.common.PermissionsHandler;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.service.DownloadService;

/**
 * Acts as its own worker callback, action-mode callback, adapter listener and Downloader listener,
 * so all UI state lives in the public fields below.
 */
public class DownloadFragment extends Fragment implements
        RootFragment.Listener,
        ActionMode.Callback,
        BackgroundWorker.Callbacks,
        DownloadAdapter.Listener,
        Downloader.Listener,
        View.OnClickListener {
    /**
     * Set in onAttach only when the host context implements it, and cleared in onDetach.
     */
    public interface Listener {
        void onFamilySelected(String familyId);
    }

    public BackgroundWorker backgroundWorker;

    public DownloadBackend downloadBackend;
    /**
     * These four keys are rewritten in onCreate to "<base>.<familyId>". With a null family id the
     * suffix is the text "null", for example "delete_files.null".
     */
    public String downloadsBackendKey = "downloads_backend";
    public String linksItemsKey = "links_backend.get_items";
    public String downloadsItemsKey = "downloads_backend.get_items";
    public String deleteFilesKey = "delete_files";

    public DrawerLayout drawerLayout;
    public RecyclerView recyclerView;
    public DownloadAdapter adapter;
    public View loadingView;
    public ProgressBar loadingIndicator;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;

    public Listener listener;

    public String familyId;

    /**
     * Items waiting for the delete task. They are filled by deleteFiles on the UI side and
     * consumed and nulled by executeTaskInBackground.
     */
    public List<DownloadItem> pendingItems;
    /**
     * Progress that arrives in onListenResult before the adapter exists. onCreateView applies it
     * once and clears it.
     */
    public Map<String, DownloadService.DownloadInfo> pendingDownloads;
    public FileHandler fileHandler;
    /**
     * Set once a file from the "update_file_info" argument has been sent to the downloader. It
     * makes isRootPage and onBackPressed treat a family screen like the top screen.
     */
    public boolean fileInfoUpdated;
    public ActionMode actionMode;
    public MenuItem deleteItem;
    public PermissionsHandler permissionsHandler;

    /**
     * The arguments bundle is always set, even when empty. onListenResult relies on this, because
     * it reads getArguments() without a null check. Callers add "family_id" to open a single
     * family.
     */
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Result executeTaskInBackground(String actionId, Bundle args) {
        // Summary mode: when the links load succeeds, the family counts from the download backend
        // go to the adapter. A failed links result is returned unchanged, so its message can reach
        // the error label.
        if (actionId.equals(linksItemsKey)) {
            Result result = LinksBackend.getInstance().loadLinks(args);
            if (result.isSuccess()) {
                SortedSet<Map.Entry<String, Integer>> families = downloadBackend.getFamilyCounts();
                // The success result is replaced by one whose data is only the emptiness flag,
                // which onBackgroundTaskCompleted casts to Boolean.
                result = new Result(null, families.isEmpty());
                adapter.showFamilies(families);
            }
            return result;
        } else if (actionId.equals(downloadsItemsKey)) {
            // Family mode: the loaded items go straight to the adapter. The args carry "family_id"
            // and, after a retry, "retry_file_id".
            List<DownloadItem> items = (List<DownloadItem>) downloadBackend.loadItems(args).data;
            adapter.showItems(items);
            // The data is a Boolean emptiness flag, matching what onBackgroundTaskCompleted expects for this
            // key.
            return new Result(null, items.isEmpty());
        } else if (actionId.equals(deleteFilesKey)) {
            // Deletes every pending item in one call, then clears the list so a later delete
            // starts from fresh input.
            Result result = downloadBackend.deleteItems(pendingItems);
            pendingItems = null;
            return result;
        }
        // An unknown key yields null.
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String actionId, Result result) {
        // For the links key, a failed result hides the list and shows the error view with the
        // result's message. The retry button keeps whatever visibility it has.
        if (actionId.equals(linksItemsKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                boolean isEmpty = (Boolean) result.data;
                // An empty result keeps the loading container visible so the error view inside it
                // can show the "no downloads" text. The retry button is hidden because reloading
                // would give the same result.
                if (isEmpty) {
                    errorLabel.setText(R.string.no_downloads);
                    errorView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (actionId.equals(downloadsItemsKey)) {
            // This branch always casts data to Boolean without checking success. It depends on the
            // background method returning the emptiness flag for this key.
            loadingIndicator.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            boolean isEmpty = (Boolean) result.data;
            if (isEmpty) {
                errorLabel.setText(R.string.no_downloads);
                retryButton.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        } else if (actionId.equals(deleteFilesKey)) {
            // After a delete, the current family's items are loaded again, which hides the deleted
            // rows and updates the empty state.
            Bundle args = new Bundle();
            args.putString("family_id", familyId);
            backgroundWorker.executeTask(downloadsItemsKey, args, this);

            Context context = getContext();
            // The toast is skipped when the fragment is no longer attached to a context.
            if (context != null) {
                Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // familyId stays null when no "family_id" argument was passed, and that selects
            // summary mode everywhere else.
            familyId = arguments.getString("family_id");
        }
        // Suffixing each key with the family id gives every family screen its own backend entry
        // and task names. Cancel and remove calls in onDestroy then affect only this screen.
        downloadsBackendKey = String.format("%s.%s", downloadsBackendKey, familyId);
        linksItemsKey = String.format("%s.%s", linksItemsKey, familyId);
        downloadsItemsKey = String.format("%s.%s", downloadsItemsKey, familyId);
        deleteFilesKey = String.format("%s.%s", deleteFilesKey, familyId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_download,
                container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter exists from here on, so onListenResult can forward progress directly instead
        // of buffering it.
        adapter = new DownloadAdapter(getContext(), this);

        // Applies progress that was buffered while no adapter existed, then drops the buffer so it
        // is not applied twice.
        if (pendingDownloads != null) {
            adapter.updateProgress(pendingDownloads);
            pendingDownloads = null;
        }

        recyclerView.setAdapter(adapter);

        loadingView = root.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.loading_indicator);
        errorView = root.findViewById(R.id.error);
        errorLabel = (TextView) root.findViewById(R.id.error_label);

        retryButton = (Button) root.findViewById(R.id.retry);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundWorker = new BackgroundWorker(getActivity());
        // The backend is reused when the worker already holds one under this key. Otherwise it is
        // created and stored, and onDestroy removes it again.
        downloadBackend = (DownloadBackend) backgroundWorker.get(downloadsBackendKey);
        if (downloadBackend == null) {
            downloadBackend = new DownloadBackend(getContext());
            backgroundWorker.put(downloadsBackendKey, downloadBackend);
        }

        // The file handler is stored under a fixed key that does not depend on the family, so
        // family screens share one instance.
        fileHandler = (FileHandler) backgroundWorker.get("file_handler");
        if (fileHandler == null) {
            fileHandler = new FileHandler(getActivity(), 2);
            backgroundWorker.put("file_handler", fileHandler);
        }

        permissionsHandler = new PermissionsHandler(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The retry listener is attached here and removed in onStop, so clicks are handled only
        // while the fragment is started.
        retryButton.setOnClickListener(this);
        // Audio and download listeners are registered only for a family list. They are cleared
        // again in onStop.
        if (familyId != null) {
            if (familyId.equals("music") ||
                    familyId.equals("ringtones") ||
                    familyId.equals("notifications")) {
                AudioPlayer.setListener(adapter);
            }
            Downloader.setListener(this);
        }

        // The host must be a MainActivity, because the cast is unchecked. Toolbar, drawer, tab
        // layout and app bar all come from it.
        MainActivity activity = (MainActivity) getActivity();
        drawerLayout = activity.getDrawerLayout();
        Toolbar toolbar = activity.getToolbar();

        String title = getString(R.string.downloads);
        if (familyId != null) {
            // A family title is looked up by the resource name "family_" plus the id, for example
            // "family_music".
            String key = "family_" + familyId;
            title = ScreenSize.getStringByName(key);
        }

        toolbar.setTitle(title);
        toolbar.setVisibility(View.VISIBLE);
        activity.getTabLayout().setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);

        // The family id is sent with the screen-tracking call only when set.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (familyId != null) {
            params.put("family_id", familyId);
        }
        ScreenSize.trackScreen(getActivity(), DownloadFragment.class.getSimpleName(), params);

        // requestPermission returns whether storage access is already held. Only then does loading
        // start below. Otherwise the callback runs once access is granted.
        boolean allowed = permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                String.format(ScreenSize.getString(R.string.storage_content_permission_message),
                        ScreenSize.getString(R.string.app_name)),
                new PermissionsHandler.Callback() {
                    @Override
                    public void onGranted() {
                        // Loads the links with no arguments, and on success creates directories
                        // for each family key in the response before loading starts.
                        Result result = LinksBackend.getInstance().loadLinks((Bundle) null);
                        if (result.isSuccess()) {
                            FileManager.prepareDirectories(getContext(),
                                    ((LinksResponse) result.data).family.keySet());
                        }

                        // Start loading 2 seconds after permission granted
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed load is dropped when the fragment has no activity or
                                // the activity is finishing by the time it fires.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    startLoading();
                                }
                            }
                        }, 2000);
                    }
                });

        if (allowed) {
            startLoading();
        }

        // Cancels the downloader's notification each time the screen starts.
        Downloader.cancelNotification();
    }

    public final void startLoading() {
        // Loading runs only while the adapter is empty, so returning to a started screen keeps the
        // shown list. The summary uses the links task with no args, and a family uses the items
        // task with its id.
        if (adapter.items.size() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            if (familyId == null) {
                backgroundWorker.executeTask(linksItemsKey, null, this);
            } else {
                Bundle args = new Bundle();
                args.putString("family_id", familyId);
                backgroundWorker.executeTask(downloadsItemsKey, args, this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the static AudioPlayer and Downloader listeners unconditionally, even when
        // onStart did not set them.
        retryButton.setOnClickListener(null);
        AudioPlayer.setListener(null);
        Downloader.setListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter and drops its listener and progress map, so the adapter keeps no
        // references to this fragment.
        if (adapter != null) {
            adapter.items.clear();
            adapter.listener = null;
            adapter.pendingDownloads = null;
        }
        if (backgroundWorker != null) {
            // Cancels only this screen's suffixed tasks, then removes the stored backend and the
            // shared file handler from the worker.
            backgroundWorker.cancel(linksItemsKey);
            backgroundWorker.cancel(downloadsItemsKey);
            backgroundWorker.cancel(deleteFilesKey);

            backgroundWorker.remove(downloadsBackendKey);

            backgroundWorker.remove("file_handler");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onClick(View v) {
        // Retry always reruns the links task with null args, whatever the family id.
        if (v.getId() == R.id.retry) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            if (backgroundWorker != null) {
                backgroundWorker.executeTask(linksItemsKey, null, this);
            }
        }
    }

    @Override
    public boolean isRootPage() {
        // The screen counts as a root page in summary mode or after an update file was started.
        return familyId == null || fileInfoUpdated;
    }

    @Override
    public boolean onBackPressed() {
        // On a root page, back closes an open start drawer and consumes the event. In every other
        // case false is returned.
        boolean selected = familyId == null || fileInfoUpdated;
        if (selected && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The title starts with a count of 0 selected files, and selection mode is switched on in
        // the adapter. Any playing audio is reset before selection starts.
        mode.setTitle(String.format(ScreenSize.getString(R.string.files_selected), 0));
        mode.getMenuInflater().inflate(R.menu.menu_downloads, menu);
        deleteItem = menu.findItem(R.id.delete);
        adapter.setSelectionMode(true);
        AudioPlayer.resetPlayer();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_selected_files)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passing null makes deleteFiles take the adapter's current selection.
                            // Finishing the action mode then turns selection mode off through
                            // onDestroyActionMode.
                            deleteFiles(null);
                            actionMode.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the references set in onCreateActionMode.
        adapter.setSelectionMode(false);
        actionMode = null;
        deleteItem = null;
    }

    /**
     * The delete callback given to FileHandler's item menu; a confirmed delete comes back through
     * deleteFiles.
     */
    public static class DeleteCallback implements FileHandler.Callback {
        public final DownloadFragment fragment;

        public DeleteCallback(DownloadFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Static entry point that forwards a single item to the private deleteFiles.
     */
    public static void deleteFiles(DownloadFragment fragment, DownloadItem item) {
        fragment.deleteFiles(item);
    }

    /**
     * A null item means "delete the selected items". A non-null item is wrapped in a one-element
     * list. Either way, pendingItems must be set before the task starts, because the background
     * step reads it.
     */
    private void deleteFiles(DownloadItem currentItem) {
        // The list is hidden while the delete runs. onBackgroundTaskCompleted then reloads the list.
        recyclerView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);

        if (currentItem == null) {
            pendingItems = adapter.getSelectedItems();
        } else {
            pendingItems = new ArrayList<>();
            pendingItems.add(currentItem);
        }
        backgroundWorker.executeTask(deleteFilesKey, null, this);
    }

    public void showItemWithPermission(final DownloadItem item) {
        String message;
        // Status 3 gets the storage message for opening content. Every other status gets the
        // download message.
        if (item.getStatus() == 3) {
            message = String.format(ScreenSize.getString(R.string.storage_content_permission_message),
                    ScreenSize.getString(R.string.app_name));
        } else {
            message = String.format(ScreenSize.getString(R.string.storage_download_permission_message),
                    ScreenSize.getString(R.string.app_name));
        }
        boolean allowed = permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                message,
                new PermissionsHandler.Callback() {
                    @Override
                    public void onGranted() {
                        showItemDialog(item);
                    }
                });
        // When access is already held, the dialog opens now. Otherwise the callback opens it after
        // the grant.
        if (allowed) {
            showItemDialog(item);
        }
    }

    public final void showItemDialog(final DownloadItem item) {
        int status = item.getStatus();
        final GalleryFile file = item.getFile();
        // Status 3 opens the file handler's item menu with a delete callback. Status -1 offers
        // retry or stop. Any other status asks whether to stop the download.
        if (status == 3) {
            fileHandler.showItemMenu(item, new DeleteCallback(this));
        } else if (status == -1) {
            final List<String> actions = com.android.tools.r8.Utils2.listOfPair((Object) "retry", (Object) "stop");
            // Titles are built in the same order as actions, so the index the dialog reports maps
            // straight back into actions.
            List<String> titles = new ArrayList<>();
            for (String action : actions) {
                int resId;
                switch (action) {
                    case "retry":
                        resId = R.string.try_again;
                        break;
                    case "stop":
                        resId = R.string.stop_download;
                        break;
                    default:
                        continue;
                }
                titles.add(getString(resId));
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(file.name)
                    .setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String action = actions.get(which);
                            switch (action) {
                                case "retry":
                                    // Retry restarts the download and reloads the file's family
                                    // with "retry_file_id" so the backend knows which file was
                                    // retried.
                                    Downloader.startDownload(file);
                                    Bundle args = new Bundle();
                                    args.putString("family_id", file.getFamilyId());
                                    args.putString("retry_file_id", file.getFileId());
                                    backgroundWorker.executeTask(downloadsItemsKey, args, DownloadFragment.this);
                                    break;
                                case "stop":
                                    // Stop is done through downloadById with the file's id, the
                                    // same call the confirmation dialog below uses.
                                    Downloader.downloadById(file.getFileId());
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(file.name)
                    .setMessage(R.string.stop_downloading_this_file)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Downloader.downloadById(file.getFileId());
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    public void playAudio(GalleryFile file) {
        AudioPlayer.playFile(file);
    }

    @Override
    public void onAutoDownloadChecked(boolean enabled) {
    }

    /**
     * Progress is buffered when the view has not been created yet, and sent to the adapter
     * otherwise.
     */
    @Override
    public void onListenResult(boolean rebind, Map<String, DownloadService.DownloadInfo> pendingDownloads) {
        if (adapter == null) {
            this.pendingDownloads = pendingDownloads;
        } else {
            adapter.updateProgress(pendingDownloads);
        }

        Bundle args = getArguments();
        // An "update_file_info" argument holds a GalleryFile as JSON. It is parsed and downloaded
        // once, then removed so a later listen result does not start it again.
        if (args.containsKey("update_file_info")) {
            GalleryFile fileToUpdate = App.getGson().fromJson(args.getString("update_file_info"), GalleryFile.class);
            if (fileToUpdate != null) {
                // Marks the screen as root, which changes isRootPage and back handling.
                fileInfoUpdated = true;
                Downloader.startDownload(fileToUpdate);
            }
            args.remove("update_file_info");
        }
    }

    @Override
    public void onDownloadProgress(GalleryFile file, int progress, int max) {
        // Looks up the row's progress view by file id. The adapter receives null when no view is
        // registered for that file.
        adapter.updateProgressView(adapter.progressViews.get(file.getFileId()), progress, max);
    }

    @Override
    public void onDownloadComplete(GalleryFile file, boolean success, boolean skipped, int error) {
        // Drops the row's progress view, then shows the loading indicator and reloads the current
        // family so the row shows its final state.
        adapter.progressViews.remove(file.getFileId());

        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putString("family_id", familyId);
        backgroundWorker.executeTask(downloadsItemsKey, args, this);

        // A freshly downloaded update of this app is opened right away
        if (success && file.family.equals("apps") && file.app_id.equals(getContext().getPackageName())) {
            fileHandler.showItemMenu(new DownloadItem(file, 3), null);
        }
    }

    @Override
    public void onDownloadFinished(GalleryFile file, boolean success) {
        // When the download finishes, the row's message changes to the "saving" text. Rows without
        // a progress view are skipped.
        DownloadAdapter.ProgressView progressView = adapter.progressViews.get(file.getFileId());
        if (progressView != null) {
            progressView.messageView.setText(ScreenSize.getString(R.string.saving));
        }
    }

    @Override
    public void onDownloadError(GalleryFile file, boolean hasInternet, int error) {
        // A reload follows only when the device has internet. It uses executeNewTask rather than
        // executeTask for the same key.
        if (hasInternet) {
            Bundle args = new Bundle();
            args.putString("family_id", familyId);
            backgroundWorker.executeNewTask(downloadsItemsKey, args, this);
        }
    }
}
