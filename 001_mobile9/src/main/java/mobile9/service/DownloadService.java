/*
 * Downloads gallery files as a bound Android service, keeping one database row per file and an
 * in-memory map of running downloads. startDownload saves the row and a map entry, then runs a
 * DownloadTask on a shared thread pool. The task streams the HTTP body into the family directory
 * and reports progress. finishDownload then scans or unzips the file by family and saves the final
 * row status. onPostExecute removes the map entry and stops the service once the map is empty.
 * CancelTask deletes a running or recorded download with its file and rows, and getProgress sums
 * the byte counters of the entries in the map.
 */
package mobile9.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.Family;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.ScreenSize;
import mobile9.common.Unzip;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadService extends Service {
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            // Threads are named in creation order, "BackgroundWorker #1", "#2" and so on, shared
            // by every service instance because the factory is static.
            return new Thread(r, "BackgroundWorker #" + counter.getAndIncrement());
        }
    };
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    /**
     * With a bounded queue, the pool runs up to 21 threads, then queues up to 128 tasks, and only
     * then grows toward 41 threads. Beyond that, ThreadPoolExecutor's default policy rejects the
     * task with RejectedExecutionException.
     */
    public static final Executor executor = new ThreadPoolExecutor(
            21, 41, 1, TimeUnit.SECONDS, workQueue, threadFactory);
    public Listener listener;
    /**
     * Keyed by file id; worker threads update entries, the main thread removes them in
     * onPostExecute, and CancelTask removes them from another pool, hence the concurrent map.
     */
    public Map<String, DownloadInfo> downloads = new ConcurrentHashMap<String, DownloadInfo>();
    public IBinder binder = new DownloadBinder(this);

    public class DownloadTask extends AsyncTask<Void, Long, Integer> {

        public GalleryFile file;
        public DownloadTable table;

        /**
         * Holds the byte count at the last published progress, not a time; reportProgress compares
         * byte counts against it.
         */
        public long lastUpdateTime;
        /**
         * Makes reportProgress return at once while an earlier call has not finished.
         */
        public boolean updating;

        /**
         * Runs on the caller's thread and touches the database there; an existing row for the file
         * id is reused, otherwise a new one stores the file as JSON so CancelTask can rebuild it
         * later.
         */
        public DownloadTask(GalleryFile file) {
            this.file = file;

            // see if we have previous record
            Select<DownloadTable> query = new Select<DownloadTable>(DownloadTable.class);
            query.where(new Condition("file_id").eq(this.file.getFileId()));
            table = query.first();
            if (table == null) {
                table = new DownloadTable();
                table.setFileId(this.file.getFileId());
                table.setFamilyId(this.file.family);
                table.setJsonData(App.getGson().toJson(this.file,GalleryFile.class));
                table.setTimestamp(ScreenSize.getCurrentTimeSeconds());
            }
            // Status 1 marks the row as started; finishDownload later replaces it with 3 or -1.
            table.setStatus(1);
            table.save();
        }

        public GalleryFile getFile() {
            return file;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            String server = file.links.download;

            String downloadUrl;
            if (server == null || server.isEmpty()) {
                downloadUrl = null;
            } else {
                downloadUrl = server;
            }

            // Status 4 is returned without finishDownload, so the row keeps status 1 and no family
            // processing runs.
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                return 4;
            }

            Http.Request request = Http.newRequest();
            request.setUrl(LinksBackend.buildDefaultUrl(downloadUrl));
            Call call = request.buildCall();

            FileOutputStream fos = null;
            InputStream in = null;
            Response response = null;
            try {
                File familyDir = new File(FileManager.getFamilyDirPath(this.file));
                // When the target folder is missing, the links are loaded synchronously if needed
                // and directories for all families are created before the file is opened.
                if (!familyDir.exists()) {

                    if (!LinksBackend.isLoaded()) {
                        LinksBackend.getInstance().loadLinks((Bundle) null);
                    }

                    FileManager.prepareDirectories(DownloadService.this, new HashSet<String>(Arrays.asList(Family.getAll())));
                }
                File file = new File(familyDir, FileManager.getFileName(this.file));
                fos = new FileOutputStream(file);

                // begin reading
                int bufsize = 4096;
                byte[] buffer = new byte[bufsize];
                int controlByte;

                response = call.execute();
                long size;

                // An HTML reply is treated as a failed download: the download link is cleared, the
                // market fallback is tried, and the result is 5 for a 404, otherwise 2.
                if((response.header("Content-Type")!=null)&&  response.header("Content-Type").contains("text/html")){
                    this.file.links.download="";
                    Downloader.tryOpenMarket(this.file);
                    if (listener != null) {
                        listener.notifyStatus(this.file, false, 0);
                    }
                    return finishDownload(response.code() == 404 ? 5 : 2);
                }

                if (response.code() == 200) {
                    in = response.body().byteStream();
                    size = response.body().contentLength();
                    DownloadInfo info = downloads.get(this.file.getFileId());
                    if (info != null) {
                        // contentLength is -1 when the server sends no length, and that -1 is
                        // stored here.
                        info.size = (int) size;
                    }
                    if (listener != null) {
                        listener.notifyStatus(this.file, true, (int) size);
                    }
                } else {
                    logError(response, null);
                    if (listener != null) {
                        listener.notifyStatus(this.file, false, 0);
                    }
                    return finishDownload(response.code() == 404 ? 5 : 2);
                }

                reportProgress(0, size);

                long downloaded = 0;
                while ((controlByte = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, controlByte);
                    downloaded += controlByte;
                    reportProgress(downloaded, size);
                    // Cancellation is checked only after each chunk is written, so up to one
                    // 4096-byte buffer may land after cancel is requested.
                    if (isCancelled()) {
                        call.cancel();
                        break;
                    }
                }
                fos.flush();
                // A cancelled download returns 3 without calling finishDownload, leaving the row
                // status at 1.
                if (isCancelled()) {
                    return 3;
                }

                // an unknown content length (-1) counts as complete when anything arrived
                boolean success = size == -1 ? downloaded > 0 : downloaded == size;
                if (success) {
                    // log download reports
                    ScreenSize.logEvent("download", this.file.getFamilyId(), this.file.getFamilyCategoryId());
                } else {
                    logError(response, new Exception("file size = " + downloaded + " / " + size));
                }

                // end reading
                return finishDownload(success ? 1 : 2);
            } catch (IOException e) {
                logError(response, e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) {
                }
            }

            // Reached only after an IOException, since every other path returns inside the try; a
            // null response means the failure came before any reply.
            return isCancelled() ? 3 : finishDownload(response != null && response.code() == 404 ? 5 : 2);
        }

        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // The long values are narrowed to int before reaching the listener.
            int downloaded = values[0].intValue();
            int size = values[1].intValue();

            if (listener != null) {
                listener.notifyProgress(file, downloaded, size);
            }
        }

        @Override
        public void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);

            // Runs on the main thread. A cancelled AsyncTask does not get this call, so CancelTask
            // removes its own entry from the map instead.
            downloads.remove(file.getFileId());
            if (listener != null) {
                listener.notifyFinished(this.file, statusCode == 1, false, statusCode);
            }
            if (statusCode == 1) {
                Update.notifyUpdateState(DownloadService.this.getApplicationContext());
            }

            if (downloads.isEmpty()) {
                // The service stops itself only after the last download has finished and been
                // removed from the map.
                stopSelf();
            }
        }

        /**
         * Runs on the worker thread, so notifyResult fires off the main thread. Statuses other
         * than 1 (2 and 5 here) skip family processing and save the row as -1.
         */
        public final Integer finishDownload(int status) {
            boolean success = status == 1;

            if (listener != null) {
                listener.notifyResult(this.file, success);
            }
            File fileTmp=null;
            if (success) {
                // Families not listed keep the downloaded file as it is.
                switch (this.file.getFamilyId()) {
                    case "wallpapers":
                        //scan file to make available on the phone
                        MediaScanner scanner = new MediaScanner(DownloadService.this,
                                new File[]{FileManager.getLocalFile((mobile9.backend.model.File) file)});
                        scanner.connect();
                        break;
                    case "icons":
                    case "stickers":
                    case "manga":
                    case "audiobooks":
                    case "chat":
                        // Archives are extracted, then each extracted file is renamed as
                        // fileId_NNN.ext.
                        Result result = Unzip.unzip(file);
                        if (result.isSuccess()) {
                            String directory = FileManager.getLocalFile((mobile9.backend.model.File) file).getParent();
                            Unzip.UnzipResult data = (Unzip.UnzipResult) result.data;

                            // rename files to simpler name
                            String format = "%s_%03d.%s";
                            String newName;
                            String name;
                            String ext;
                            int index;
                            int fileIndex = 0;
                            for (String filePath : data.files) {
                                // remove unwanted files
                                File f = new File(filePath);
                                name = f.getName();
                                // Files whose names start with "mobile9." are deleted and not
                                // counted.
                                if (name.startsWith("mobile9.")) {
                                    f.delete();
                                    continue;
                                }

                                // rename remaining ones
                                index = name.lastIndexOf('.');
                                // Files without an extension are left in place and do not advance
                                // the counter.
                                if (index == -1) {
                                    continue;
                                }

                                ext = name.substring(index + 1);
                                // For example, file id "abc" and the third kept file with
                                // extension png give "abc_003.png".
                                newName = String.format(format, file.getFileId(), ++fileIndex, ext);
                                f.renameTo(new File(directory,newName));
                            }

                            // remove unwanted folder
                            for (String directoryPath : data.directories) {
                                // File.delete removes a directory only if it is empty, so the
                                // renames above must run first.
                                new File(directoryPath).delete();
                            }

                            // mark as unzipped
                            table.setUnzippedFiles(fileIndex);
                        } else {
                            // cannot unzip file, delete it and mark as failed
                            FileManager.getLocalFile((mobile9.backend.model.File) file).delete();
                            // A failed unzip turns the whole result into a failure, so the row is
                            // saved as -1 even though the download itself completed.
                            success = false;
                        }
                        break;
                }
            }
            // Status 3 marks a finished download and -1 any failure that reaches this method.
            table.setStatus(success
                    ? 3
                    : -1);
            table.save();

            // Only for successful downloads whose link contains "/bff/": the value of links.file
            // is written to a hidden file named "." + fileId + "." + ext in the category
            // directory.
            if (success && file.links.download.contains("/bff/")){
                fileTmp= new File(FileManager.getDirectoryPath(file.getFamilyId(), file.getFamilyCategoryId()) , "."+file.getFileId()+"."+file.ext);
                FileOutputStream fileOutputStream = null;
                OutputStreamWriter outputStreamWriter = null;

                try {
                    fileOutputStream = new FileOutputStream(fileTmp);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.write(file.links.file);
                    outputStreamWriter.close();
                    fileOutputStream.flush();
                } catch (FileNotFoundException e) {

                } catch (IOException e) {

                } finally {
                    if (outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException ignored) {

                        }
                    }
                    if(fileOutputStream != null){
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {

                        }
                    }
                }
            }

            return status;
        }

        /**
         * Called from the download loop. For example, the first call with 0 bytes publishes
         * nothing (0 - 0 is not above 10000). After three 4096-byte chunks, 12288 is, so progress
         * publishes and the mark moves to 12288. The next publish needs more than 10000 further
         * bytes, so the last bytes may never be published.
         */
        public final void reportProgress(long downloadedBytes, long totalBytes) {

            if (updating) {
                return;
            }
            updating = true;

            // save progress here
            DownloadInfo info = downloads.get(file.getFileId());
            // The map entry is updated on every call, even when the listener update is throttled,
            // so getProgress sees current byte counts.
            if (info != null) {
                info.downloaded = (int) downloadedBytes;
            }

            // throttle updates
            if ((downloadedBytes - lastUpdateTime) > 10 * 1000) {
                lastUpdateTime = downloadedBytes;

                publishProgress(downloadedBytes, totalBytes);
            }
            updating = false;
        }

        /**
         * Builds a message such as "status = 404 Not Found|location = null|error = ...", leaving
         * out the response or error parts that are null, and sends it as a "download_error" event.
         */
        public final void logError(Response response, Exception e) {
            StringBuilder message = new StringBuilder();
            if (response != null) {
                message.append("status = ").append(response.code()).append(" ").append(response.message()).append("|");
                message.append("location = ").append(response.header("location")).append("|");
            }
            if (e != null) {
                message.append("error = ").append(e.getMessage());
            }
            ScreenSize.logEvent("log", "download_error", message.toString());
        }
    }

    /**
     * Callbacks arrive on different threads: notifyStatus and notifyResult from the worker thread,
     * notifyProgress and notifyFinished from the main thread, and a cancel's notifyFinished from
     * the cancel pool.
     */
    public interface Listener {
        public void notifyStatus(GalleryFile file, boolean ready, int size);

        public void notifyProgress(GalleryFile file, int downloaded, int size);

        /**
         * errorCode is the task status: 1 finished, 2 failed, 3 cancelled, 4 no link, 5 not found.
         * isDeleting is true only for a cancel.
         */
        public void notifyFinished(GalleryFile file, boolean result, boolean isDeleting, int errorCode);

        public void notifyResult(GalleryFile file, boolean result);
    }

    /**
     * Totals across all running downloads, filled by getProgress.
     */
    public static class CurrentProgress {
        public int downloadedTotal;
        public int sizeTotal;

        public int percent;
    }

    /**
     * Per-download byte counters written by the worker thread and read by getProgress, plus the
     * task so a cancel can reach it.
     */
    public static class DownloadInfo {
        public int downloaded;
        public int size;

        public DownloadTask task;

        public DownloadInfo(DownloadTask task) {
            this.task = task;

            downloaded = 0;
            size = 0;
        }

        public DownloadTask getTask() {
            return task;
        }
    }

    public class CancelTask extends AsyncTask<Void, Void, Void> {

        public String fileId;

        public CancelTask(String fileId) {
            this.fileId = fileId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            GalleryFile file = null;

            // check in-progress first, then failed downloads
            DownloadInfo info = downloads.remove(fileId);
            if (info != null) {
                DownloadTask task = info.getTask();

                // cancel(true) may interrupt the worker; the read loop also sees isCancelled and
                // cancels the HTTP call.
                task.cancel(true);
                file = task.getFile();
            } else {
                // check failed downloads
                Select<DownloadTable> query = new Select<DownloadTable>(DownloadTable.class);
                query.where(new Condition("file_id").eq(fileId));
                DownloadTable downloadTable = query.first();
                if (downloadTable != null) {
                    // A download that is not running is rebuilt from the JSON saved by the
                    // DownloadTask constructor; if there is no row either, nothing is deleted and
                    // no callback fires.
                    file = App.getGson().fromJson(downloadTable.getJsonData(), GalleryFile.class);
                }
            }

            // delete file and record
            if (file != null) {
                File f = FileManager.getLocalFile((mobile9.backend.model.File) file);
                if (f.exists()) {
                    f.delete();
                }
                // Removes every row for this file id, not only the first.
                SugarRecord.deleteAll(DownloadTable.class, "file_id = ?",
                        fileId);

                // fire callback to UI
                if (listener != null) {
                    listener.notifyFinished(file, false, true, 3);
                }
            }

            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Map<String, DownloadInfo> getDownloads() {
        return downloads;
    }

    public void startDownload(final GalleryFile file) {
        // A second request for a file already running is rejected by notifyStatus with ready
        // false, without starting anything.
        if (downloads.containsKey(file.getFileId())) {
            if (listener != null) {
                listener.notifyStatus(file, false, 0);
            }
        } else {
            // Creating the task saves the database row before the map entry is added and the task
            // starts.
            DownloadTask task = new DownloadTask(file);
            downloads.put(file.getFileId(), new DownloadInfo(task));

            task.executeOnExecutor(executor);
        }
    }

    public void cancelDownload(String fileId) {
        CancelTask task = new CancelTask(fileId);
        // Runs on AsyncTask's shared pool rather than the download executor, so a cancel does not
        // wait in the queue behind pending downloads.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public CurrentProgress getProgress() {
        CurrentProgress currentProgress = new CurrentProgress();

        for (DownloadInfo info : downloads.values()) {
            currentProgress.downloadedTotal += info.downloaded;
            currentProgress.sizeTotal += info.size;
        }

        // The float cast avoids integer division: 5000 of 20000 bytes gives 0.25 × 100 = 25. With
        // an empty map the total is 0, 0/0f is NaN, and Math.round returns 0.
        currentProgress.percent = (int) Math.round((double) (currentProgress.downloadedTotal / (float) currentProgress.sizeTotal) * 100.0);

        return currentProgress;
    }
}
