/*
 * Manages download records stored in DownloadTable, where each row holds a GalleryFile as JSON
 * together with a status and a family id. loadItems turns rows into DownloadItems, newest first
 * and optionally limited to one family, and merges live progress from the running DownloadService.
 * getFamilyCounts counts rows per family and orders the families by count. deleteItems removes
 * local files and rows, then asks the media scanner to refresh and sends an update notification.
 * Rows with status -2 are left out of both the listing and the counts.
 */
package mobile9.backend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.JsonParseException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService;

public class DownloadBackend
{
    /**
     * deleteItems uses this context for media scanning, the pre-KitKat mount broadcast and the
     * update notification.
     */
    public Context mContext;
    public DownloadBackend(Context context)
    {
        mContext = context;
    }

    /**
     * extras may carry "family_id" to filter by family and "retry_file_id" to mark one file as
     * active. Null extras lists every non-excluded row. The Result carries the item list and
     * returns the same extras.
     */
    public Result loadItems(Bundle extras)
    {
        String familyId = null;
        String retryId = null;

        if (extras != null) {
            familyId = extras.getString("family_id");
            retryId = extras.getString("retry_file_id");
        }

        List<DownloadItem> items = new ArrayList<>();

        Select<DownloadTable> query = new Select<>(DownloadTable.class);
        // exclude entries with status -2
        Condition status = new Condition("status");
        Integer excludedStatus = -2;
        status.notEq(excludedStatus);
        Condition family = new Condition("family_id");
        // The family condition is built every time but is applied only when a family id was given.
        family.eq(familyId);
        if (familyId != null) {
            query.where(status, family);
        } else {
            query.where(status);
        }
        query.orderBy("timestamp DESC");

        // The service reference is null when no DownloadService is running, and then no progress
        // is attached to any item.
        DownloadService service = Downloader.downloadService;
        Map<String, DownloadService.DownloadInfo> downloads = null;
        if (service != null) {
            downloads = service.getDownloads();
        }

        for (DownloadTable downloadTable : query.list()) {
            GalleryFile file = null;
            try {
                file = App.getGson().fromJson(downloadTable.getJsonData(), GalleryFile.class);
            } catch (JsonParseException e) {
            }

            // Listing has a side effect: rows whose JSON cannot be parsed are deleted for good and
            // skipped.
            if (file == null) {
                // json data is corrupted, remove it
                downloadTable.delete();
                continue;
            }

            DownloadItem item = new DownloadItem(file, downloadTable.getStatus());

            if (retryId != null) {
                if (retryId.equals(file.getFileId())) {
                    // Only the returned item's status is set to 1; the database row keeps its
                    // stored status.
                    item.setStatus(1);
                }
            }

            if (downloads != null) {
                // Progress is copied only for items with status 1 that also have an entry in the
                // service map, which is keyed by file id.
                if (item.getStatus() == 1) {
                    DownloadService.DownloadInfo downloadInfo = downloads.get(file.getFileId());
                    if (downloadInfo != null) {
                        item.setInitialProgress(downloadInfo.downloaded);
                        item.setInitialMax(downloadInfo.size);
                    }
                }
            }

            items.add(item);
        }

        return new Result(null, items, extras);
    }

