/*
 * Shows one gallery file in a six-span grid and drives its download. onCreate builds the file from
 * arguments and makes per-file keys. onActivityCreated then fetches or stores the backend and
 * handler under those keys in a BackgroundWorker. startLoading queues the load, and
 * onBackgroundTaskCompleted handles the result. A download runs downloadOrRequestPermission →
 * startDownload → Premium check → startDownloadFromFragment or FileFragment$1 → Downloader, and
 * Downloader callbacks update the adapter and dispatch the finished file. The fields file, adapter
 * and the download flags are shared by all of these steps. onResume registers the listeners that
 * onPause removes.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvito.TorvitoAdTrackingService;
import com.mobile9.market.ggs.R;

import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.activity.MainActivity;
import mobile9.adapter.FileAdapter;
import mobile9.adapter.layout.FileSpanSizeLookup;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.FileBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.FileHandler;
import mobile9.common.PermissionsHandler;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;
import mobile9.service.DownloadService;

public class FileFragment extends SearchableFragment
        implements BackgroundWorker.Callbacks,
        Downloader.Listener, FileAdapter.Listener, Premium.FamilyFilterListener {

    /**
     * Callbacks into the host. listener2 is set only when the attached context implements this
     * interface, so each call through it is guarded by a null check.
     */
    public interface Listener {
        void onSearchAction(String query, int filterId, String sortOrder, String version, String categoryId);

        void openCollection(Collection collection);

        void openFile(GalleryFile file);

        void onFileClick(File file);

        void onFileClick(GalleryFile file, int actionId);

        void openMangaChapter(GalleryFile file, MangaChapter chapter);

        void onDownloadRequested(File torvitoFile);

        void onShareRequested(File torvitoFile);

        void onPremiumRequested(File torvitoFile);

        void onFileSaveRequested(File saveAbleFile);
    }

    /**
     * Null before attach, after onDetach, and whenever the context does not implement Listener.
     */
    public FileFragment.Listener listener2;

    // Download Service
    public DownloadService.DownloadInfo downloadInfo;

    /**
     * onCreate suffixes these with the file id, so each file gets its own backend, handler and
     * task in the worker; id 42 gives "file_backend.42".
     */
    public String backendKey2 = "file_backend",
            handlerKey = "file_handler",
            loadKey = "file_backend.get_items";

    /**
     * A new worker is made in each onActivityCreated. Objects stored under a key are fetched back
     * from it rather than rebuilt.
     */
    public BackgroundWorker backgroundWorker;
    public FileBackend fileBackend;
    public FileAdapter adapter;
    public FileHandler fileHandler;
    public PermissionsHandler permissionsHandler;

    /**
     * Replaced by the loaded response's file when one is returned.
     */
    public GalleryFile file;
    /**
     * When its id is non-zero, download requests go to the host instead of starting here.
     */
    public File torvitoFile;

    /**
     * pendingDownload is cleared on every onListenResult. downloadComplete comes from that
     * callback and is also set by a durable completion.
     */
    public boolean pendingDownload, downloadComplete;
    /**
     * autoDownload comes from the arguments. pendingAutoDownload is set when FileFragment$1 starts
     * a download and cleared on completion.
     */
    public boolean autoDownload, pendingAutoDownload;
    /**
     * Consumed once, after the first successful load, to dispatch the file.
     */
    public boolean fromNotification;
    /**
     * Null until updateTitle runs with a file that has a family and a name.
     */
    public String shareUrl;

    public static FileFragment newInstance(Bundle args) {
        FileFragment fragment = new FileFragment();
        // With null args no arguments are set, so onCreate skips all argument parsing.
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    // Accessors used by FileFragment$1
    public static GalleryFile getFile(FileFragment fragment) {
        return fragment.file;
    }

    public static FileAdapter getAdapter(FileFragment fragment) {
        return fragment.adapter;
    }

    public static boolean isPendingDownload(FileFragment fragment) {
        return fragment.pendingDownload;
    }

    /**
     * Returns the value it was given, so a caller can use the assignment inline.
     */
    public static boolean setPendingAutoDownload(FileFragment fragment, boolean pending) {
        fragment.pendingAutoDownload = pending;
        return pending;
    }

    public static boolean setPendingDownload(FileFragment fragment, boolean pending) {
        fragment.pendingDownload = pending;
        return pending;
    }

    /**
     * Static entry points let anonymous callbacks and FileFragment$1 reach instance methods.
     */
    public static void beginDownload(FileFragment fragment) {
        fragment.startDownload();
    }

    public static void openLoginDialog(FileFragment fragment) {
        fragment.showLoginDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FileFragment.Listener) {
            this.listener2 = (FileFragment.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener2 = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("file_info")) {
                String json = arguments.getString("file_info");
                this.file = App.getGson().fromJson(json, GalleryFile.class);
            }

            // Checked after "file_info", so a manga folder replaces any file parsed there. The
            // folder yields a minimal file with only an id, a name, a link and the "manga" family.
            if (arguments.containsKey("manga_folder")) {
                String json = arguments.getString("manga_folder");
                MangaFolder folder = App.getGson().fromJson(json, MangaFolder.class);
                this.file = new GalleryFile();
                this.file.manga_id = folder.id;
                this.file.name = folder.name;
                file.links = new FileLinks();
                file.links.file = folder.link;
                file.family = "manga";
            }

            autoDownload = arguments.getBoolean("auto_download", false);
            fromNotification = arguments.getBoolean("from_notif", false);
        }

        // The inherited familyId is overwritten only by a non-empty family id.
        String fid = file.getFamilyId();
        if (!fid.isEmpty())
            familyId = fid;

        String id = file.getFileId();

        backendKey2 = String.format("%s.%s", backendKey2, id);
        handlerKey = String.format("%s.%s", handlerKey, id);
        loadKey = String.format("%s.%s", loadKey, id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        Context context = getContext();
        this.adapter = new FileAdapter(context, file, this);

        // Six columns. FileSpanSizeLookup, built on the adapter, chooses each item's span.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        layoutManager.setSpanSizeLookup(new FileSpanSizeLookup(adapter));

        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backgroundWorker = new BackgroundWorker(getActivity());

        // Backend and handler are reused when the worker already holds them under this file's
        // keys. Otherwise they are created and stored.
        fileBackend = (FileBackend) backgroundWorker.get(backendKey2);
        if (fileBackend == null) {
            fileBackend = new FileBackend(file);
            backgroundWorker.put(backendKey2, fileBackend);
        }

        fileHandler = (FileHandler) backgroundWorker.get(handlerKey);
        if (fileHandler == null) {
            fileHandler = new FileHandler(getActivity(), 1);
            backgroundWorker.put(handlerKey, fileHandler);
        }
        // A kept handler opens its dialogs on this activity, not on the one it was made with.
        fileHandler.activity = getActivity();

        // Unlike the backend and handler, the permission handler is rebuilt on every call.
        permissionsHandler = new PermissionsHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing items and the adapter's listener stops a lingering adapter from calling back
        // into this fragment.
        if (adapter != null) {
            adapter.items.clear();

            if (adapter.tooltipView != null) {
                adapter.tooltipView.setVisibility(View.GONE);
                adapter.tooltipView = null;
            }
            adapter.listener = null;
        }

        if (fileBackend != null) {
            // Requests carrying the backend's tag are cancelled, so a late response is not
            // delivered after destroy.
            Http.cancelRequests(fileBackend.getTag());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Premium.removeFamilyFilterListener(this);
        Downloader.setListener((Downloader.Listener) null);

        // Audio listener is cleared for both ringtones and music families.
        if (file.getFamilyId().equals("ringtones") || file.getFamilyId().equals("music")) {
            AudioPlayer.setListener((AudioPlayer.Listener) null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The tracking service is started at most once per install. The flag is written only after a
        // start attempt made while a network connection is present.
        boolean isTorvitoTracked = prefs.getBoolean("torvito_tracked", false);
        // Without a connection nothing is started and the flag stays false, so a later resume
        // tries again.
        if (!isTorvitoTracked && ScreenSize.isNetworkConnected()) {
            Intent intent = new Intent(ctx, TorvitoAdTrackingService.class);
            ctx.startService(intent);
            prefs.edit().putBoolean("torvito_tracked", true).apply();
        }

        MainActivity activity = (MainActivity) getActivity();
        activity.getToolbar().setVisibility(View.VISIBLE);
        activity.getTabLayout().setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);

        updateTitle();

        Intent intent = getActivity().getIntent();
        String referrerFrom = null;

        // The referrer Uri extra is used first. When it is absent, the referrer-name string is
        // parsed. Only web referrers and the search app's package log a launch event; any other
        // referrer logs nothing.
        Uri referrer = (Uri) intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (null != referrerName) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException ignored) {
                }
            }
        }
        if (referrer != null) {
            String scheme = referrer.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) { // referrer is a web link
                referrerFrom = "launch_from_google_web";
            } else if ("android-app".equals(scheme)) { // referrer is an app
                // An android-app:// referrer names the calling app's package as its authority.
                String authority = referrer.getAuthority();
                if ("com.google.android.googlequicksearchbox".equals(authority)) { // Google Search app
                    referrerFrom = "launch_from_google_app";
                }
            }
        }

        if (referrerFrom != null) {
            ScreenSize.logEvent("launch", referrerFrom, "");
        }

        // Download is re-enabled on return only once content has loaded and produced items.
        if (adapter.loaded && !adapter.items.isEmpty()) {
            adapter.setDownloadEnabled(true);
        }

        Premium.addFamilyFilterListener(this);
        // The listener is registered for this file's id only, so progress for other files does not
        // reach this fragment.
        Downloader.setListenerForFile(file.getFileId(), this);
        if (file.isRingtones()) {
            AudioPlayer.setListener(adapter);
        }
    }

    @Override
    public void onStop() {
        // An open search view is collapsed before the screen stops.
        super.onStop();

        if (searchItem != null) {
            searchItem.collapseActionView();
        }
    }

    /**
     * The title comes from the string resource named "family_" plus the family id; it stays empty
     * when the file lacks a family or name. The share URL prefers links.file. Otherwise it is a
     * base chosen for manga, apkrepo or other files plus the id: manga id 7 ends in "7", and the
     * other kinds end in "7/".
     */
    public final void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = activity.getToolbar();

            String title = "";
            if (file != null && file.family != null && file.name != null) {
                String fileId = file.getFileId(),
                        family = file.getFamilyId();
                title = ScreenSize.getStringByName("family_" + family);
                LinkedHashMap<String, String> customValues = new LinkedHashMap<>();
                customValues.put("family_id", family);
                customValues.put("file_id", fileId);
                ScreenSize.trackScreen(getActivity(), FileFragment.class.getSimpleName(), customValues);

                String shareV3 = "https://gallery.example/f/";
                if (file.isManga()) {
                    shareV3 = "https://gallery.example/manga/?id=";
                } else if (file.isApkrepo()) {
                    shareV3 = "https://gallery.example/asf/";
                }

                if (file.links != null && file.links.file != null && !file.links.file.isEmpty()) {
                    shareUrl = file.links.file;
                } else if (file.isManga()) {
                    shareUrl = shareV3 + fileId;
                } else if (file.isApkrepo()) {
                    shareUrl = shareV3 + fileId + "/";
                } else {
                    shareUrl = shareV3 + fileId + "/";
                }
            }
            toolbar.setTitle(title);
        }
    }

    public final void refreshAdapter() {
        // A non-null downloadInfo is the only signal of an in-progress download passed to the
        // button.
        boolean isDownloading = downloadInfo != null;
        adapter.bindDownloadButton(file, downloadComplete, isDownloading);
    }

    public final void startLoading() {
        // Loading is keyed by loadKey, and its result comes back through executeTaskInBackground
        // and then onBackgroundTaskCompleted.
        backgroundWorker.executeTask(loadKey, null, this);
        // The music family also triggers autoPlayRingtone, which returns early unless the file is
        // a ringtone.
        if (file != null && file.getFamilyId().equals("music")) {
            autoPlayRingtone();
        }
    }

    @Override
    public void onFamilyFilterChanged() {
        // Dropping the loaded file and items first shows an empty list while the reload with the
        // new filter runs.
        adapter.galleryFile = null;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        startLoading();
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle extras) {
        // On success, file, torvito file and related files are taken from the response. The
        // expanded set is reset to just index 0 before items are rebuilt.
        if (key.equals(loadKey)) {
            Result result = fileBackend.loadFile(extras);
            if (result.isSuccess()) {
                GalleryFileResponse response = (GalleryFileResponse) result.data;
                // This replaces file only when response.file is set, so the null check below sees
                // the previous file otherwise.
                if (response.file != null) file = response.file;
                this.torvitoFile = response.torvito;
                adapter.loaded = true;
                if (response.file != null) {
                    adapter.galleryFile = response.file;
                }
                adapter.relatedFiles = response.torvito_ads;
                adapter.expandedVolumes.clear();
                adapter.expandedVolumes.add(0);
                adapter.rebuildItems();
            }
            // Runs whether or not the load succeeded. A file that already carries media links is
            // shown even after a failed request. Other keys go to the superclass.
            if (null != file && null != file.links && null != file.links.media && !file.links.media.isEmpty()) {
                adapter.loaded = true;
                adapter.galleryFile = file;
                adapter.expandedVolumes.clear();
                adapter.expandedVolumes.add(0);
                adapter.rebuildItems();
            }
            return result;
        }

        return super.executeTaskInBackground(key, extras);
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals(loadKey)) {
            if (result.isSuccess()) {
                updateTitle();
                autoPlayRingtone();

                boolean onBackground = false;
                Bundle extras = result.extras;
                if (extras != null) {
                    onBackground = extras.getBoolean("update_background", false);
                    // When extras request a background update, the same task is queued again with
                    // those extras.
                    if (onBackground) {
                        backgroundWorker.executeTask(loadKey, extras, this);
                    }
                }

                // Auto-download runs once while Downloader's "auto_download_handled" preference is
                // false, and null prefs count as not handled. The flag is set before starting, and
                // onDownloadComplete and the cancel dialog reset it.
                if (autoDownload) {
                    SharedPreferences downloaderPrefs = Downloader.prefs;
                    boolean autoDownloadHandled = downloaderPrefs != null
                            && downloaderPrefs.getBoolean("auto_download_handled", false);
                    if (!autoDownloadHandled) {
                        Downloader.setAutoDownloadHandled(true);
                        if (!downloadComplete) {
                            downloadOrRequestPermission();
                        }
                    }
                }

                if (fromNotification) {
                    fromNotification = false;
                    dispatchDownload(file);
                }
            } else {
                // A failed background refresh leaves the shown content alone. Only a foreground
                // failure puts the error on the loading item.
                boolean onBackground = false;
                Bundle extras = result.extras;
                if (extras != null) {
                    onBackground = extras.getBoolean("update_background", false);
                }
                if (!onBackground) {
                    adapter.loadingItem.setError(result.getMessage());
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onBackgroundTaskCompleted(key, result);
        }
    }

    @Override
    public void onListenResult(boolean isDownloading, Map<String, DownloadService.DownloadInfo> infoMap) {
        // The first callback argument is stored as the download-complete state, and downloadInfo
        // is looked up only when that flag is false; otherwise none is kept.
        downloadComplete = isDownloading;
        downloadInfo = null;
        if (!downloadComplete) {
            if (infoMap != null) {
                downloadInfo = infoMap.get(file.getFileId());
            }
        }

        // Any pending state ends here. Then either the first load starts, or the button is rebound
        // from the new state.
        pendingDownload = false;

        if (!adapter.loaded || adapter.items.isEmpty()) {
            startLoading();
        } else {
            refreshAdapter();

            // A started auto-download that the listener now reports complete gets its
            // post-download action once.
            if (pendingAutoDownload && downloadComplete) {
                pendingAutoDownload = false;
                dispatchDownload(file);
            }
        }
    }

    @Override
    public void onDownloadError(GalleryFile file, boolean willRetry, int reason) {
        // The button stays in downloading state on error. Reason 0 shows "connecting" and -1 shows
        // "downloading", both indeterminate. Any other reason is passed as the progress total
        // beside "0%".
        adapter.bindDownloadButton(file, false, true);
        if (reason == 0) {
            adapter.updateProgress(getString(R.string.connecting), 0, 0, true);
        } else if (reason == -1) {
            adapter.updateProgress(getString(R.string.downloading), 0, 0, true);
        } else {
            adapter.updateProgress("0%", 0, reason, false);
        }
    }

    @Override
    public void onDownloadProgress(GalleryFile file, int read, int total) {
        // Totals 0 and -1 give indeterminate text. Otherwise read 512 of total 2048 gives 0.25,
        // which is rounded to "25%".
        if (total == 0) {
            adapter.updateProgress(getString(R.string.connecting), 0, 0, true);
        } else if (total == -1) {
            adapter.updateProgress(getString(R.string.downloading), 0, 0, true);
        } else {
            double fraction = (float) read / total;
            int progressPercent = (int) Math.round(fraction * 100.0);
            String accessoryText = String.format("%d%%", progressPercent);
            adapter.updateProgress(accessoryText, read, total, false);
        }
    }

    @Override
    public void onDownloadFinished(GalleryFile file, boolean durable) {
        // A full 1-of-1 bar with "saving" shows between the transfer ending and completion.
        adapter.updateProgressDetail(getString(R.string.saving), 1, 1, false, true);
    }

    @Override
    public void onDownloadComplete(GalleryFile file, boolean durable, boolean userCancelled, int reason) {
        pendingAutoDownload = false;
        // A durable result marks completion, shows the tooltip and dispatches the file. A failure
        // that the user did not cancel shows reason 4 or 5 as specific messages and anything else
        // as generic. A user cancel shows nothing.
        if (durable) {
            this.downloadComplete = true;
            Toast.makeText(getContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();

            if (adapter.tooltipView != null) {
                adapter.tooltipView.setVisibility(View.VISIBLE);
            }

            dispatchDownload(file);
        } else if (!userCancelled) {
            int messageResId = R.string.download_failed;

            if (reason == 4) {
                messageResId = R.string.invalid_download_link;
            } else if (reason == 5) {
                messageResId = R.string.file_not_found;
            }

            Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
        // The handled flag is reset on every outcome, and the button is rebound as not
        // downloading.
        Downloader.setAutoDownloadHandled(false);
        adapter.bindDownloadButton(this.file, downloadComplete, false);
    }

    @Override
    public void onAutoDownloadChecked(boolean autoDownload) {
        // Acts only when the checked value is false. A paid app in the "store" build stops here.
        // Otherwise the premium check is posted to the UI thread.
        if (!autoDownload) {
            if (LinksBackend.getApkVersion().equals("store")
                    && file.isPaidApp()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPremiumThenDownload(FileFragment.this);
                }
            });
        }
    }

    public final void startDownload() {
        // A finished download is not repeated. Icons go to the host to save, and other families
        // open the item menu with type 3.
        if (downloadComplete) {
            Downloader.cancelNotification();
            if (file.getFamilyId().equals("icons")) {
                if (listener2 != null) {
                    listener2.onFileSaveRequested(file);
                }
            } else {
                DownloadItem downloadItem = new DownloadItem(file, 3);
                fileHandler.showItemMenu(downloadItem, null);
            }
            return;
        }

        // After the premium requirement passes or is skipped while attached, an APK records
        // "has_store_download". In the "store" build a paid APK then asks the user: yes downloads
        // directly, and no opens login. Any other APK downloads directly. A non-APK goes through
        // checkPremiumThenDownload to FileFragment$1.
        Premium.requirePremiumForFile(getActivity(), file, new Premium.Callback() {
            @Override
            public void onResult(boolean success, boolean skipped, boolean force) {
                if ((success || skipped) && isAdded()) {
                    if (file.isApk()) {
                        SharedPreferences premiumPrefs = Premium.preferences;
                        if (premiumPrefs != null) {
                            premiumPrefs.edit().putBoolean("has_store_download", true).apply();
                        }

                        if (LinksBackend.getApkVersion().equals("store") && file.isPaidApp()) {
                            DialogInterface.OnClickListener ppdListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startDownloadFromFragment(FileFragment.this);
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        openLoginDialog(FileFragment.this);
                                    }
                                }
                            };
                            new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.prefer_download_app_from_store))
                                    .setPositiveButton(R.string.yes, ppdListener)
                                    .setNegativeButton(R.string.no, ppdListener)
                                    .show();
                            return;
                        }
                        startDownloadFromFragment(FileFragment.this);
                    } else {
                        checkPremiumThenDownload(FileFragment.this);
                    }
                }
            }
        });
    }

    public static void checkPremiumThenDownload(FileFragment fragment) {
        Premium.checkPremium(fragment.getActivity(), new FileFragment$1(fragment));
    }

    public final void autoPlayRingtone() {
        if (file == null || !file.isRingtones()) {
            return;
        }
        // Playback needs a completed download or data saving mode 0. When the media button is not
        // bound yet, autoPlayPending is set on the adapter instead.
        if (downloadComplete || ScreenSize.getDataSavingMode() == 0) {
            if (adapter.mediaButton != null) {
                adapter.onClick(adapter.mediaButton);
            } else {
                adapter.autoPlayPending = true;
            }
        }
    }


    public void notifyFileAction(int itemId) {
        // Playable files are not forwarded to the host.
        if (listener2 != null && !file.isPlayable()) {
            listener2.onFileClick(file, itemId);
        }
    }

    public void shareFile() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Status files share only their content text. Other files share the name as subject and
        // "name\nlink", with links.share taking the place of shareUrl when it is non-empty.
        if (file.getFamilyId().equals("status")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, file.content);
        } else {
            String name = file.name;
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, name);

            String share = shareUrl;
            if (file.links != null && file.links.share != null && !file.links.share.isEmpty()) {
                share = file.links.share;
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, name + "\n" + share);
        }

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
    }

    public void showCancelDownloadDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.cancel_this_download)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the handled flag and passes this file's id to
                        // Downloader.downloadById.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Downloader.setAutoDownloadHandled(false);
                            Downloader.downloadById(file.getFileId());
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void openMangaChapter(MangaChapter chapter) {
        if (listener2 != null) {
            listener2.openMangaChapter(file, chapter);
        }
    }

    public void playAudio(File fileInfo) {
        // A null argument plays the current file.
        AudioPlayer.playFile(fileInfo == null ? file : fileInfo);
    }

    public void downloadOrRequestPermission() {

        // An installed app that launches ends the request here. If launching fails, the download
        // path continues.
        if (file.isAppInstalled() && ScreenSize.launchApp(file.app_id)) {
            return;
        }

        // An torvito file with a non-zero id takes over the download request and is handled by the
        // activity.
        if (torvitoFile != null && torvitoFile.id != 0) {
            if (listener2 != null) {
                listener2.onDownloadRequested(torvitoFile);
            }
            return;
        }

        // The message wording depends on whether the download is complete, and it names the app
        // from the SDK's app_name string.
        String message = downloadComplete
                ? String.format(ScreenSize.getString(R.string.storage_content_permission_message), ScreenSize.getString(com.torvito.sdk.R.string.app_name))
                : String.format(ScreenSize.getString(R.string.storage_download_permission_message), ScreenSize.getString(com.torvito.sdk.R.string.app_name));

        // APKs skip the permission request because || short-circuits. Otherwise startDownload runs
        // at once when requestPermission returns true. The onGranted callback also reaches
        // startDownload through beginDownload.
        if (file.isApk() ||
                permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        message, new PermissionsHandler.Callback() {
                            @Override
                            public void onGranted() {
                                beginDownload(FileFragment.this);
                            }
                        })) {
            startDownload();
        }
    }

    public static void startDownloadFromFragment(FileFragment fragment) {
        // When the market opens, a push tag for the family is sent and the button stays disabled.
        // Otherwise the download link opens with "&time=" and the current seconds appended, and
        // the button is re-enabled.
        fragment.adapter.setDownloadEnabled(false);

        if (Downloader.tryOpenMarket(fragment.file)) {
            PushNotification.sendTag(fragment.file.family);
        } else {
            ScreenSize.openUrl(fragment.file.links.download + "&time=" + ScreenSize.getCurrentTimeSeconds());
            fragment.adapter.setDownloadEnabled(true);
        }
    }

    public final void showLoginDialog() {
        LoginDialog dialog = new LoginDialog();
        dialog.listener = new LoginDialog.Listener() {
            @Override
            public void onLoggedIn() {

            }

            @Override
            public void onClosed(boolean loggedIn, boolean dismissed) {
                // A logged-in user with an empty download link downloads directly, and one with a
                // link goes through the premium check again. A user who is not logged in downloads
                // directly.
                if (loggedIn) {
                    if (file.links.download.isEmpty()) {
                        startDownloadFromFragment(FileFragment.this);
                    } else {
                        checkPremiumThenDownload(FileFragment.this);
                    }
                } else {
                    startDownloadFromFragment(FileFragment.this);
                }
            }
        };
        dialog.show(getFragmentManager(), null);
    }

    public final void dispatchDownload(GalleryFile file) {
        // Apps, games, messages, quotes and status open the item menu with DownloadItem type 3.
        // Icons go to the host to save. Any other family does nothing.
        int type = -1;
        switch (file.getFamilyId()) {
            case "apps":
                type = 0;
                break;
            case "games":
                type = 1;
                break;
            case "messages":
                type = 2;
                break;
            case "quotes":
                type = 3;
                break;
            case "status":
                type = 4;
                break;
            case "icons":
                type = 5;
                break;
            default:
                break;
        }

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                DownloadItem appItem = new DownloadItem(file, 3);
                fileHandler.showItemMenu(appItem, null);
                break;
            case 5:
                if (listener2 != null) {
                    listener2.onFileSaveRequested(file);
                }
                break;
            default:
                break;
        }
    }

}
