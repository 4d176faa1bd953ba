/*
 * Checks a remote notice for a newer version or a migration target, keeps the returned JSON in
 * default shared preferences, and chooses which prompt, full-screen fragment or background
 * download to start. CheckTask runs fetchNotice off the main thread, which stores the JSON under
 * "update_response" and broadcasts "notice_completed"; CheckTask then calls handle on the main
 * thread, which reads the saved copy back and branches on its migrate, force_migrate, upgrade,
 * force_upgrade, update, in_store and uninstall fields. Downloads run in DownloadTask: it writes a
 * .tmp file in the update directory, renames it to the final APK name and reports through the
 * static Listener, and installApk later hands that APK to the system installer. Static fields hold
 * the open dialogs, the permission handler and the listeners, so each prompt is shown at most once
 * at a time.
 */
package mobile9.common;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonSyntaxException;
import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MemberTable;
import mobile9.dialog.MigrateDialog;
import mobile9.fragment.UpdateApkHandlerFragment;
import mobile9.fragment.UpdateFragment;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stateless apart from its static fields, so every caller in the process shares the same dialogs,
 * listener and permission handler.
 */
public class Update {
    /**
     * Set true by forceDownload and startDownload before a download starts, and reset to false
     * when DownloadTask.doInBackground returns by either of its return paths.
     */
    public static boolean upgrading = false;
    /**
     * Shared by the update and migrate alert dialogs; each dismiss listener sets it back to null,
     * which is what lets the dialog == null guards in handle show a prompt again later.
     */
    public static AlertDialog dialog;
    /**
     * Set while the MigrateDialog is showing and cleared by its onCancel, onUpgrade and
     * onDestroyed callbacks, so handle creates at most one at a time.
     */
    public static MigrateDialog migrateDialog;
    public static AlertDialog uninstallDialog;
    /**
     * Filled from app_key only when fetchNotice accepts a notice for this package.
     */
    public static String appKey = "";
    /**
     * handle shows the MigrateDialog only while this is true.
     */
    public static boolean migrateAllowed;

    /**
     * Receives download progress and completion from DownloadTask on the main thread, and state
     * reports from checkDownloaded and notifyUpdateState; isMigrate tells which of the two file
     * sets is involved.
     */
    public interface Listener {
        void onProgress(int current, int total, boolean isMigrate);
        void onDownloadFinished(boolean success, boolean isMigrate);
        void onUpdateState(boolean hasNotice, boolean isMigrateReady);
    }

    /**
     * onUpdateShown fires just before handle places the full-screen UpdateFragment, and
     * onUpdateDeclined fires when a forced prompt is dismissed.
     */
    public interface HandleListener {
        void onUpdateShown();
        void onUpdateDeclined();
    }

    /**
     * Carries no methods; CheckTask only tests it for null to decide whether to run handle after
     * the fetch.
     */
    public interface CheckListener {
    }

    /**
     * Single static receiver, so registering a new one replaces the previous one.
     */
    public static Listener listener;

    /**
     * Returns the value it assigned, so a caller can set and test the flag in one expression.
     */
    public static boolean setUpgrading(boolean upgrading) {
        return Update.upgrading = upgrading;
    }