    /**
     * For example, rows with families A, B, A give A=2 and B=1, returned as A then B.
     */
    public SortedSet<Map.Entry<String, Integer>> getFamilyCounts()
    {
        Map<String, Integer> familyCounts = new HashMap<>();

        Select<DownloadTable> query = new Select<>(DownloadTable.class);
        // exclude entries with status -2
        Condition status = new Condition("status");
        Integer excludedStatus = -2;
        status.notEq(excludedStatus);
        query.where(status);

        for (DownloadTable downloadTable : query.list()) {
            String familyId = downloadTable.getFamilyId();
            Integer count = familyCounts.get(familyId);
            if (count == null) {
                count = 0;
            }
            familyCounts.put(familyId, ++count);
        }

        // On equal counts the comparator returns 1 instead of 0, so the TreeSet keeps every family
        // with a tied count instead of treating them as duplicates and dropping all but one.
        SortedSet<Map.Entry<String, Integer>> sortedFamilyCounts = new TreeSet<>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                Map.Entry<String, Integer> e1 = (Map.Entry<String, Integer>) o1;
                Map.Entry<String, Integer> e2 = (Map.Entry<String, Integer>) o2;

                // The subtraction sorts larger counts first. Each value is a positive row count,
                // so the difference cannot overflow.
                int ret = e2.getValue() - e1.getValue();
                if (ret == 0) {
                    return 1;
                }
                return ret;
            }
        });

        sortedFamilyCounts.addAll(familyCounts.entrySet());

        return sortedFamilyCounts;
    }

    public Result deleteItems(List<DownloadItem> items)
    {
        // A null list deletes nothing, and the method still returns an empty success Result.
        if (items != null) {
            List<File> mediaFiles = new ArrayList<>();

            for (DownloadItem item : items) {
                GalleryFile galleryFile = item.getFile();
                int family = 0;
                // Families 1 to 4 store several files per item. Any other family id stays 0 and is
                // handled as a single local file.
                switch (galleryFile.getFamilyId())
                {
                    case "icons": family = 1; break;
                    case "stickers": family = 2; break;
                    case "chat": family = 3; break;
                    case "audiobooks": family = 4; break;
                }

                switch (family)
                {
                    case 0:
                    {
                        // standard file deletion

                        java.io.File file = FileManager.getLocalFile(galleryFile);
                        if (file.exists()) {
                            file.delete();
                        }
                    } break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    {
                        // family contains multiple files - remove them all

                        for (java.io.File file : FileManager.findFilesByPrefix(galleryFile)) {
                            file.delete();
                        }
                    } break;
                }

                // Only the first row with this file id is removed.
                Select<DownloadTable> query = new Select<>(DownloadTable.class);
                Condition fileIdQuery = new Condition("file_id");
                fileIdQuery.eq(galleryFile.getFileId());
                query.where(fileIdQuery);
                DownloadTable downloadTable = query.first();
                if (downloadTable != null) {
                    downloadTable.delete();
                }

                // Deleted wallpapers, ringtones and music are collected so the media scanner can
                // drop their entries.
                if (galleryFile.family.equals("wallpapers") ||
                    galleryFile.family.equals("ringtones") ||
                    galleryFile.family.equals("music"))
                {
                    mediaFiles.add(FileManager.getLocalFile(galleryFile));
                }
            }

            // A single MediaScanner covers all the collected files in one connection.
            if (mediaFiles.size() > 0) {
                MediaScanner mediaScanner = new MediaScanner(mContext, mediaFiles.toArray(new java.io.File[mediaFiles.size()]));
                mediaScanner.connect();

                // Before KitKat, the media scanner URI reports the volume being scanned, so a
                // non-null value means a scan is already running. If no scan is running and
                // external storage is mounted, an ACTION_MEDIA_MOUNTED broadcast for external
                // storage is sent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    MediaScanner fallback = new MediaScanner(mContext);
                    boolean hasExternalStoragePrefix = false;
                    Cursor cursor = fallback.context.getContentResolver().query(MediaStore.getMediaScannerUri(), new String[]{"volume"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        hasExternalStoragePrefix = cursor.getString(cursor.getColumnIndex("volume")) != null;
                        cursor.close();
                    }
                    if (!hasExternalStoragePrefix && Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                        Context context = fallback.context;
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, ScreenSize.getFileUri(context, Environment.getExternalStorageDirectory())));
                    }
                }
            }

            // The notification is sent after every deletion in the batch, even when no media files
            // were collected.
            Update.notifyUpdateState(mContext);
        }

        return new Result(null, null, null);
    }
}
