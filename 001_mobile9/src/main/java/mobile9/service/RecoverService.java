/*
 * Rebuilds the download table from files already on storage, then fills in each file's details
 * from the gallery backend. A first launch walks every family folder, normalising names through
 * indexFile and saving a status -2 row per id; later launches reload those rows. scheduleRecovery
 * waits for LinksBackend's links, and recoverDownloads drops families the backend no longer lists.
 * Once a network is present, processNextBatch starts a GetInfoTask per queued id, which stores
 * fetched file JSON with status 3 or deletes the row.
 */
package mobile9.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class RecoverService extends IntentService {

    /**
     * Resolves one file id to a backend URL, requests it and updates or removes that id's download
     * row. Runs on the AsyncTask thread pool, so many run at once and can outlive onHandleIntent.
     */
    private class GetInfoTask extends AsyncTask<Void, Void, Void> {
        public String fileId;

        public GetInfoTask(String fileId) {
            this.fileId = fileId;
        }

        /**
         * Tries three routes in order: a numeric id maps to the gallery /f/ page; a non-numeric id
         * in the apps or games family maps to the /asf/ page; any other id is looked up in a
         * hidden file in the family folder whose contents become the URL. Returns null when none
         * yields one.
         */
        public final String resolveUrl(String fileId, DownloadTable tableEntry) {
            // With no table row these stay empty, so the apps/games route cannot apply.
            String familyId = "";
            String categoryId = "";

            if (tableEntry != null) {
                familyId = tableEntry.getFamilyId();
                categoryId = tableEntry.getFamilyCategoryId();
            }

            try {
                // Integer.parseInt runs before the format, so a non-numeric id throws before
                // fileId is reassigned and the original id reaches the code below. For "1234" the
                // page is /f/1234/.
                fileId = String.format("https://gallery.mobile9.com/f/%s/",
                        Integer.parseInt(fileId));
                fileId = LinksBackend.buildUrl(fileId, null);

                return fileId;
            } catch (NumberFormatException exc) {

            }

            switch (familyId) {
                case "apps":
                case "games":
                    return LinksBackend.buildUrl(String.format("https://gallery.mobile9.com/asf/%s/", fileId), null);
            }

            // only the first file whose name starts with ".<id>." is read
            String startValue = ".". concat(this.fileId).concat(".");
            File dir = new File(FileManager.getDirectoryPath(familyId, categoryId));
            // listFiles returns null when the folder does not exist, and the loop then throws;
            // doInBackground catches that and treats it as no URL.
            File[] foundFiles = dir.listFiles();

            String json = null;

            for (File file : foundFiles) {
                if (file.getName().startsWith(startValue)) {
                    FileInputStream fis = null;
                    BufferedReader br = null;
                    try {
                        fis = new FileInputStream(file);
                        br = new BufferedReader(new InputStreamReader(fis));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        try {
                            // Lines are joined without separators, so a multi-line file becomes
                            // one string handed to buildUrl.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            br.close();
                            json = sb.toString();

                        } catch (IOException e) {
                        }
                    } catch (FileNotFoundException e) {
                    } finally {
                        try {
                            if (br != null)
                                br.close();
                        } catch (IOException ignored) {
                        }
                        try {
                            if (fis != null)
                                fis.close();
                        } catch (IOException ignored) {
                        }
                    }

                    break;
                }
            }

            if (json != null) {
                return LinksBackend.buildUrl(json, null);
            }

            return null;
        }

        @Override
        public Void doInBackground(Void... voidList) {
            // The first row with this file_id, or null if the id has no row.
            Select<DownloadTable> select = new Select<>(DownloadTable.class);
            select.where(new Condition("file_id").eq(fileId));
            DownloadTable tableEntry = select.first();
            Result result = null;

            // Ids containing % are never looked up, which leaves result null and deletes the row
            // below.
            if (!fileId.contains("%")) {
                try {
                    String url = resolveUrl(fileId, tableEntry);

                    if (url != null) {
                        Http.Request request = Http.newRequest();
                        request.setUrl(url);
                        result = request.execute();
                    }
                } catch (Exception exc) {

                }
            }

            // A null result covers no URL, a skipped id and any exception; the row is removed so
            // the id is not retried. A non-null result that is not a success keeps the row at
            // status -2.
            if (result == null) {
                if (tableEntry != null)
                    tableEntry.delete();
            } else if (result.isSuccess()) {
                String json = (String) result.data;

                GalleryFileResponse response = null;
                try {
                    response = App.getGson().fromJson(json, GalleryFileResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }

                // Only a parsed response with status "ok" updates the row; a malformed body or any
                // other status leaves it untouched.
                if (response != null && response.status.equals("ok")) {

                    if (tableEntry != null) {
                        GalleryFile f = response.file;

                        tableEntry.setJsonData(App.getGson().toJson(f, GalleryFile.class));
                        // Status 3 replaces the -2 set when the file was found on disk, so later
                        // launches no longer reload this row.
                        tableEntry.setStatus(3);

                        try {
                            tableEntry.save();
                        } catch (SQLiteException sqExc) {
                        }
                    }
                }
            }

            return null;
        }

    }

    /**
     * Family id to file ids found on disk or reloaded from status -2 rows; every batch draws its
     * ids from here.
     */
    public Map<String, Set<String>> familyFiles = new HashMap<>();
    /**
     * File id to the number of numbered parts indexFile has seen in the four families whose files
     * keep an id_NNN name; keyed by id only, not by family.
     */
    public Map<String, Integer> unzippedCounts = new HashMap<>();
    /**
     * File id to last-modified time in seconds, written into each new row.
     */
    public Map<String, Integer> timestamps = new HashMap<>();
    /**
     * Set only while recoverDownloads waits offline; onDestroy unregisters it.
     */
    public BroadcastReceiver connectivityReceiver;
    /**
     * Old and new paths of renamed media files, handed to MediaScanner after the disk walk.
     */
    public List<File> scannedFiles = new ArrayList<>();

    /**
     * Ids not yet handed to a batch; refilled from familyFiles whenever it is empty.
     */
    public List<String> pendingIds = new ArrayList<>();
    /**
     * Ids moved out of pendingIds, at most 100 per call of processNextBatch; each id held here
     * gets a GetInfoTask.
     */
    public List<String> batchIds = new ArrayList<>();

    public RecoverService() {
        super("recover_download_service");
    }

    /**
     * URLs need LinksBackend's links, so they are loaded first when missing. On failure it sleeps
     * 30 seconds and calls itself again with no retry limit; an interrupt during the sleep
     * abandons recovery.
     */
    public final void scheduleRecovery() {
        if (LinksBackend.isLoaded()) {
            recoverDownloads();
        } else {
            if (LinksBackend.getInstance().loadLinks((Bundle) null).isSuccess()) {
                recoverDownloads();
            } else {
                // The retry waits on the IntentService worker thread, which stays alive until
                // recovery has been scheduled.
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                scheduleRecovery();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connectivityReceiver != null) {
            // Matches the registration in recoverDownloads; clearing the field keeps this from
            // running twice.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // first_launch selects a disk scan; otherwise ids come from rows left at status -2 by an
        // earlier scan.
        boolean firstLaunch = intent.getBooleanExtra("first_launch", false);

        if (firstLaunch) {
            File folder = new File(FileManager.getStorageRoot());

            try {
                // Walks root/family/file and root/family/category/file, one category level deep,
                // taking first-level folder names as family ids. Any exception, such as a null
                // listing, stops the walk, but ids gathered so far are still saved below.
                for (File rootFile : folder.listFiles()) {
                    if (rootFile.isDirectory()) {
                        String familyId = rootFile.getName();

                        for (File file : rootFile.listFiles()) {
                            if (file.isDirectory()) {
                                for (File categoryFile : file.listFiles()) {
                                    if (categoryFile.isFile()) {
                                        indexFile(categoryFile, familyId);
                                    }
                                }
                            } else if (file.isFile()) {
                                indexFile(file, familyId);
                            }
                        }
                    }
                }

                if (!scannedFiles.isEmpty()) {
                    MediaScanner mediaScanner = new MediaScanner(getApplicationContext(),
                            scannedFiles.toArray(new File[scannedFiles.size()]));
                    mediaScanner.connect();
                }
            } catch (Exception exc) {

            }

            for (String familyId : familyFiles.keySet()) {
                Set<String> fileIds = familyFiles.get(familyId);

                for (String fileId : fileIds) {
                    // One row per family and id; status -2 marks a file found on disk whose
                    // details are not yet fetched.
                    DownloadTable table = new DownloadTable();
                    table.setFileId(fileId);
                    table.setFamilyId(familyId);
                    table.setStatus(-2);
                    table.setTimestamp(timestamps.get(fileId));

                    // Only ids from the numbered families have a count, so other rows keep the
                    // table's default.
                    if (unzippedCounts.containsKey(fileId))
                        table.setUnzippedFiles(unzippedCounts.get(fileId));

                    try {
                        table.save();
                    } catch (SQLiteException sqEx) {
                    }
                }
            }

        } else {
            Select<DownloadTable> select = new Select<>(DownloadTable.class);
            select.where(new Condition("status").eq(-2));

            // Rebuilds familyFiles from saved rows, grouping ids by family; a family seen again
            // reuses its existing set.
            for (DownloadTable table : select.list()) {
                String familyId = table.getFamilyId();
                Set<String> fileIds = familyFiles.get(familyId);

                if (fileIds == null)
                    fileIds = new HashSet<>();

                fileIds.add(table.getFileId());

                familyFiles.put(familyId, fileIds);
            }
        }

        scheduleRecovery();
    }

    /**
     * Derives the file id from a name, renaming the file when the name carries extra parts, and
     * records the id under its family. Names without a dot are skipped entirely.
     */
    public final void indexFile(File f, String familyId) {
        Set<String> fileIds = familyFiles.get(familyId);

        if (fileIds == null) {
            fileIds = new HashSet<>();
        }

        String fileName = f.getName();

        // The last dot splits id from extension, so "a.b.mp3" gives id "a.b" and extension "mp3".
        int index = fileName.lastIndexOf('.');

        if (index == -1)
            return;

        String fileId = fileName.substring(0, index);
        String extension = fileName.substring(index + 1);

        if (fileId.contains("_")) {
            boolean needsFix = true;

            switch (familyId) {
                case "chat":
                case "icons":
                case "stickers":
                case "audiobooks":
                    needsFix = false;
                    break;
            }

            if (needsFix) {
                // The id is the text after the last underscore: "song_title_5678.mp3" becomes id
                // 5678 and is renamed "5678.mp3".
                fileId = fileId.substring(fileId.lastIndexOf("_") + 1);
                fileName = String.format("%s.%s", fileId, extension);

                renameAndQueue(f, fileName, familyId);
            } else {
                // The id is the text before the first underscore and each file gets a running
                // number: "777_x.png" then "777_y.png" become "777_001.png" and "777_002.png", in
                // listing order.
                fileId = fileId.substring(0, fileId.indexOf("_"));
                int unzippedCount = unzippedCounts.containsKey(fileId) ? unzippedCounts.get(fileId) : 0;
                unzippedCount++;
                unzippedCounts.put(fileId, unzippedCount);

                fileName = String.format("%s_%03d.%s", fileId, unzippedCount, extension);
                renameAndQueue(f, fileName, familyId);
            }
        }

        // The id "mobile9" is not recorded, though its file may already have been renamed above.
        if (fileId.equals("mobile9"))
            return;

        fileIds.add(fileId);
        // A later file with the same id overwrites the earlier timestamp.
        timestamps.put(fileId, ScreenSize.millisToSeconds(f.lastModified()));
        familyFiles.put(familyId, fileIds);
    }

    /**
     * Builds one batch and starts its lookups; recoverDownloads calls it once, directly when
     * online or from the connectivity receiver.
     */
    public final void processNextBatch() {
        if (pendingIds.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : familyFiles.entrySet()) {
                for (String fileId : entry.getValue()) {
                    pendingIds.add(fileId);
                }
            }
        }

        if (!pendingIds.isEmpty()) {
            // Iterator.remove takes each id out of pendingIds as it moves, so the next call starts
            // where this one stopped.
            Iterator<String> iterator = pendingIds.iterator();
            while (iterator.hasNext()) {
                batchIds.add(iterator.next());
                iterator.remove();

                if (batchIds.size() >= 100)
                    break;
            }

            for (String fileId : batchIds) {
                GetInfoTask getInfoTask = new GetInfoTask(fileId);
                getInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Renames a file inside its own folder and queues media files for scanning. If a different
     * file already has the target name, neither rename nor scan happens.
     */
    public final void renameAndQueue(File originalFile, String fileName, String familyId) {
        File newFile = new File(originalFile.getParentFile(), fileName);
        if (newFile.exists() && !newFile.equals(originalFile))
            return;
        originalFile.renameTo(newFile);

        boolean needs = false;

        // Families whose files are passed to the media scan.
        switch (familyId) {
            case "ringtones":
            case "chat":
            case "wallpapers":
            case "messages":
            case "music":
            case "icons":
            case "stickers":
                needs = true;
                break;
        }

        if (needs) {
            // Both paths are queued so the scan covers the path that disappeared as well as the
            // new one.
            scannedFiles.add(originalFile);
            scannedFiles.add(newFile);
        }
    }

    public final void recoverDownloads() {
        // drop families that the backend no longer lists

        Set<String> validFamilyIds = LinksBackend.getValidFamilies();

        // A copy, so removeAll leaves familyFiles' own key set unchanged.
        Set<String> outdatedIds = new HashSet<>(familyFiles.keySet());
        outdatedIds.removeAll(validFamilyIds);

        for (String id : outdatedIds) {
            // Only rows still at -2 are deleted; rows already at status 3 are kept.
            SugarRecord.deleteAll(DownloadTable.class, "family_id = ? AND status = ?",
                    id, String.valueOf(-2));
            familyFiles.remove(id);
        }

        if (ScreenSize.isNetworkConnected()) {
            processNextBatch();
        } else {
            // Offline, the batch waits for a connectivity broadcast. The worker waits until a
            // broadcast with an active network starts the batch.
            final CountDownLatch connected = new CountDownLatch(1);
            // A receiver registered this way runs on the main thread, so processNextBatch runs
            // there in this case. A broadcast with no active network is ignored and the wait goes
            // on.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                    if (ni != null) {
                        processNextBatch();
                        connected.countDown();
                    }
                }
            };

            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            try {
                // Blocks the worker so onHandleIntent does not return, and the IntentService does
                // not stop, before a batch starts; an interrupt ends the wait without a batch.
                connected.await();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
