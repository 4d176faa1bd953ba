/*
 * Acts on downloaded files according to the family id of each file. showItemMenu picks a branch by
 * that id. With no delete callback it runs the family's main action at once. With a callback it
 * shows a list dialog of actions that ends with a delete row. Each action resolves the file to its
 * local copy through FileManager.getLocalFile, then does one of these: starts an intent, hands the
 * file to the host activity as a FileFragment.Listener, copies it into another app's folder, puts
 * its text on the clipboard, sets it as the wallpaper on a background thread, or registers it as a
 * system sound. All paths share the activity and mode fields, and every delete goes through
 * confirmDelete.
 */
package mobile9.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mobile9.market.ggs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobile9.activity.PreviewActivity;
import mobile9.activity.VideoActivity;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.Item;
import mobile9.core.App;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;

public class FileHandler {
    /**
     * Used as the context for dialogs, intents, toasts and system services. Several actions also
     * check whether it implements FileFragment.Listener and do nothing when it does not.
     */
    public Activity activity;
    /**
     * Only compared with 2: when it equals 2, every menu dialog shows the file name as its title.
     */
    public int mode;

    public FileHandler(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * With deleteCallback null, most families run their single action with no dialog; the sound
     * families are the exception and still show a menu. With a callback, a menu of actions plus
     * delete is shown. A family id not listed below falls through to showOpenMenu. Because Java's
     * switch on a String calls hashCode, the family id must not be null.
     */
    public void showItemMenu(DownloadItem downloadItem, Callback deleteCallback) {
        String familyId = downloadItem.getFile().getFamilyId();
        // These final copies let the anonymous click listeners below capture the item and the
        // callback.
        final DownloadItem item = downloadItem;
        final Callback callback = deleteCallback;
        switch (familyId) {
            case "videos": {
                if (callback == null) {
                    openVideo((mobile9.backend.model.File) item.getFile());
                    break;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                final GalleryFile galleryFile = item.getFile();
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                // The order of this list is the order of the rows in the dialog, so position
                // "which" in onClick indexes straight back into it.
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("watch", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    // addScreenSizeToList receives the "file_handler_" prefix and the action key
                    // for each row. It must add exactly one entry per action, in order, or the
                    // clicked row would be looked up against the wrong action.
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                // The items list is copied to an array because setItems takes a CharSequence
                // array. A list dialog dismisses itself after any row is clicked.
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "watch":
                                // Play the video once the interstitial is closed, or right away if none is shown
                                if (!Ad.showMopubInterstitial(false, new Ad.InterstitialListener() {
                                    @Override
                                    public void onDismissed() {
                                        openVideo((mobile9.backend.model.File) galleryFile);
                                    }

                                    @Override
                                    public void onShown() {
                                    }
                                })) {
                                    // Runs when showMopubInterstitial returns false, so the video
                                    // is not opened twice.
                                    openVideo((mobile9.backend.model.File) galleryFile);
                                }
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Without a callback, picking a wallpaper file sets it as the wallpaper at once, with
            // no preview step.
            case "wallpapers": {
                final GalleryFile galleryFile = item.getFile();
                if (callback == null) {
                    setWallpaper(galleryFile);
                    break;
                }
                // Built by hand because there are three actions. The menu shows wallpaper, view,
                // delete in this order.
                final List<String> actions = new ArrayList<>();
                actions.add("wallpaper");
                actions.add("view");
                actions.add("delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "view":
                                openPreview(galleryFile);
                                break;
                            case "wallpaper":
                                setWallpaper(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Status files are text, and their main action copies the contents to the clipboard.
            case "status": {
                if (callback == null) {
                    copyStatus(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("copy", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "copy":
                                copyStatus(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Theme files are split by extension: "apk" uses the install menu, "mtz" and "zip" get
            // their own dialogs, and any other extension uses the generic open menu. file.ext must
            // be non-null, because equals is called on it.
            case "themes": {
                GalleryFile file = item.getFile();
                if (file.ext.equals("apk")) {
                    showInstallMenu(item, callback);
                    break;
                } else if (file.ext.equals("mtz")) {
                    Item themeItem = item.getFile();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    if (this.mode == 2) {
                        builder.setTitle(themeItem.name);
                    }
                    // The folder path is wrapped in literal double quotes before it is formatted
                    // into the string. The result is used either as the dialog message or as the
                    // first row of the menu.
                    String message = String.format(ScreenSize.getString(R.string.miui_theme),
                            new Object[]{"\"Internal Storage/mobile9/themes\""});
                    // With no callback, the dialog shows the message with an open button and a
                    // cancel button instead of a list.
                    if (callback == null) {
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.file_handler_miui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openThemeManager();
                            }
                        });
                        builder.setNegativeButton(com.torvito.sdk.R.string.cancel, null);
                    } else {
                        // "message" is a row that only shows information. No case in onClick
                        // matches it, so clicking it just closes the dialog.
                        final List<String> actions = new ArrayList<>();
                        actions.add("message");
                        // The open row is added only when the theme manager package is installed.
                        // When it is missing the menu has two rows, and positions still line up
                        // because actions and items are built from the same list.
                        if (ScreenSize.isPackageInstalled("com.android.thememanager")) {
                            actions.add("miui");
                        }
                        actions.add("delete");
                        List<String> items = new ArrayList<>();
                        for (String action : actions) {
                            if (action.equals("message")) {
                                items.add(message);
                            } else {
                                com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                            }
                        }
                        builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (actions.get(which)) {
                                    case "miui":
                                        openThemeManager();
                                        break;
                                    case "delete":
                                        confirmDelete(item, callback);
                                        break;
                                }
                            }
                        });
                    }
                    builder.show();
                    break;
                } else if (file.ext.equals("zip")) {
                    GalleryFile galleryFile = item.getFile();
                    boolean themerInstalled = ScreenSize.isPackageInstalled("com.mycolorscreen.themer");
                    boolean exportSuccess;
                    if (themerInstalled) {
                        File localFile = FileManager.getLocalFile((mobile9.backend.model.File) galleryFile);
                        if (localFile.exists()) {
                            File themeDir;
                            // The export root is external storage when it is mounted; otherwise it
                            // falls back to the data directory.
                            if (FileManager.isExternalStorageMounted()) {
                                themeDir = Environment.getExternalStorageDirectory();
                            } else {
                                themeDir = Environment.getDataDirectory();
                            }
                            String separator = File.separator;
                            String exportPath = themeDir.getAbsolutePath() + separator + "MyColorScreen" + separator + "Themer" + separator + "Exported" + separator + "zip";
                            File exportDir = new File(exportPath);
                            // The folder is created along with any missing parents before the
                            // copy.
                            if (!exportDir.exists()) {
                                exportDir.mkdirs();
                            }
                            File exportFile = new File(exportDir, galleryFile.name + ".zip");
                            // An export file already in place counts as success and is not copied
                            // again or overwritten. Because || stops early, copyFile runs only
                            // when the target is missing.
                            exportSuccess = exportFile.exists() || ScreenSize.copyFile(localFile, exportFile);
                        } else {
                            exportSuccess = false;
                        }
                    } else {
                        exportSuccess = false;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    if (this.mode == 2) {
                        builder.setTitle(galleryFile.name);
                    }
                    // The message reports the export result, and the same text is used by both the
                    // plain dialog and the menu below.
                    String message = ScreenSize.getString(exportSuccess ? R.string.themer_exported : R.string.unable_export_themer);
                    if (callback == null) {
                        builder.setMessage(message);
                        if (themerInstalled) {
                            builder.setPositiveButton(R.string.ok, null);
                        } else {
                            builder.setPositiveButton(R.string.file_handler_themer, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Downloader.openUrl("market://details?id=com.mycolorscreen.themer");
                                }
                            });
                            builder.setNegativeButton(com.torvito.sdk.R.string.cancel, null);
                        }
                    } else {
                        final List<String> actions = new ArrayList<>();
                        actions.add("message");
                        // The store row is offered only when the app is missing, mirroring the
                        // buttons in the branch above.
                        if (!themerInstalled) {
                            actions.add("themer");
                        }
                        actions.add("delete");
                        List<String> items = new ArrayList<>();
                        for (String action : actions) {
                            if (action.equals("message")) {
                                items.add(message);
                            } else {
                                com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                            }
                        }
                        builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (actions.get(which)) {
                                    case "themer":
                                        Downloader.openUrl("market://details?id=com.mycolorscreen.themer");
                                        break;
                                    case "delete":
                                        confirmDelete(item, callback);
                                        break;
                                }
                            }
                        });
                    }
                    builder.show();
                    break;
                } else {
                    showOpenMenu(item, callback);
                    break;
                }
            }
            // These families are all installed as packages, so they share the install menu.
            case "apps":
            case "games":
            case "live_wallpapers":
                showInstallMenu(item, callback);
                break;
            // Stickers are shared through the host activity rather than opened by an intent.
            case "chat":
            case "stickers": {
                if (callback == null) {
                    openSticker(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("stickers", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "stickers":
                                openSticker(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // The three book-like families all open through a VIEW intent, with a reader-search
            // fallback in openEbook.
            case "kindle_ebooks":
            case "ebooks":
            case "recipes": {
                if (callback == null) {
                    openEbook(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("book", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "book":
                                openEbook(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Quotes and messages are handed to the host activity through openMediaFile.
            case "quotes":
            case "messages": {
                if (callback == null) {
                    openMediaFile(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("messages", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "messages":
                                openMediaFile(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Fonts are exported like zip themes: the copy happens only when the font app is
            // installed and the local file exists. The target keeps the gallery name but takes its
            // extension from the local file name.
            case "fonts": {
                boolean exportSuccess;
                GalleryFile galleryFile = item.getFile();
                boolean ifontInstalled = ScreenSize.isPackageInstalled("com.kapp.ifont");
                if (ifontInstalled) {
                    File localFile = FileManager.getLocalFile((mobile9.backend.model.File) galleryFile);
                    if (localFile.exists()) {
                        File fontDir;
                        // The same storage fallback as the theme export: external storage when
                        // mounted, else the data directory.
                        if (FileManager.isExternalStorageMounted()) {
                            fontDir = Environment.getExternalStorageDirectory();
                        } else {
                            fontDir = Environment.getDataDirectory();
                        }
                        String separator = File.separator;
                        String exportPath = fontDir.getAbsolutePath() + separator + "ifont" + separator + "custom";
                        File exportDir = new File(exportPath);
                        if (!exportDir.exists()) {
                            exportDir.mkdirs();
                        }
                        String ext2;
                        String localFileName = localFile.getName();
                        // The extension is the text after the last dot. For example "12345.ttf"
                        // gives "ttf" and "pack.v2.otf" gives "otf". A local name "Comic Sans"
                        // with no dot gives an empty extension.
                        if (localFileName.contains(".")) {
                            String[] split = localFileName.split("\\.");
                            ext2 = split[split.length - 1];
                        } else {
                            ext2 = "";
                        }
                        // With gallery name "Comic" and extension "ttf" this is "Comic.ttf" in the
                        // custom folder. With an empty extension it becomes "Comic.".
                        File exportFile = new File(exportDir, galleryFile.name + "." + ext2);
                        exportSuccess = exportFile.exists() || ScreenSize.copyFile(localFile, exportFile);
                    } else {
                        exportSuccess = false;
                    }
                } else {
                    exportSuccess = false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                String message;
                if (exportSuccess) {
                    // The menu path string is formatted into the success message so the user knows
                    // where the font appears.
                    message = String.format(ScreenSize.getString(R.string.ifont_exported), new Object[]{"My > My Font"});
                } else {
                    message = ScreenSize.getString(R.string.unable_export_ifont);
                }
                // With no callback, the positive button opens the installed app or goes to its
                // store page, depending on whether it was found.
                if (callback == null) {
                    builder.setMessage(message);
                    if (ifontInstalled) {
                        builder.setPositiveButton(R.string.file_handler_open_ifont, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openIfontApp();
                            }
                        });
                        builder.setNegativeButton(com.torvito.sdk.R.string.cancel, null);
                    } else {
                        builder.setPositiveButton(R.string.file_handler_install_ifont, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Downloader.openUrl("market://details?id=com.kapp.ifont");
                            }
                        });
                        builder.setNegativeButton(com.torvito.sdk.R.string.cancel, null);
                    }
                } else {
                    final List<String> actions = new ArrayList<>();
                    actions.add("message");
                    // The key is built as "open" or "install" plus a suffix, so it matches exactly
                    // one of the two font cases in onClick below.
                    actions.add((ifontInstalled ? "open" : "install") + "_ifont");
                    actions.add("delete");
                    List<String> items = new ArrayList<>();
                    for (String action : actions) {
                        if (action.equals("message")) {
                            items.add(message);
                        } else {
                            com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                        }
                    }
                    builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (actions.get(which)) {
                                case "open_ifont":
                                    openIfontApp();
                                    break;
                                case "install_ifont":
                                    Downloader.openUrl("market://details?id=com.kapp.ifont");
                                    break;
                                case "delete":
                                    confirmDelete(item, callback);
                                    break;
                            }
                        }
                    });
                }
                builder.show();
                break;
            }
            // Icons go to the host activity's save handler rather than to an intent.
            case "icons": {
                if (callback == null) {
                    saveFile((mobile9.backend.model.File) item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("icons", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "icons":
                                saveFile((mobile9.backend.model.File) galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Setting a default sound writes system settings, so from API 23 on the menu is shown
            // only once the app holds write-settings permission. Otherwise a dialog asks for it.
            case "music":
            case "ringtones":
            case "notifications": {
                if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this.activity)) {
                    final List<String> actions = new ArrayList<>();
                    actions.add("ringtone");
                    actions.add("notification");
                    actions.add("alarm");
                    // Unlike the other families, this menu appears even without a callback. The
                    // delete row is simply left out.
                    if (callback != null) {
                        actions.add("delete");
                    }
                    List<String> ringtoneItems = new ArrayList<>();
                    for (String action : actions) {
                        com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, ringtoneItems);
                    }
                    final GalleryFile galleryFile = item.getFile();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    if (this.mode == 2) {
                        builder.setTitle(galleryFile.name);
                    }
                    builder.setItems((CharSequence[]) ringtoneItems.toArray(new String[ringtoneItems.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each row maps to the type value that setRingtone stores: 1 for
                            // ringtone, 2 for notification, 4 for alarm.
                            switch (actions.get(which)) {
                                case "ringtone":
                                    setRingtone(galleryFile, 1);
                                    break;
                                case "alarm":
                                    setRingtone(galleryFile, 4);
                                    break;
                                case "notification":
                                    setRingtone(galleryFile, 2);
                                    break;
                                case "delete":
                                    confirmDelete(item, callback);
                                    break;
                            }
                        }
                    });
                    builder.show();
                    break;
                }
                // Reached only on API 23 or later when canWrite returned false, because the branch
                // above returns for older versions.
                AlertDialog.Builder dialogBuilder;
                // The material light dialog theme is applied only where it exists, from API 21 on.
                if (Build.VERSION.SDK_INT >= 21) {
                    dialogBuilder = new AlertDialog.Builder(this.activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                } else {
                    dialogBuilder = new AlertDialog.Builder(this.activity);
                }
                dialogBuilder.setMessage(String.format(ScreenSize.getString(R.string.settings_permission_message), new Object[]{ScreenSize.getString(com.torvito.sdk.R.string.app_name)}));
                String action3;
                // Above API 23 the write-settings screen is opened. At exactly 23 the app details
                // screen is opened instead.
                if (Build.VERSION.SDK_INT > 23) {
                    action3 = "android.settings.action.MANAGE_WRITE_SETTINGS";
                } else {
                    action3 = "android.settings.APPLICATION_DETAILS_SETTINGS";
                }
                final String str = action3;
                dialogBuilder.setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI points the settings screen at this app.
                        Intent intent = new Intent(str, Uri.fromParts("package", ScreenSize.getPackageName(), null));
                        intent.addFlags(268435456);
                        // Uses request code 1. The user has to reopen the menu after granting
                        // permission, because nothing here reruns the action.
                        FileHandler.this.activity.startActivityForResult(intent, 1);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.permission_deny, null);
                dialogBuilder.show();
                break;
            }
            // Audiobooks go to the host activity through openFile.
            case "audiobooks": {
                if (callback == null) {
                    openFile(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("audiobooks", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "audiobooks":
                                openFile(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Watch faces are opened by extension in openWatchface.
            case "watchface": {
                if (callback == null) {
                    openWatchface(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("watchface", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                final GalleryFile galleryFile = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(galleryFile.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "watchface":
                                openWatchface(galleryFile);
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // The click handler reads item.getFile() again instead of using item3. It is the same
            // download item, so the result is the same file.
            case "manga": {
                if (callback == null) {
                    openManga(item.getFile());
                    break;
                }
                final List<String> actions = com.android.tools.r8.Utils2.listOfPair("manga", "delete");
                List<String> items = new ArrayList<>();
                for (String action : actions) {
                    com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
                }
                Item item3 = item.getFile();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                if (this.mode == 2) {
                    builder.setTitle(item3.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case "manga":
                                openManga(item.getFile());
                                break;
                            case "delete":
                                confirmDelete(item, callback);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            }
            // Any family not listed above gets the generic open or delete menu.
            default:
                showOpenMenu(item, callback);
                break;
        }
    }

    /**
     * The fallback menu. Without a callback it opens the file with the system viewer right away;
     * with one it offers open and delete.
     */
    public final void showOpenMenu(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            viewFile(item.getFile());
            return;
        }
        final List<String> actions = com.android.tools.r8.Utils2.listOfPair("open", "delete");
        List<String> items = new ArrayList<>();
        for (String action : actions) {
            com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
        }
        final GalleryFile galleryFile = item.getFile();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(galleryFile.name);
        }
        builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (actions.get(which)) {
                    case "open":
                        viewFile(galleryFile);
                        break;
                    case "delete":
                        confirmDelete(item, callback);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * The MIME type comes from the content resolver for the file URI. When no app handles the
     * intent, a toast is shown instead of an error.
     */
    public final void viewFile(GalleryFile file) {
        Uri uri = ScreenSize.getFileUri(this.activity, FileManager.getLocalFile((mobile9.backend.model.File) file));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, this.activity.getContentResolver().getType(uri));
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, R.string.cannot_open_this_file, 0).show();
        }
    }

    public final void installApk(GalleryFile file) {
        File localFile = FileManager.getLocalFile((mobile9.backend.model.File) file);
        Uri uri;
        Intent intent;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this.activity, "com.mobile9.market.ggs.provider", localFile);
            intent = new Intent("android.intent.action.INSTALL_PACKAGE");
            intent.setData(uri);
            intent.setFlags(1);
        } else {
            uri = Uri.fromFile(localFile);
            intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(268435456);
        }
        this.activity.startActivity(intent);
    }

    /**
     * Does nothing when the local copy is missing. Otherwise it decodes and sets the wallpaper on
     * AsyncTask's thread pool, so several requests can run at the same time.
     */
    public final void setWallpaper(GalleryFile galleryFile) {
        File localFile = FileManager.getLocalFile((mobile9.backend.model.File) galleryFile);
        if (localFile.exists()) {
            AsyncTask wallpaperTask = new WallpaperTask(localFile);
            wallpaperTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Passes the file to the host activity's share handler. Nothing happens when the activity is
     * not a FileFragment.Listener.
     */
    public final void openSticker(GalleryFile file) {
        Activity activity = this.activity;
        if (activity instanceof FileFragment.Listener) {
            ((FileFragment.Listener) activity).onShareRequested(file);
        }
    }

    public final void openEbook(final GalleryFile galleryFile) {
        Uri uri = ScreenSize.getFileUri(this.activity, FileManager.getLocalFile((mobile9.backend.model.File) galleryFile));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, this.activity.getContentResolver().getType(uri));
        intent.addFlags(1);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this.activity).setMessage(String.format(ScreenSize.getString(R.string.please_install_reader), new Object[]{galleryFile.ext.toUpperCase()})).setPositiveButton(R.string.find_reader_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Downloader.openUrl(String.format("market://search?q=%s%%20Reader", new Object[]{galleryFile.ext.toUpperCase()}));
                }
            }).setNegativeButton(com.torvito.sdk.R.string.cancel, null).show();
        }
    }

    /**
     * The file is passed as JSON under the "file_info" extra, serialized as the File type, for
     * VideoActivity to read.
     */
    public final void openVideo(mobile9.backend.model.File file) {
        Intent intent = new Intent(this.activity, VideoActivity.class);
        intent.putExtra("file_info", App.getGson().toJson(file, mobile9.backend.model.File.class));
        this.activity.startActivity(intent);
    }

    /**
     * An "apk" watch face is installed like any package. Each other known extension maps to one
     * app package and display name, and the intent is pinned to that package. Any other extension
     * leaves the package null, so any app that matches may handle it.
     */
    public final void openWatchface(GalleryFile galleryFile) {
        String appName;
        String packageName;
        String ext = galleryFile.ext;
        switch (ext) {
            case "apk":
                installApk(galleryFile);
                return;
            case "pbw":
                packageName = "com.pebble.backup";
                appName = "Pebble";
                break;
            case "face":
                packageName = "com.example.facerrel";
                appName = "Facer";
                break;
            case "watch":
                packageName = "slide.watchFrenzy";
                appName = "WatchMaker";
                break;
            default:
                packageName = null;
                appName = null;
                break;
        }

        Uri uri = ScreenSize.getFileUri(this.activity, FileManager.getLocalFile((mobile9.backend.model.File) galleryFile));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, this.activity.getContentResolver().getType(uri));
        intent.setPackage(packageName);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A final copy so that the click listener can capture the package name.
            final String finalPackageName = packageName;
            new AlertDialog.Builder(this.activity).setMessage(String.format(ScreenSize.getString(R.string.app_not_install), new Object[]{appName})).setPositiveButton(R.string.install_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Downloader.openUrl("market://details?id=" + finalPackageName);
                }
            }).setNegativeButton(com.torvito.sdk.R.string.cancel, null).show();
        }
    }

    /**
     * Reads the whole local file and puts it on the clipboard. readLine drops line breaks, so a
     * file with lines "Hi" and "there" is copied as "Hithere". A read failure leaves status null,
     * and then nothing is copied and no toast shows. An empty file is copied as an empty string.
     */
    public final void copyStatus(GalleryFile galleryFile) {
        BufferedReader bufferedReader = null;
        String status = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(FileManager.getLocalFile((mobile9.backend.model.File) galleryFile)));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            status = sb.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // The reader is closed whether or not the read worked, and a failure to close is
            // ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        if (status != null) {
            ((ClipboardManager) this.activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("status", status));
            Toast.makeText(this.activity, R.string.status_copied_clipboard, 0).show();
        }
    }

    /**
     * Passes the file to the host activity's click handler with 0 as the second argument.
     */
    public final void openManga(GalleryFile galleryFile) {
        Activity activity = this.activity;
        if (activity instanceof FileFragment.Listener) {
            ((FileFragment.Listener) activity).onFileClick(galleryFile, 0);
        }
    }

    /**
     * Passes the file to the host activity's premium-request handler.
     */
    public final void openFile(GalleryFile galleryFile) {
        Activity activity = this.activity;
        if (activity instanceof FileFragment.Listener) {
            ((FileFragment.Listener) activity).onPremiumRequested(galleryFile);
        }
    }

    /**
     * Sends the host activity the local path, 2 when the file is playable and 1 when it is not,
     * the thumbnail only for playable files, and the file and family ids.
     */
    public final void openMediaFile(GalleryFile file) {
        Activity activity = this.activity;
        if (activity instanceof FileFragment.Listener) {
            ((FileFragment.Listener) activity).onSearchAction(FileManager.getLocalFile((mobile9.backend.model.File) file).getAbsolutePath(), file.isPlayable() ? 2 : 1, file.isPlayable() ? file.thumb : null, file.getFileId(), file.getFamilyId());
        }
    }

    /**
     * Starts the main entry of the theme manager package. When it is absent, the user sees a
     * not-installed dialog instead.
     */
    public final void openThemeManager() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage("com.android.thememanager");
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this.activity).setMessage(ScreenSize.getString(R.string.miui_theme_not_install)).setPositiveButton(ScreenSize.getString(R.string.ok), null).show();
        }
    }

    /**
     * Like openVideo, but it starts PreviewActivity and serializes the file as the GalleryFile
     * type under the same "file_info" key.
     */
    public final void openPreview(GalleryFile file) {
        Intent intent = new Intent(this.activity, PreviewActivity.class);
        intent.putExtra("file_info", App.getGson().toJson(file, GalleryFile.class));
        this.activity.startActivity(intent);
    }

    /**
     * Decodes the wallpaper file, scales and crops it, and hands it to WallpaperManager off the
     * main thread. The file is fixed at construction.
     */
    class WallpaperTask extends AsyncTask<Void, Void, Void> {
        public File file;

        public WallpaperTask(File file) {
            this.file = file;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Uses the wallpaper size the system asks for. When either dimension is zero or
            // negative, it falls back to the screen size from ScreenSize.
            WallpaperManager wpm = WallpaperManager.getInstance(FileHandler.this.activity);
            int wallpaperWidth = wpm.getDesiredMinimumWidth();
            int wallpaperHeight = wpm.getDesiredMinimumHeight();
            if (wallpaperWidth <= 0 || wallpaperHeight <= 0) {
                wallpaperWidth = ScreenSize.screenWidth;
                wallpaperHeight = ScreenSize.screenHeight;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the image size, without allocating pixels. If the decode fails
            // the size is not positive, so the else branch below streams the file instead.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.file.getAbsolutePath(), opts);
            int imageWidth = opts.outWidth;
            int imageHeight = opts.outHeight;
            // Scaling happens only when the image is larger than the wallpaper in both dimensions.
            // Any other image is handed over unchanged as a stream.
            if (imageWidth > wallpaperWidth && imageHeight > wallpaperHeight) {
                double photoWidth = (double) imageWidth;
                double photoHeight = (double) imageHeight;
                // Scale to the wallpaper height keeping the aspect ratio; wider images get cropped horizontally
                int desiredWidth = (int) (photoWidth / photoHeight * (double) wallpaperHeight);
                // Example: wallpaper 1080x1920 and image 3000x4000 give desiredWidth
                // 3000/4000*1920 = 1440. That is wider than 1080, so a horizontal crop follows.
                boolean cropRequired = desiredWidth > wallpaperWidth;
                int desiredHeight;
                boolean cropFitScreen;
                // A narrower result means a tall image. Example: image 2000x5000 with wallpaper
                // 1080x1920 gives desiredWidth 768. Normally it is kept at 768x1920 with no crop.
                if (desiredWidth < wallpaperWidth) {
                    Configuration configuration = FileHandler.this.activity.getResources().getConfiguration();
                    boolean landscape = configuration.orientation == 2;
                    boolean largeScreen = (configuration.screenLayout & 15) == 4;
                    if (landscape && largeScreen) {
                        // Large landscape screens scale to the wallpaper width and crop vertically instead
                        desiredHeight = (int) (photoHeight / photoWidth * (double) wallpaperWidth);
                        cropFitScreen = desiredHeight > wallpaperHeight;
                        desiredWidth = wallpaperWidth;
                        cropRequired = false;
                    } else {
                        desiredHeight = wallpaperHeight;
                        cropFitScreen = false;
                    }
                } else {
                    desiredHeight = wallpaperHeight;
                    cropFitScreen = false;
                }
                // Doubles the sample size while halving both dimensions still leaves them above
                // the target. For 3000x4000 toward 1440x1920: at 1, 2000>1920 and 1500>1440 give
                // 2; at 2, 1000 is not above 1920, so decoding uses 2 and yields 1500x2000.
                int sampleSize = 1;
                if (!(imageWidth <= desiredWidth && imageHeight <= desiredHeight)) {
                    while ((imageHeight / 2) / sampleSize > desiredHeight && (imageWidth / 2) / sampleSize > desiredWidth) {
                        sampleSize *= 2;
                    }
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap scaled;
                try {
                    // The subsampled decode is then scaled exactly to the desired size, 1440x1920
                    // in the example.
                    scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), desiredWidth, desiredHeight, false);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    sampleSize *= 2;
                    options.inSampleSize = sampleSize;
                    scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), desiredWidth, desiredHeight, false);
                }
                Bitmap converted;
                // No crop means the scaled bitmap already has the size to hand over.
                if (!cropRequired && !cropFitScreen) {
                    converted = scaled;
                } else {
                    int xOffset = 0;
                    int yOffset = 0;
                    if (cropRequired) {
                        // Centers the crop. In the example xOffset is (1440-1080)/2 = 180, so the
                        // 1080x1920 window starts at x 180. For the tall landscape case yOffset is
                        // (2700-1920)/2 = 390.
                        xOffset = (int) (((double) (desiredWidth - wallpaperWidth)) / 2.0d);
                    } else if (cropFitScreen) {
                        yOffset = (int) (((double) (desiredHeight - wallpaperHeight)) / 2.0d);
                    }
                    try {
                        converted = Bitmap.createBitmap(scaled, xOffset, yOffset, wallpaperWidth, wallpaperHeight);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        // This retry doubles the sample size only for this decode and does not
                        // store it back in sampleSize.
                        options.inSampleSize = sampleSize * 2;
                        scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), desiredWidth, desiredHeight, false);
                        converted = Bitmap.createBitmap(scaled, xOffset, yOffset, wallpaperWidth, wallpaperHeight);
                    }
                    // The scaled bitmap is recycled after the crop, because only the cropped copy
                    // is passed on.
                    scaled.recycle();
                }
                try {
                    // An IOException here is ignored, and the success toast below still appears.
                    wpm.setBitmap(converted);
                } catch (IOException e) {
                }
                // The bitmap is recycled after setBitmap returns, so it must not be reused.
                converted.recycle();
            } else {
                // Images no larger than the wallpaper are passed as the raw file stream, and the
                // stream is closed whatever the outcome.
                FileInputStream wallpaperStream = null;
                try {
                    wallpaperStream = new FileInputStream(this.file);
                    wpm.setStream(wallpaperStream);
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (wallpaperStream != null) {
                        try {
                            wallpaperStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // doInBackground runs on a worker thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FileHandler.this.activity, R.string.wallpaper_set, 0).show();
                }
            });
            return null;
        }
    }

    /**
     * Deletes only after the user taps yes. The callback is cast to
     * DownloadFragment.DeleteCallback, and its fragment is passed to deleteFiles with the item.
     * Any other Callback type throws ClassCastException when yes is tapped.
     */
    public final void confirmDelete(final DownloadItem item, final Callback callback) {
        new AlertDialog.Builder(this.activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                DownloadFragment.deleteFiles(((DownloadFragment.DeleteCallback) callback).fragment, item);
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Registers the local file as an audio media entry, then makes it the default sound for
     * ringtoneType. Callers pass 1, 2 or 4, and exactly one of the is_ flags below becomes true.
     * For example, 2 sets only is_notification. Writing the default requires the write-settings
     * permission checked in showItemMenu.
     */
    public final void setRingtone(final GalleryFile file, final int ringtoneType) {
        File localFile = FileManager.getLocalFile((mobile9.backend.model.File) file);
        ContentResolver contentResolver = this.activity.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data", localFile.getAbsolutePath());
        contentValues.put("title", file.name);
        contentValues.put("_size", Long.valueOf(localFile.length()));
        // The MIME type is looked up for the file URI and may be null when the resolver cannot
        // tell.
        contentValues.put("mime_type", contentResolver.getType(Uri.fromFile(localFile)));
        contentValues.put("artist", ScreenSize.getString(R.string.mobile9));
        contentValues.put("is_ringtone", Boolean.valueOf(ringtoneType == 1));
        contentValues.put("is_notification", Boolean.valueOf(ringtoneType == 2));
        contentValues.put("is_alarm", Boolean.valueOf(ringtoneType == 4));
        contentValues.put("is_music", false);
        // The audio content URI is chosen from the file path, so the row goes to the volume that
        // holds the file.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(localFile.getAbsolutePath());
        // Remove any existing media entry for this path before inserting it again
        contentResolver.delete(contentUri, "_data=?", new String[]{localFile.getAbsolutePath()});
        // The URI returned by insert becomes the default sound for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this.activity, ringtoneType, contentResolver.insert(contentUri, contentValues));
        // The toast is posted to the main looper, so it shows even if this method is called off
        // the main thread. A type other than the three handled shows no toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String toastMessage = null;
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    toastMessage = activity.getString(R.string.ringtone_set);
                } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                    toastMessage = activity.getString(R.string.notification_sound_set);
                } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
                    toastMessage = activity.getString(R.string.alarm_sound_set);
                }
                if (toastMessage != null) {
                    Toast.makeText(activity, toastMessage, 0).show();
                }
            }
        });
    }

    /**
     * Passes the file to the host activity's save handler. Nothing happens when the activity is
     * not a FileFragment.Listener.
     */
    public final void saveFile(mobile9.backend.model.File file) {
        Activity activity = this.activity;
        if (activity instanceof FileFragment.Listener) {
            ((FileFragment.Listener) activity).onFileSaveRequested(file);
        }
    }

    /**
     * Starts the font app's launcher entry. It is reached only from the branches where that
     * package was found installed.
     */
    public final void openIfontApp() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage("com.kapp.ifont");
        this.activity.startActivity(intent);
    }

    /**
     * Without a callback the package is installed directly. With one, the menu offers install and
     * delete in that order.
     */
    public final void showInstallMenu(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            installApk(item.getFile());
            return;
        }
        final List<String> actions = com.android.tools.r8.Utils2.listOfPair("install", "delete");
        List<String> items = new ArrayList<>();
        for (String action : actions) {
            com.android.tools.r8.Utils2.addScreenSizeToList("file_handler_", action, items);
        }
        final GalleryFile galleryFile = item.getFile();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(galleryFile.name);
        }
        builder.setItems((CharSequence[]) items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (actions.get(which)) {
                    case "install":
                        installApk(galleryFile);
                        break;
                    case "delete":
                        confirmDelete(item, callback);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Declares no methods, so callers can pass any implementation. confirmDelete, however, can
     * only work with a DownloadFragment.DeleteCallback.
     */
    public interface Callback {
    }
}
