/*
 * Wraps a bound DownloadService in static state so the rest of the app can start or cancel
 * downloads, show one shared progress notification and receive download events. Calls made before
 * the service is bound are queued in pendingFiles and pendingIds, and serviceConnection replays
 * them once binding completes. Service callbacks go through serviceListener. It updates
 * notification id 1, filters events by fileIdFilter and forwards them to the single registered
 * Listener, mostly on the main thread. While downloads run, a Timer-driven NotifTask refreshes the
 * progress once a second. init must run first, because every other path uses the context,
 * notification manager and builder it stores.
 */
package mobile9.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadBinder;
import mobile9.service.DownloadService;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Facade for interacting with DownloadService. This class initializes downloader notification and provides
 * methods for download management. This class registers a download listener for all download operations.
 * If a single file download listener is needed, use Downloader.setListenerForFile method.
 */
public class Downloader {
    /**
     * Callbacks for download activity. Only one instance is held at a time, and setting a new one
     * replaces the old. onDownloadError, onDownloadComplete and onDownloadFinished reach it on the
     * main thread. onDownloadProgress runs on whatever thread the service reports from.
     * onAutoDownloadChecked may come from a background task.
     */
    public interface Listener {
        void onDownloadError(GalleryFile file, boolean completed, int errorCode);

        void onDownloadProgress(GalleryFile file, int downloadedPercent, int downloadSpeed);

        void onDownloadComplete(GalleryFile file, boolean completed, boolean cancelled, int errorCode);

        void onListenResult(boolean enabled, Map<String, DownloadService.DownloadInfo> downloads);

        void onAutoDownloadChecked(boolean playStore);

        void onDownloadFinished(GalleryFile file, boolean success);
    }

    /**
     * An empty string lets events for every file pass. Otherwise only events whose getFileId
     * equals it reach the listener. It is set together with listener by setListenerForFile.
     */
    public static String fileIdFilter;
    public static SharedPreferences prefs;
    public static NotificationManager notificationManager;
    public static NotificationCompat.Builder notificationBuilder;
    public static Context appContext;
    public static Timer timer;
    public static DownloadService downloadService;
    public static Listener listener;
    /**
     * Downloads requested before the service is bound, drained and cleared in onServiceConnected.
     * Duplicates collapse according to GalleryFile's equals.
     */
    public static Set<GalleryFile> pendingFiles = new HashSet<>();
    /**
     * File ids to cancel once the service binds. They are handled after pendingFiles in
     * onServiceConnected.
     */
    public static Set<String> pendingIds = new HashSet<>();
    /**
     * Holds a Play Store check result that arrived while no listener was set: -1 means none, 1
     * means available and 0 means not available. ListenTask delivers it and resets it.
     */
    public static int pendingResult = -1;