    /**
     * Optional migration prompt: the positive button opens the campaign URL through openUrl, and
     * the negative button opens the contact page through ScreenSize. It overwrites Update.dialog
     * without checking it, so the caller is responsible for avoiding duplicates.
     */
    public static void showMigrateDialog(final Context context, final String campaign) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.migrate_dialog_content_optional)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, campaign);
                    }
                })
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenSize.openFacebookPage(context);
                    }
                })
                .setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Update.dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Starts a migration download unless the migration APK is already present; if it is present,
     * reports onUpdateState(true, false) instead. withinApp is passed as true, so DownloadTask
     * takes response.migrate as its source and uses the upgrade file names. A null response does
     * nothing.
     */
    public static void checkDownloaded(UpdateResponse updateResponse) {
        if (updateResponse != null) {
            if (getUpgradeApk(updateResponse).exists()) {
                if (listener != null) {
                    listener.onUpdateState(true, false);
                }
            } else {
                AsyncTask<Void, Long, Boolean> task = new DownloadTask(updateResponse, true);
                // On Honeycomb and later, the thread pool executor keeps the download from queuing
                // behind other AsyncTasks on the default serial executor; older versions fall back
                // to execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }

    }

    /**
     * Reports isMigrateReady as true only when the saved version is newer than the running one and
     * its APK (app_version.apk) already exists. For example, running 2.3 with a saved 2.4 whose
     * file is present gives onUpdateState(false, true). hasNotice is passed as false. Nothing
     * happens when no listener is registered.
     */
    public static void notifyUpdateState(Context context) {
        if (listener != null) {
            UpdateResponse updateResponse = getSavedResponse(context);
            if (updateResponse != null) {
                if (updateResponse.migrate != null && !updateResponse.migrate.isEmpty()) {
                    App.isAvailable();
                }
            }
            boolean hasNotice = false;
            boolean isMigrateReady = false;
            UpdateResponse response = getSavedResponse(context);
            if (response != null) {
                if (Update.isNewerVersion(ScreenSize.getAppVersionName(), response.version)) {
                    isMigrateReady = getApkFile(response).exists();
                }
            }
            listener.onUpdateState(hasNotice, isMigrateReady);
        }
    }

    /**
     * Removing both keys makes getSavedResponse return null until the next successful fetch.
     */
    public static void clearSavedResponse(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("update_response")
                .remove("update_timestamp")
                .apply();
    }

    /**
     * The file name uses a fixed package prefix rather than response.app. For example, version
     * "5.1" gives prefix_5.1_upgrade.apk inside getUpdateDir().
     */
    public static File getUpgradeApk(UpdateResponse updateResponse) {
        String filename = String.format("%s_%s_upgrade.apk", "com.mobile9.market.ggs", updateResponse.version);
        return new File(getUpdateDir(), filename);
    }

    /**
     * Makes two blocking HTTP requests, so it must run off the main thread, as
     * CheckTask.doInBackground does. It first deletes a leftover APK for the running version, then
     * queries the notice endpoint. It saves and broadcasts the result only when the JSON parses
     * and names this package.
     */
    public static void fetchNotice(Context context) {
        if (context == null) {
            return;
        }

        UpdateResponse response = getSavedResponse(context);
        if (response != null) {
            // This name matches getApkFile for the version now running, so the APK that installed
            // the current build is removed once that version is live.
            String apkFilename = String.format("%s_%s.apk", ScreenSize.getPackageName(), ScreenSize.getAppVersionName());
            final File apk = new File(getUpdateDir(), apkFilename);
            if (apk.exists()) {
                apk.delete();
            }
        }

        // A notice that fails to parse leaves the saved response in place
        UpdateResponse updateResponse = response;
        Config.initPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("ver", ScreenSize.getAppVersionName());
        // The running version name goes into the "ver" query parameter; app_in_store is appended
        // by hand afterwards.
        String url = LinksBackend.buildUrl("https://www.notices.example/berry/?act=notice", params);

        String packageName = ScreenSize.getPackageName();
        // Probes the Google Play listing page for this package. A successful result adds
        // app_in_store=1 to the notice URL, and any failure adds 0.
        Http.Request req = Http.newRequest();
        req.setUrl("https://play.google.com/store/apps/details?id=" + packageName);
        req.requestBuilder.tag("google");
        Result googleResult = req.execute();
        boolean app_in_store = googleResult.isSuccess();
        url += "&app_in_store=" + (app_in_store ? 1 : 0);

        req = Http.newRequest();
        req.setUrl(url);
        Result noticeResult = req.execute();
        // On a failed notice request nothing is parsed, stored or broadcast.
        if (noticeResult.isSuccess()) {
            String jsonData = (String) noticeResult.data;
            try {
                updateResponse = App.getGson().fromJson(jsonData, UpdateResponse.class);
            } catch (JsonSyntaxException e) {
                updateResponse = null;
            }

            // Accepts the notice when app equals this package name, or when app differs but rpi
            // equals it. A null app rejects the notice even if rpi matches.
            boolean appMatched = false;
            if (updateResponse != null) {
                if (updateResponse.app != null) {
                    if (updateResponse.app.equals(ScreenSize.getPackageName())) {
                        appMatched = true;
                    } else {
                        if (updateResponse.rpi != null) {
                            if (updateResponse.rpi.equals(ScreenSize.getPackageName())) {
                                appMatched = true;
                            }
                        }
                    }
                }
            }

            if (appMatched) {
                appKey = updateResponse.app_key;
                // Credits are copied into the cached member only when the notice reports more than
                // zero and a member is already loaded.
                if (updateResponse.member != null && updateResponse.member.credits > 0) {
                    Member member = MemberBackend.getMember();
                    if (member != null) {
                        member.credits = updateResponse.member.credits;
                        // The member cache lives in the single MemberTable row with id 1, which is
                        // created if it is missing.
                        MemberTable table = SugarRecord.findById(MemberTable.class, (long) 1);
                        if (table == null) {
                            table = new MemberTable();
                            table.setId((long) 1);
                        }
                        table.setMemberId(member.id);
                        table.setJsonData(App.getGson().toJson(member, Member.class));
                        // Sets status 2 for a premium member, keeps 1 when the stored row already
                        // had 1, and sets 0 otherwise. For example, a non-premium member whose row
                        // held 2 ends up with 0.
                        int premiumStatus = 0;
                        if (member.is_premium) {
                            premiumStatus = 2;
                        } else {
                            if (table.getPremiumStatus() == 1) {
                                premiumStatus = 1;
                            }
                        }
                        table.setPremiumStatus(premiumStatus);
                        table.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                        table.save();
                    }
                }

                // Stores the raw JSON text rather than re-serializing the parsed object, together
                // with a timestamp in seconds. getSavedResponse parses it again on each read.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("update_response", jsonData)
                        .putInt("update_timestamp", ScreenSize.getCurrentTimeSeconds())
                        .apply();

                // The local broadcast carries the same JSON, so receivers can use it without
                // reading preferences.
                Intent intent = new Intent("notice_completed");
                intent.putExtra("update_response", jsonData);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        }
    }

    /**
     * Compares dot-separated segments as integers from left to right, and the first unequal pair
     * decides. Identical strings return false at once. Example: app "1.9" and new "1.10" compare 1
     * = 1, then 10 > 9, giving true. When newVer runs out of segments, the out-of-bounds read
     * leaves both values at 0, so extra app segments count as equal. When appVer runs out, the app
     * side counts as 0. A non-numeric segment throws NumberFormatException out of this method.
     */
    public static boolean isNewerVersion(String appVer, String newVer) {
        boolean result = false;
        if (!newVer.equals(appVer)) {
            String[] newVerSegments = newVer.split("\\.");
            String[] currentVerSegments = appVer.split("\\.");

            for (int i = 0; i < Math.max(currentVerSegments.length, newVerSegments.length); ++i) {
                int newVerSeg = 0;
                int currentVerSeg = 0;
                try {
                    newVerSeg = Integer.parseInt(newVerSegments[i]);
                    currentVerSeg = Integer.parseInt(currentVerSegments[i]);
                } catch (IndexOutOfBoundsException e) {

                }
                if (newVerSeg > currentVerSeg) {
                    result = true;
                    break;
                } else if (newVerSeg < currentVerSeg) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Names the file from response.app and version, e.g. app "org.sample" and version "3.2" give
     * org.sample_3.2.apk. The upgrade variant uses a fixed prefix instead.
     */
    public static File getApkFile(UpdateResponse updateResponse) {
        String apkFilename = String.format("%s_%s.apk", updateResponse.app, updateResponse.version);
        return new File(getUpdateDir(), apkFilename);
    }

    /**
     * Installs the downloaded APK, using the saved response when none is passed and doing nothing
     * if neither exists. It expects permissionsHandler to exist already, as handle or
     * startDownload create it. Install runs immediately when requestPermission returns true, and
     * otherwise from onGranted once the storage permission is granted. isMigrate picks the upgrade
     * file and the migrate permission text.
     */
    public static void startUpdate(final Context context, final UpdateResponse updateResponse, final boolean isMigrate) {
        if (updateResponse == null) {
            final UpdateResponse response = getSavedResponse(context);
            if (response != null) {
                if (permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format(ScreenSize.getString(isMigrate ? R.string.migrate_permission_message : R.string.update_permission_message), ScreenSize.getString(R.string.app_name)), new PermissionsHandler.Callback() {
                    @Override
                    public void onGranted() {
                        installApk(context, response, isMigrate);
                    }
                })) {
                    installApk(context, response, isMigrate);
                }
            }
        } else {
            if (permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format(ScreenSize.getString(isMigrate ? R.string.migrate_permission_message : R.string.update_permission_message), ScreenSize.getString(R.string.app_name)), new PermissionsHandler.Callback() {
                @Override
                public void onGranted() {
                    installApk(context, updateResponse, isMigrate);
                }
            })) {
                installApk(context, updateResponse, isMigrate);
            }
        }
    }

    public static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Starts the download without a permission check, so callers reach it only after permission is
     * granted, as startDownload's onGranted does. The task still downloads the migration if
     * response.force_migrate is non-null, because of the DownloadTask constructor.
     */
    public static void forceDownload(UpdateResponse updateResponse) {
        setUpgrading(true);
        AsyncTask<Void, Long, Boolean> task = new DownloadTask(updateResponse, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Falls back to the saved response and returns false if there is none. When force_migrate is
     * set it checks the upgrade APK; otherwise it checks the regular APK, and only when the
     * version is newer than the running one.
     */
    public static boolean isDownloaded(Context context, UpdateResponse updateResponse) {
        if (updateResponse == null) {
            updateResponse= getSavedResponse(context);
            if (updateResponse == null) {
                return false;
            }
        }
        if (updateResponse.force_migrate != null) {
            return getUpgradeApk(updateResponse).exists();
        } else {
            if (isNewerVersion(ScreenSize.getAppVersionName(), updateResponse.version)) {
                return getApkFile(updateResponse).exists();
            } else {
                return false;
            }
        }
    }

    /**
     * Returns null for a null context, a missing key, or JSON that fails to parse.
     */
    public static UpdateResponse getSavedResponse(Context context) {
        UpdateResponse updateResponse = null;
        if (context != null) {
            String jsonData = PreferenceManager.getDefaultSharedPreferences(context).getString("update_response", null);
            if (jsonData != null) {
                try {
                    updateResponse = App.getGson().fromJson(jsonData, UpdateResponse.class);
                } catch (JsonSyntaxException e) {
                }
            }
        }

        return updateResponse;
    }

    /**
     * Same buttons as showMigrateDialog, but with the forced message, and dismissal reports
     * onUpdateDeclined. AlertDialog buttons dismiss the dialog by default, so choosing either
     * button also reaches that callback.
     */
    public static void showForceMigrateDialog(final Context context, final HandleListener listener, final String campaign) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.migrate_dialog_content_force)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, campaign);
                    }
                })
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenSize.openFacebookPage(context);
                    }
                })
                .setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Update.dialog = null;
                        if (listener != null) {
                            listener.onUpdateDeclined();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Replaced on every handle call by a handler bound to the activity passed in, so permission
     * callbacks go to the current screen.
     */
    public static PermissionsHandler permissionsHandler;

    /**
     * Decides what to show from the saved notice. It returns true when it takes over the screen:
     * by launching the migration target, placing UpdateFragment, or showing the forced store
     * dialog. It returns false when there is nothing to do or when it only starts an optional
     * prompt or a background download. context must be a MainActivity because of the cast.
     */
    public static boolean handle(final Context context, FragmentManager fragmentManager, HandleListener listener) {
        boolean result = false;
        UpdateResponse response = getSavedResponse(context);
        permissionsHandler = new PermissionsHandler((MainActivity) context);
        if (response != null) {
            // Takes the target package from the last path segment of a migrate URL ending in .apk,
            // e.g. "a/b/org.sample.app.apk" gives "org.sample.app".
            String migrateTo = null;
            if (response.migrate != null && !response.migrate.isEmpty()) {
                String[] pieces = response.migrate.split("/");
                if (pieces.length > 0 && pieces[pieces.length - 1].endsWith(".apk")) {
                    migrateTo = pieces[pieces.length - 1];
                    migrateTo = migrateTo.replace(".apk", "");
                }
            }

            if (response.migrate != null && !response.migrate.isEmpty()) {
                App.isEnabled();
            }

            // The migration branch needs both force_migrate and migrate set. If the target is
            // another package that launchApp can open, nothing else is shown.
            if (response.force_migrate != null && response.migrate != null) {
                if (migrateTo != null && !ScreenSize.getPackageName().equals(migrateTo) && ScreenSize.launchApp(migrateTo)) {
                    result = true;
                } else {
                    // An APK migrate URL is handled in-app: forced shows UpdateFragment, and
                    // optional downloads in the background through checkDownloaded once storage
                    // permission is granted.
                    if (response.migrate.endsWith(".apk")) {
                        if (response.force_migrate) {
                            if (listener != null) {
                                listener.onUpdateShown();
                            }
                            Bundle args = new Bundle();
                            // Serializes the whole response into the fragment arguments under
                            // "update_info", which is how UpdateFragment receives it.
                            com.android.tools.r8.Utils2.putJsonBundle(response, UpdateResponse.class, args, "update_info");
                            try {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Fragment fragment = new UpdateFragment();
                                fragment.setArguments(args);
                                transaction.replace(R.id.container, fragment, "update");
                                // commitAllowingStateLoss lets the replacement go through even
                                // after the activity saved its state; any IllegalStateException
                                // that still occurs is caught and logged, and result stays true.
                                transaction.commitAllowingStateLoss();
                            } catch (IllegalStateException e) {
                                com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "Update.handle");
                            }
                            result = true;
                        } else {
                            if (permissionsHandler == null) {
                                permissionsHandler = new PermissionsHandler((MainActivity) context);
                            }
                            final UpdateResponse response1 = getSavedResponse(context);
                            // The handler's forced flag follows the notice, so the permission
                            // prompt for a forced migration is configured differently from an
                            // optional one.
                            permissionsHandler.forced = response1.force_migrate;
                            if (permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format(ScreenSize.getString(R.string.migrate_permission_message), ScreenSize.getString(R.string.app_name)), new PermissionsHandler.Callback() {
                                @Override
                                public void onGranted() {
                                    checkDownloaded(response1);
                                }
                            })) {
                                checkDownloaded(response1);
                            }
                        }
                    } else {
                        // A non-APK migrate URL goes through the MigrateDialog instead, shown only
                        // when none is open and migrateAllowed is true.
                        if (migrateDialog == null && migrateAllowed) {
                            final Context _context = context;
                            final HandleListener handleListener = listener;
                            final MigrateDialog.MigrateListener migrateListener = new MigrateDialog.MigrateListener() {
                                @Override
                                public void onCancel() {
                                    // Cancelling chains to a second alert chosen by force_migrate:
                                    // true gives the forced dialog, which reports onUpdateDeclined
                                    // on dismiss, and false gives the optional one. This happens
                                    // only when a HandleListener was passed and force_migrate is
                                    // non-null.
                                    if (handleListener != null) {
                                        Boolean m_strong = response.force_migrate;
                                        if (m_strong != null) {
                                            if (m_strong == true) {
                                                showForceMigrateDialog(_context, handleListener, response.migrate);
                                            } else {
                                                showMigrateDialog(_context, response.migrate);
                                            }
                                        }
                                    }

                                    migrateDialog.dismiss();
                                    migrateDialog = null;
                                }

                                @Override
                                public void onDestroyed() {
                                    migrateDialog = null;
                                }

                                @Override
                                public void onUpgrade() {
                                    migrateDialog.dismiss();
                                    migrateDialog = null;
                                    openUrl(_context, response.migrate);
                                }
                            };

                            Bundle args = new Bundle();
                            migrateDialog = new MigrateDialog();
                            // Not cancelable, so only the listener callbacks close it and reset
                            // migrateDialog.
                            migrateDialog.setCancelable(false);
                            migrateDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                            migrateDialog.listener = migrateListener;
                            migrateDialog.setArguments(args);
                            migrateDialog.show(fragmentManager, "migrate");
                        }
                    }
                }
            } else {
                // The regular update path acts only when the saved version is newer than the
                // running one; otherwise it falls through to the uninstall check.
                if (isNewerVersion(ScreenSize.getAppVersionName(), response.version)) {
                    final UpdateResponse updateResponse = response;
                    // An upgrade URL ending in .apk enables in-app download; any other value only
                    // gets the simple dialog below that opens update in a browser or store.
                    if (updateResponse.upgrade.endsWith(".apk")) {
                        if (updateResponse.force_upgrade) {
                            // Forced update with a market URL: when in_store is true and a market
                            // app exists, it shows a store dialog without a cancel button and
                            // returns true at once. Without a market app, update is swapped for
                            // the APK URL and UpdateFragment is shown. If in_store is false, the
                            // market URL is kept for the fragment.
                            if (updateResponse.update.startsWith("market://")) {
                                if (updateResponse.in_store) {
                                    if (isMarketAvailable(context)) {
                                        if (dialog == null) {
                                            dialog = new AlertDialog.Builder(context)
                                                    .setMessage(R.string.new_version_available)
                                                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Dismissing here also triggers the dismiss
                                                            // listener, which reports onUpdateDeclined.
                                                            Update.dialog.dismiss();
                                                            Update.dialog = null;
                                                            openUrl(context, updateResponse.update);
                                                        }
                                                    })
                                                    .setOnDismissListener(new Dialog.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            Update.dialog = null;
                                                            if (listener != null) {
                                                                listener.onUpdateDeclined();
                                                            }
                                                        }
                                                    })
                                                    .create();
                                            dialog.show();
                                        }
                                        return true;
                                    } else {
                                        updateResponse.update = updateResponse.upgrade;
                                    }
                                }
                            } else {
                                if (updateResponse.update.startsWith("suspended://")) {
                                    updateResponse.update = updateResponse.upgrade;
                                }
                            }

                            if (listener != null) {
                                listener.onUpdateShown();
                            }
                            Bundle args = new Bundle();
                            com.android.tools.r8.Utils2.putJsonBundle(updateResponse, UpdateResponse.class, args, "update_info");
                            try {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Fragment fragment = new UpdateFragment();
                                fragment.setArguments(args);
                                transaction.replace(R.id.container, fragment, "update");
                                transaction.commitAllowingStateLoss();
                            } catch (IllegalStateException e) {
                                com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "Update.handle");
                            }
                            result = true;
                        } else {
                            // An optional update already on disk is reported as a finished
                            // download rather than fetched again.
                            if (isDownloaded(context, updateResponse)) {
                                if (Update.listener != null) {
                                    Update.listener.onDownloadFinished(true, false);
                                }
                            } else {
                                if (updateResponse.update.startsWith("market://")) {
                                    if (updateResponse.in_store) {
                                        if (isMarketAvailable(context)) {
                                            if (dialog == null) {
                                                dialog = new AlertDialog.Builder(context)
                                                        .setMessage(R.string.new_version_available)
                                                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                openUrl(context, updateResponse.update);
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.cancel, null)
                                                        .setOnDismissListener(new Dialog.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                Update.dialog = null;
                                                            }
                                                        })
                                                        .create();
                                                dialog.show();
                                            }
                                            // An optional store prompt does not take over the
                                            // screen, so handle returns false.
                                            return false;
                                        } else {
                                            updateResponse.update = updateResponse.upgrade;
                                        }
                                    }
                                }
                                if (updateResponse.update.startsWith("suspended://")) {
                                    updateResponse.update = updateResponse.upgrade;
                                }
                                // Reached for optional updates whose target is the APK URL, the
                                // suspended fallback, or a market URL with in_store false.
                                startDownload(context, updateResponse);
                            }
                        }
                    } else {
                        // Plain dialog for non-APK upgrades; whether it is forced only changes the
                        // cancel button and the onUpdateDeclined report.
                        if (dialog == null) {
                            dialog = new AlertDialog.Builder(context)
                                    .setMessage(R.string.new_version_available)
                                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Dialog d = Update.dialog;
                                            if (d != null) {
                                                d.dismiss();
                                            }
                                            Update.dialog = null;
                                            if (updateResponse.update.startsWith("suspended://")) {
                                                updateResponse.update = updateResponse.upgrade;
                                            }
                                            openUrl(context, updateResponse.update);

                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .setOnDismissListener(new Dialog.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Update.dialog = null;
                                            if (listener != null && updateResponse.force_upgrade) {
                                                listener.onUpdateDeclined();
                                            }
                                        }
                                    }).create();
                            dialog.show();
                            // AlertDialog creates its buttons during show(), so this lookup must
                            // come after dialog.show(). Hiding Cancel for a forced upgrade leaves
                            // Update as the only button.
                            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setVisibility(updateResponse.force_upgrade ? View.GONE : View.VISIBLE);
                        }
                    }
                } else {
                    // With no newer version, it collects the listed packages that are still
                    // installed and, if any remain, offers one non-cancelable dialog that starts
                    // an ACTION_DELETE request for each of them in turn.
                    if (response.uninstall != null && response.uninstall.length > 0) {
                        List<String> installedApps = new ArrayList<>();
                        for (String app : response.uninstall) {
                            if (ScreenSize.isPackageInstalled(app)) {
                                installedApps.add(app);
                            }
                        }
                        if (!installedApps.isEmpty()) {
                            final List<String> list = installedApps;
                            if (uninstallDialog == null) {
                                uninstallDialog = new AlertDialog.Builder(context)
                                        .setCancelable(false)
                                        .setMessage(R.string.have_migrated_m9_uninstall)
                                        .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                uninstallDialog.dismiss();
                                                uninstallDialog = null;
                                                for (String app : list) {
                                                    Intent intent = new Intent(Intent.ACTION_DELETE);
                                                    intent.setData(Uri.parse("package:" + app));
                                                    context.startActivity(intent);
                                                }
                                            }
                                        })
                                        .create();
                                uninstallDialog.show();
                            }
                        }
                    } else {
                        if (response.migrate != null && !response.migrate.isEmpty()) {
                            App.isEnabled();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates the handler if handle has not, copies force_upgrade into its forced flag, and
     * downloads either immediately or from onGranted via forceDownload. Both paths set upgrading
     * and run a non-migrate DownloadTask.
     */
    public static void startDownload(Context context, final UpdateResponse updateResponse) {
        if (permissionsHandler == null) {
            permissionsHandler = new PermissionsHandler((MainActivity) context);
        }
        permissionsHandler.forced = updateResponse.force_upgrade;
        if (permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format(ScreenSize.getString(R.string.update_permission_message), ScreenSize.getString(R.string.app_name)), new PermissionsHandler.Callback() {
            @Override
            public void onGranted() {
                forceDownload(updateResponse);
            }
        })) {
            setUpgrading(true);
            AsyncTask<Void, Long, Boolean> task = new DownloadTask(updateResponse, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * isMigrate chooses the upgrade APK or the regular one. From Android N on, the file is shared
     * as a content URI from FileProvider with a read grant, because file URIs cannot cross apps
     * there. Earlier versions use a file URI with the package-archive MIME type. Starting from the
     * application context is why both intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    public static void installApk(Context context, UpdateResponse updateResponse, boolean isMigrate) {
        File apk;
        if (isMigrate) {
            apk = getUpgradeApk(updateResponse);
        } else {
            apk = getApkFile(updateResponse);
        }

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, "com.mobile9.market.ggs.provider", apk);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Downloads one APK on a background thread into a temporary file, renames it to the final name
     * when the size checks pass, and reports progress and the boolean result to the static
     * listener on the main thread.
     */
    public static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        public UpdateResponse response;
        public boolean isMigrate;
        /**
         * progress holds the last published whole percentage; lastReported holds the byte count at
         * the last throttle check.
         */
        public int progress = 0;
        public long lastReported = 0;

        public DownloadTask(UpdateResponse updateResponse, boolean withinApp) {
            response = updateResponse;
            // A response with force_migrate set is always treated as a migration, even when
            // started through forceDownload or startDownload.
            isMigrate = withinApp || response.force_migrate != null;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            String url = response.update;
            if (isMigrate) {
                url = response.migrate;
            }
            // The chosen URL is passed through LinksBackend.buildDefaultUrl before the request is
            // built.
            url = LinksBackend.buildDefaultUrl(url);
            File file = null;
            InputStream input = null;

            FileOutputStream output = null;
            Http.Request req = Http.newRequest();
            req.setUrl(url);
            Call call = req.buildCall();
            try {
                File updateDir = getUpdateDir();
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (isMigrate) {
                    file = getUpgradeTmp(response);
                } else {
                    file = getTmpApk(response);
                }
                // Any stale temp file is removed. The output stream is opened before the request
                // runs, so the temp file exists even if the call fails.
                if (file.exists()) {
                    file.delete();
                }
                output = new FileOutputStream(file);
                Response httpResponse = call.execute();
                // Any status other than 200 skips the body and reaches the final return false
                // after the finally block closes the output.
                if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
                    input = httpResponse.body().byteStream();
                    byte data[] = new byte[4096];
                    long total = 0;
                    long lengthOfFile = httpResponse.body().contentLength();
                    int count = -1;

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);

                        total += count;
                        // Progress is only reported after every 10 KB downloaded
                        if (total - lastReported > 10 * 1000) {
                            lastReported = total;
                            // Example: 2,500,000 of 5,000,000 bytes gives 0.5, which rounds to 50.
                            // It is published only if it is above the last published percentage,
                            // so each whole percent is sent at most once.
                            double prog = (float)total / (float)lengthOfFile;
                            int intProg = (int)(Math.round(prog * 100));
                            if (intProg > progress) {
                                progress = intProg;
                                publishProgress(total, lengthOfFile);
                            }
                        }
                    }

                    output.flush();
                    // Success needs the byte count to equal Content-Length, or any bytes at all
                    // when the length is unknown (-1). For example, 4,999,000 of 5,000,000 fails
                    // and the temp file is deleted.
                    boolean success = total == lengthOfFile;
                    if (lengthOfFile == -1) {
                        success = total > 0;
                    }
                    if (success) {
                        File apk;
                        if (isMigrate) {
                            apk = getUpgradeApk(response);
                        } else {
                            apk = getApkFile(response);
                        }
                        // The rename stays inside the update directory. Success is then re-checked
                        // against the renamed file's size, and a failed rename leaves apk missing,
                        // which gives false.
                        file.renameTo(apk);
                        if (apk.exists()) {
                            if (lengthOfFile > 0) {
                                success = apk.length() == lengthOfFile;
                            } else {
                                success = lengthOfFile == -1 && apk.length() >= total;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    setUpgrading(false);
                    return success;
                }
            } catch (IOException e) {
                // An I/O error removes the partial temp file; the finally block then closes both
                // streams and ignores errors on close.
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {

                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {

                    }
                }
            }
            setUpgrading(false);
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, so listeners may touch views.
            super.onPostExecute(result);
            if (listener != null) {
                listener.onDownloadFinished(result, isMigrate);
            }
        }

        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // The long byte counts are narrowed to int for the listener.
            int downloaded = values[0].intValue();
            int total = values[1].intValue();
            if (listener != null) {
                listener.onProgress(downloaded, total, isMigrate);
            }
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String webUrl = url.replace("market://", "https://play.google.com/store/apps/");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(webUrl));
            context.startActivity(intent);
        }
    }

    /**
     * Every update file lives in the ".update" directory under FileManager.getStorageRoot();
     * DownloadTask creates it when it is missing.
     */
    public static File getUpdateDir() {
        return new File(FileManager.getStorageRoot(), ".update");
    }

    /**
     * Shares getApkFile's name stem with a .tmp extension, so the rename after a download stays in
     * the same directory.
     */
    public static File getTmpApk(UpdateResponse updateResponse) {
        String apkFilename = String.format("%s_%s.tmp", updateResponse.app, updateResponse.version);
        return new File(getUpdateDir(), apkFilename);
    }

    /**
     * The temp counterpart of getUpgradeApk, with the same fixed prefix and version.
     */
    public static File getUpgradeTmp(UpdateResponse updateResponse) {
        String filename = String.format("%s_%s_upgrade.tmp", "com.mobile9.market.ggs", updateResponse.version);
        return new File(getUpdateDir(), filename);
    }

    /**
     * Runs fetchNotice in the background, then, on the main thread, calls handle only when a
     * CheckListener was given and the activity is not finishing. context must be a MainActivity
     * because of the casts.
     */
    public static class CheckTask extends AsyncTask<Void, Void, Void> {

        public Context context;
        public CheckListener checkListener;

        public CheckTask(Context context, CheckListener checkListener) {
            this.context = context;
            this.checkListener = checkListener;
        }

        @Override
        public Void doInBackground(Void... params) {
            fetchNotice(context);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (checkListener != null) {
                MainActivity activity = (MainActivity) context;
                if (!activity.isFinishing()) {
                    Update.handle(activity, MainActivity.fragmentManagerOf(activity), new HandleListener() {
                        @Override
                        public void onUpdateShown() {
                            // When handle shows an update, the update notice container gets an
                            // UpdateApkHandlerFragment and is made visible, the main content is
                            // hidden, and the activity's stateSaved and resumePending flags are
                            // cleared.
                            UpdateApkHandlerFragment fragment = UpdateApkHandlerFragment.newInstance();
                            MainActivity.fragmentManagerOf(activity).beginTransaction().replace(R.id.update_notice_container, fragment).commitAllowingStateLoss();
                            View fragContainer = activity.findViewById(R.id.update_notice_container);
                            fragContainer.setVisibility(View.VISIBLE);
                            activity.findViewById(R.id.content).setVisibility(View.GONE);
                            activity.stateSaved = false;
                            activity.resumePending = false;
                        }

                        @Override
                        public void onUpdateDeclined() {
                        }
                    });
                }
            }
        }

    }
}
