/*
 * Maps downloaded content to folders and file names under a storage root that is chosen once and
 * saved in SettingsTable. getStorageRoot resolves and caches the root, and getDirectoryPath
 * extends it per family and sub-family. getLocalFile, findChunkFiles and findFilesByPrefix build
 * on those folders. prepareDirectories creates the tree and uses the firstLaunch flag set by
 * getStorageRoot to decide whether RecoverService runs, so the root must be resolved before that
 * flag is read.
 */
package mobile9.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.database.SettingsTable;
import mobile9.service.RecoverService;

public class FileManager {
    public static final String separator = File.separator;

    /**
     * Holds the cached "external" or "internal" choice. It stays null until getStorageRoot reads
     * or creates the setting.
     */
    public static String storageLocation;
    /**
     * Set true by getStorageRoot when no storage setting was stored yet, and cleared by
     * prepareDirectories.
     */
    public static boolean firstLaunch;

    /**
     * Resolving the root first also fills firstLaunch. Recovery starts either for an existing root
     * seen on first launch, passing first_launch true, or on later launches when any download row
     * has status -2. A null context skips recovery but folders are still created.
     */
    public static void prepareDirectories(Context context, Set<String> families) {
        File dir = new File(getStorageRoot());

        // A plain file in the root's place is removed so mkdirs below can create the folder.
        if (dir.exists() && !dir.isDirectory()) {
            // delete if not a directory
            dir.delete();
        }

        if (!dir.exists()) {
            // A root made now is no earlier install's, so no later call recovers from it.
            firstLaunch = false;
            dir.mkdirs();
        } else {
            if (firstLaunch) {
                // only on first run
                firstLaunch = false;
                if (context != null) {
                    Intent intent = new Intent(context, RecoverService.class);
                    intent.putExtra("first_launch", true);
                    context.startService(intent);
                }
            } else {
                // Counts rows whose status column is -2. Here the service starts without the
                // first_launch extra.
                if (SugarRecord.count(DownloadTable.class, "status = ?", new String[]{String.valueOf(-2)}) > 0L) {
                    if (context != null) {
                        context.startService(new Intent(context, RecoverService.class));
                    }
                }
            }
        }

        // messages gets three category folders. Every other family gets one folder, and chat
        // resolves to the stickers folder.
        for (String family : families) {
            if (family.equals("messages")) {
                // message subfolders
                for (String category : new String[]{"picture", "video", "gif"}) {
                    File msgDir = new File(getDirectoryPath(family, category));
                    if (!msgDir.exists()) {
                        msgDir.mkdirs();
                    }
                }
            } else {
                File folder = new File(getDirectoryPath(family, null));
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        }
    }

    public static String getFamilyDirPath(mobile9.backend.model.File file) {
        return getDirectoryPath(file.getFamilyId(), file.getFamilyCategoryId());
    }

    /**
     * Builds root/family, with extra folders for some families. For example, wallpapers gives
     * root/wallpapers/filehub Wallpapers, chat gives root/stickers, and messages with gif gives
     * root/messages/filehub Animated GIFs. For messages, subFamily must be non-null because
     * switching on a null String throws. An unknown category leaves a trailing separator.
     */
    public static String getDirectoryPath(String family, String subFamily) {
        StringBuilder sb = new StringBuilder();
        sb.append(getStorageRoot())
                .append(separator);
        if (family.equals("chat")) {
            sb.append("stickers");
        } else {
            sb.append(family);
        }

        switch (family) {
            case "wallpapers":
                sb.append(separator)
                        .append("filehub Wallpapers");
                break;
            case "icons":
                sb.append(separator)
                        .append("filehub Icons");
                break;
            case "messages":
                sb.append(separator);
                switch (subFamily) {
                    case "picture":
                        sb.append("filehub Picture Messages");
                        break;
                    case "video":
                        sb.append("filehub Video Messages");
                        break;
                    case "gif":
                        sb.append("filehub Animated GIFs");
                }
                break;
        }

        return sb.toString();
    }

    /**
     * Does not check whether the file exists. ListenTask calls exists() on the result.
     */
    public static File getLocalFile(mobile9.backend.model.File file) {
        return new File(getDirectoryPath(file.getFamilyId(), file.getFamilyCategoryId()), getFileName(file));
    }

    /**
     * Collects absolute paths of files whose names start with fileId_NNN. for chunk numbers 1 to
     * chunkCount. For id 7 and chunkCount 2 the prefixes are 7_001. and 7_002., so 7_003.jpg is
     * skipped. A chunkCount of 0 or less matches nothing.
     */
    public static List<String> findChunkFiles(mobile9.backend.model.File file, int chunkCount) {
        List<String> files = new ArrayList<>();
        File dir = new File(getDirectoryPath(file.getFamilyId(), file.getFamilyCategoryId()));
        // listFiles returns null if the directory is missing; an empty list is returned then.
        File[] listFiles = dir.listFiles();
        if (listFiles == null) {
            return files;
        }
        for (File listFile : listFiles) {
            String fileName = listFile.getName();

            // The break stops at the first matching chunk number, so each file is added at most
            // once.
            for (int j = 1; j <= chunkCount; j++) {
                String chunkFile = String.format("%s_%03d.", file.getFileId(), j);
                if (fileName.startsWith(chunkFile)) {
                    files.add(listFile.getAbsolutePath());
                    break;
                }
            }
        }

        return files;
    }

    /**
     * The location is decided on the first call and saved: external if external storage is mounted
     * at that moment, internal otherwise. Later calls reuse the cached or stored choice without
     * rechecking the mount state, although the path string is rebuilt each time.
     */
    public static String getStorageRoot() {
        if (storageLocation == null) {
            Select<SettingsTable> query = new Select<>(SettingsTable.class);
            Condition keyCondition = new Condition("key");
            keyCondition.eq("storage_location");
            query.where(new Condition[]{keyCondition});
            SettingsTable settingsTable = (SettingsTable) query.first();

            if (settingsTable == null) {
                // A missing row means no earlier run stored a location. prepareDirectories reads
                // this flag.
                firstLaunch = true;
                settingsTable = new SettingsTable();
                settingsTable.setKey("storage_location");
                storageLocation = isExternalStorageMounted() ? "external" : "internal";
                settingsTable.setValue(storageLocation);
                settingsTable.save();
            } else {
                storageLocation = settingsTable.getValue();
            }
        }

        // App.instance must be set before this runs.
        String internalStorage = App.instance.getFilesDir().getAbsolutePath();
        String rootDir = storageLocation.equals("external") ? Environment.getExternalStorageDirectory()
                .getAbsolutePath() : internalStorage;

        // Root folder is <the app's files folder or external storage>/filehub.
        return rootDir + separator + "filehub";
    }

    /**
     * For file id 123 and ext apk, the name is 123.apk.
     */
    public static String getFileName(mobile9.backend.model.File file) {
        return String.format("%s.%s", file.getFileId(), file.ext);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns every file in the family folder whose name starts with fileId_, with no limit on
     * chunk number, unlike findChunkFiles. Id 12 matches 12_001.jpg and 12_999.jpg but not
     * 123_001.jpg. A missing folder yields an empty list.
     */
    public static List<File> findFilesByPrefix(GalleryFile file) {
        List<File> files = new ArrayList<>();
        String directoryPath = getDirectoryPath(file.getFamilyId(), file.getFamilyCategoryId());
        File folder = new File(directoryPath);
        String prefix = file.getFileId() + "_";
        // listFiles may return null for a missing folder; an empty list is returned then.
        File[] children = folder.listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            if (child.getName().startsWith(prefix)) {
                files.add(child);
            }
        }

        return files;
    }
}