    /**
     * Binding callback shared by startDownload and downloadById. On connect it attaches
     * serviceListener before replaying queued work, so the replayed downloads already report
     * through it.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((DownloadBinder) service).service;
            downloadService.setListener(serviceListener);

            // start downloads for pending files
            GalleryFile lastPending = null;
            // Starts are replayed before cancels, so an id queued for cancellation can stop a file
            // queued in the same batch. HashSet order is unspecified, so lastPending is whichever
            // file the loop visits last, not necessarily the most recently requested one.
            for (GalleryFile f : pendingFiles) {
                lastPending = f;
                downloadService.startDownload(f);
            }
            pendingFiles.clear();

            // cancel downloads for pending ids
            for (String id : pendingIds) {
                downloadService.cancelDownload(id);
            }
            pendingIds.clear();

            // The notification is shown here rather than in startDownload because
            // showDownloadNotification reads the bound service's downloads map.
            if (lastPending != null) {
                showDownloadNotification((File) lastPending);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, later startDownload and downloadById calls queue their
            // work and bind again.
            downloadService = null;
        }
    };

    /**
     * Receives service events, which may arrive off the main thread. Each method except
     * notifyResult checks listener and fileIdFilter before forwarding.
     */
    public static DownloadService.Listener serviceListener = new DownloadService.Listener() {
        @Override
        public void notifyStatus(final GalleryFile file, final boolean cancelled, final int errorCode) {
            if (listener == null) return;

            if (!fileIdFilter.isEmpty() && !fileIdFilter.equals(file.getFileId())) return;

            // The listener is checked again inside the posted Runnable because it may be cleared
            // before the main thread runs it. The second argument carries the service's cancelled
            // flag.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadError(file, cancelled, errorCode);
                    }
                }
            });
        }

        @Override
        public void notifyProgress(GalleryFile file, int downloadedPercent, int downloadSpeed) {
            if (listener == null) return;

            if (!fileIdFilter.isEmpty() && !fileIdFilter.equals(file.getFileId())) return;

            listener.onDownloadProgress(file, downloadedPercent, downloadSpeed);
        }

        // Updates the shared notification first, whether or not a listener is set. It then
        // forwards the event under the same filter as the other callbacks.
        @Override
        public void notifyFinished(final GalleryFile file, final boolean completed, final boolean cancelled,
                                       final int errorCode) {
            if (downloadService != null) {
                Map<String, DownloadService.DownloadInfo> downloads = downloadService.getDownloads();
                if (downloads != null) {
                    // When the finished download was the last one, the refresh timer is stopped so
                    // it cannot overwrite the final state. startDownload creates a new timer on
                    // the next request.
                    if (downloads.isEmpty()) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        // no downloads left
                        if (cancelled) {
                            // A cancelled last download removes the notification entirely instead
                            // of leaving a final message.
                            notificationManager.cancel(1);
                        } else {
                            if (completed) {
                                // Only a completed download gets a tap action carrying this file's
                                // details. A failed one keeps the content intent that was last
                                // set.
                                notificationBuilder.setContentIntent(createResultIntent((File) file));
                            }

                            String title = ScreenSize.getString(completed ? R.string.download_completed :
                                    R.string.download_failed);
                            // Specific error codes replace the generic text. For example, with
                            // completed false and errorCode 5, the text becomes the file-not-found
                            // string instead of the download-failed one.
                            if (errorCode == 4) {
                                title = ScreenSize.getString(R.string.invalid_download_link);
                            } else if (errorCode == 5) {
                                title = ScreenSize.getString(R.string.file_not_found);
                            }

                            notificationBuilder.setWhen(System.currentTimeMillis());
                            // A max of zero with indeterminate false removes the progress bar left
                            // by NotifTask.
                            notificationBuilder.setProgress(0, 0, false);
                            notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
                            notificationBuilder.setContentText(title);
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    } else {
                        // there are still pending downloads, update title
                        Map.Entry<String, DownloadService.DownloadInfo> entry = downloads.entrySet().iterator().next();
                        // The notification is titled with the first remaining entry in the map's
                        // iteration order.
                        DownloadService.DownloadInfo info = entry.getValue();
                        notificationBuilder.setContentTitle(info.task.file.name);
                        notificationManager.notify(1, notificationBuilder.build());
                    }
                }
            }

            if (listener == null) return;

            if (!fileIdFilter.isEmpty() && !fileIdFilter.equals(file.getFileId())) return;

            if (completed) {
                // This is reached only when a listener is set and the filter passes, so
                // completions while nothing listens send no tag.
                PushNotification.sendTag(file.family);
            }

            // Delivers synchronously when already on the main thread. Otherwise it posts the call
            // and re-checks listener when it runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onDownloadComplete(file, completed, cancelled, errorCode);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadComplete(file, completed, cancelled, errorCode);
                        }
                    }
                });
            }
        }

        @Override
        public void notifyResult(final GalleryFile file, final boolean hasProgress) {
            // Always posted, and not filtered by fileIdFilter, so every file's result reaches the
            // listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadFinished(file, hasProgress);
                    }
                }
            });
        }
    };

    /**
     * Must run before any other method, since they all use the appContext, notificationManager or
     * notificationBuilder stored here. The builder is shared and changed by every later
     * notification update.
     */
    public static void init(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same channel id is passed to the builder on every API level. The channel itself is
        // created only on Android 8.0 and later, where channels exist.
        String channelId = ScreenSize.getPackageName() + "_channel_sync";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = ScreenSize.getPackageName() + "_channel";
            String description = ScreenSize.getPackageName() + "_syncing_channel";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{1000});

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        // The default tap action opens MainActivity without file details.
        builder.setContentIntent(createResultIntent(null));
        notificationBuilder = builder;
    }

    /**
     * All download notifications use id 1, so this removes the single shared one.
     */
    public static void cancelNotification() {
        notificationManager.cancel(1);
    }

    /**
     * Requests a download, binding the service when needed. It starts the one-second NotifTask
     * refresh if that is not already running.
     */
    public static void startDownload(GalleryFile file) {
        if (downloadService == null) {
            // While the service is unbound, each call adds to the queue and asks to bind again
            // with the same connection.
            pendingFiles.add(file);
            Intent serviceIntent = new Intent(appContext, DownloadService.class);
            appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            downloadService.startDownload(file);
        }

        // Only one timer runs at a time, because notifyFinished cancels it and clears it when the
        // last download ends. A delay of 0 and a period of 1000 ms make the first refresh
        // immediate.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new NotifTask(), 0, 1000);
        }

        // when the service is not bound yet, the notification is shown once it connects
        if (downloadService != null) showDownloadNotification((File) file);
    }

    /**
     * Cancels the service's download for fileId, or queues the id for cancellation until the
     * service binds.
     */
    public static void downloadById(String fileId) {
        if (downloadService == null) {
            pendingIds.add(fileId);
            Intent serviceIntent = new Intent(appContext, DownloadService.class);
            appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            downloadService.cancelDownload(fileId);
        }
    }

    public static boolean hasActiveDownloads() {
        // Returns false while unbound, even if downloads are waiting in pendingFiles.
        return downloadService != null && downloadService.getDownloads().size() > 0;
    }

    public static boolean isAutoDownloadHandled() {
        // Returns false when init has not run yet or the flag was never stored.
        return prefs != null && prefs.getBoolean("auto_download_handled", false);
    }

    public static void setAutoDownloadHandled(boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean("auto_download_handled", value).apply();
        }
    }

    /**
     * Open the market page of an app {@code file}, unless the file has its own download link and
     * the member backend does not prefer Google Play. When opened, the event is tracked and the
     * Play Store page is checked in the background.
     *
     * @param file to open in Google Play
     * @return true if the market page was opened, false otherwise
     */
    public static boolean tryOpenMarket(GalleryFile file) {
        // Returns false without opening anything when Google Play is not preferred and the file
        // has its own download link. When Google Play is preferred, the market URL is tried even
        // if a link exists.
        if (!MemberBackend.isPreferGooglePlay() && !file.links.download.isEmpty()) {
            return false;
        }

        boolean openedSuccessfully = false;

        String gpURL = file.getMarketUrl();
        // Requires an app file, a market URL and a successful openUrl. Only then is the event
        // logged and the background check started.
        if (file.isApp() && gpURL != null && openUrl(gpURL)) {
            // we let google play handle the download
            openedSuccessfully = true;
            ScreenSize.logEvent("download", file.getFamilyId(), file.getFamilyCategoryId());

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            AsyncTask<Void, Void, Void> checkTask = new PlayStoreTask(file);
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return openedSuccessfully;
    }

    public static boolean openUrl(String url) {
        if (url != null) {
            // This scheme is treated the same as a URL no app can handle: false is returned and no
            // activity starts.
            if (url.startsWith("suspended://")) {
                // suspended links are not opened
                return false;
            }

            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // The flag is needed because appContext is not an Activity, and Android rejects
                // starting an activity from such a context without a new task flag.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse(url));
                appContext.startActivity(viewIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Listens to every file, since an empty filter lets all events through.
     */
    public static void setListener(final Listener listener) {
        setListenerForFile("", listener);
    }

    /**
     * Replaces the single listener. A null listener also resets the filter, so later events stop
     * at the listener check. A non-null one starts ListenTask, which reports whether fileId is
     * already downloaded and delivers any held Play Store result.
     */
    public static void setListenerForFile(String fileId, Listener listener) {
        Downloader.listener = listener;

        if (Downloader.listener == null) {
            fileIdFilter = "";
        } else {
            fileIdFilter = fileId;

            AsyncTask<Void, Void, Boolean> listenTask = new ListenTask();
            listenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the most recently modified filehub_*.apk directly inside dir. It returns null when
     * dir is null, cannot be listed, or holds no match. For example, with matches modified at 100
     * and 250, the one at 250 wins, and equal times keep the first one listed.
     */
    public static java.io.File findLatestApk(java.io.File dir) {
        java.io.File latestFile = null;

        if (dir != null) {
            java.io.File[] files = dir.listFiles();
            if (files != null) {
                for (java.io.File listFile : files) {
                    String fileName = listFile.getName();
                    if (fileName.startsWith("filehub_") && fileName.endsWith(".apk")) {
                        if (latestFile == null || latestFile.lastModified() < listFile.lastModified()) {
                            latestFile = listFile;
                        }
                    }
                }
            }
        }

        return latestFile;
    }

    /**
     * Needs a bound service, since it reads the downloads map. startDownload calls it only once
     * downloadService is set.
     */
    public static void showDownloadNotification(File file) {
        Map<String, DownloadService.DownloadInfo> downloads = downloadService.getDownloads();
        int downloadCount = downloads != null ? downloads.size() : 0;

        // With more than one download, only the title and count text change, keeping the progress
        // bar NotifTask last set; three downloads fill the count string with 3. A single download
        // starts as an indeterminate bar with the connecting text.
        if (downloadCount > 1) {
            notificationBuilder.setContentTitle(file.name);
            notificationBuilder.setContentText(String.format(ScreenSize.getString(R.string.num_files_downloading),
                    downloadCount));
        } else {
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentTitle(file.name);
            notificationBuilder.setContentText(ScreenSize.getString(R.string.connecting));
        }

        // Tapping opens MainActivity with this file's details, replacing the intent from earlier
        // updates.
        notificationBuilder.setContentIntent(createResultIntent(file));
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Runs once a second on the Timer's own thread and redraws the shared notification with the
     * service's overall progress.
     */
    static class NotifTask extends TimerTask {
        public NotifTask() {
        }

        @Override
        public void run() {
            if (downloadService != null) {
                Map<String, DownloadService.DownloadInfo> downloads = downloadService.getDownloads();
                if (downloads != null) {
                    int downloadCount = downloads.size();
                    DownloadService.CurrentProgress progress = downloadService.getProgress();
                    // Skips updates until the service knows a total size, so the connecting state
                    // set by showDownloadNotification stays visible.
                    if (progress.sizeTotal == 0) {
                        return; // nothing yet
                    }

                    // With 1 download the plain downloading string is used. With 4 downloads the
                    // count string is formatted with 4.
                    String title = downloadCount > 1 ? String.format(
                            ScreenSize.getString(R.string.downloading_num_files), downloadCount) :
                            ScreenSize.getString(R.string.downloading);

                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                    // The max is the total size and the progress is the downloaded amount, both
                    // taken from the same CurrentProgress snapshot.
                    notificationBuilder.setProgress(progress.sizeTotal, progress.downloadedTotal, false);
                    notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    notificationBuilder.setVibrate(new long[]{1000});
                    // Together with the lights and vibration set above, this alerts only on the
                    // first post of the notification, not on each one-second refresh.
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationBuilder.setContentText(String.format(ScreenSize.getString(R.string.downloading_percent), title,
                            progress.percent));
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * Checks in the background whether the filtered file has a download row with status 3 whose
     * data is on disk. It then reports the answer on the main thread.
     */
    private static class ListenTask extends AsyncTask<Void, Void, Boolean> {
        private ListenTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no file filter there is nothing to look up, so the result is false.
            if (fileIdFilter.isEmpty()) {
                return false;
            }

            Select<DownloadTable> query = new Select<>(DownloadTable.class);
            Condition fileIdCondition = new Condition("file_id");
            fileIdCondition.eq(fileIdFilter);
            Condition statusCondition = new Condition("status");
            statusCondition.eq(Integer.valueOf(3));
            query.where(new Condition[]{fileIdCondition, statusCondition});
            // Only the first matching row is used. Its stored JSON is parsed back into a File to
            // find where the data lives.
            DownloadTable task = (DownloadTable) query.first();
            if (task != null) {
                File file = App.getGson().fromJson(task.getJsonData(), File.class);
                if (file == null || file.getFamilyId() == null) {
                    return false; // valid File object is required
                }

                // Files in these families count as present when a first chunk exists: for file id
                // 42, any file in the folder whose name starts with 42_001. matches. Other
                // families need the single file from getLocalFile.
                switch (file.getFamilyId()) {
                    case "chat":
                    case "icons":
                    case "stickers":
                    case "audiobooks":
                    case "manga":
                        java.io.File dir = FileManager.getLocalFile(file).getParentFile();
                        String prefix = String.format("%s_001.", file.getFileId());
                        java.io.File[] children = dir.listFiles();
                        // An empty or unlistable folder means nothing was downloaded.
                        if (children == null || children.length <= 0) {
                            return false;
                        }

                        children = dir.listFiles();
                        for (java.io.File child : children) {
                            if (child.getName().startsWith(prefix)) {
                                return true;
                            }
                        }

                        return false;
                    default:
                        java.io.File localFile = FileManager.getLocalFile(file);
                        return localFile.exists();
                }
            }

            return false;
        }

        /**
         * Runs on the main thread. The downloads map stays null when the service is not bound.
         */
        @Override
        protected void onPostExecute(Boolean enabled) {
            if (listener != null) {
                Map<String, DownloadService.DownloadInfo> downloads = null;
                if (downloadService != null) {
                    downloads = downloadService.getDownloads();
                }

                listener.onListenResult(enabled, downloads);

                // Delivers a Play Store check that finished while no listener was set, then clears
                // it so it is reported only once.
                if (pendingResult != -1) {
                    listener.onAutoDownloadChecked(pendingResult == 1);
                    setPendingResult(-1);
                }
            }
        }
    }

    /**
     * Probes the app's Play Store page and reports whether it is available. It runs on a
     * thread-pool thread, so the listener is called off the main thread here.
     */
    private static class PlayStoreTask extends AsyncTask<Void, Void, Void> {
        public File targetFile;

        public PlayStoreTask(File targetFile) {
            this.targetFile = targetFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Request.Builder rb = new Request.Builder();
            // The details URL is built from app_id and passed through Config.getCustomUrl before
            // use.
            rb.url(Config.getCustomUrl(String.format("https://play.google.com/store/apps/details?id=%s", targetFile.app_id)));
            Request request = rb.build();
            // A network failure skips both delivering and storing, so no auto-download result is
            // reported for this file.
            try {
                OkHttpClient httpClient = new OkHttpClient();
                // Any 2xx status counts as available: 200 / 100 is 2, while 404 / 100 is 4.
                boolean availableOnPlay = httpClient.newCall(request).execute().code() / 100 == 2;
                if (listener != null) {
                    listener.onAutoDownloadChecked(availableOnPlay);
                } else {
                    // Stored as 1 or 0 when no listener is set, and ListenTask hands it over
                    // later.
                    setPendingResult(availableOnPlay ? 1 : 0);
                }

                // Only when the app is on the Play Store and a download link exists is that link
                // requested through LinksBackend.buildDefaultUrl. The response body is not read.
                if (availableOnPlay && targetFile.links.download != null && !targetFile.links.download.isEmpty()) {
                    Request trackRequest = new Request.Builder().url(LinksBackend.buildDefaultUrl(targetFile.
                            links.download)).build();
                    Call trackCall = httpClient.newCall(trackRequest);
                    if (trackCall.execute().code() / 100 == 2) {
                        trackCall.cancel();
                    }
                }
            } catch (IOException e) {
                // errors can be ignored
            }

            return null;
        }
    }

    /**
     * Builds the notification tap action. Request code 1 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and replaces its extras, so the latest call decides what a tap opens, even for
     * notifications already shown.
     */
    public static PendingIntent createResultIntent(File file) {
        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        notificationIntent.putExtra("from_progress_notif", true);
        // With null, only the from_progress_notif flag is set. Otherwise the file travels as JSON.
        if (file != null) notificationIntent.putExtra("notif_file_info", App.getGson().toJson(file, File.class));
        return PendingIntent.getActivity(appContext, 1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the value it stores, so a caller can assign and use it in one expression.
     */
    public static int setPendingResult(int pendingResult) {
        Downloader.pendingResult = pendingResult;
        return pendingResult;
    }
}
