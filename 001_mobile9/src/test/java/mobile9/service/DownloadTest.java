package mobile9.service;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.backend.MemberBackend;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.database.DownloadTable;
import mobile9.dialog.PremiumDialog;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The download button, DownloadService and the Downloads screen, against the stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void deviceWithStorageGrant() {
        Downloader.downloadService = null; // a new process has no bound service
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.bindThroughManifest(DownloadService.class);
    }

    public static FileFragment download(MainActivity activity, String section, int fileId) {
        FileFragment page = AppRun.openFromFeed(activity, section, fileId);
        assertTrue(AppRun.waitFor(() -> page.adapter.loaded && page.adapter.downloadButton != null, 10000));
        page.adapter.downloadButton.performClick();
        return page;
    }

    public static DownloadTable row(String fileId) {
        List<DownloadTable> rows = SugarRecord.find(DownloadTable.class, "file_id = ?", fileId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean hasStatus(String fileId, int status) {
        DownloadTable row = row(fileId);
        return row != null && row.getStatus() == status;
    }

    /** The Downloads screen from the drawer (each family with its count, here one), then the family's downloads. */
    public static View familyItems(MainActivity activity, String familyTitle, String itemTitle) {
        activity.onMenuItemSelected("downloads", false);
        View root = activity.getWindow().getDecorView();
        assertTrue(AppRun.waitFor(() -> find(root, R.id.family, familyTitle) != null, 10000));
        assertEquals(Arrays.asList(familyTitle, "1"), AppRun.texts(find(root, R.id.family, familyTitle)));
        find(root, R.id.family, familyTitle).performClick();
        assertTrue(AppRun.waitFor(() -> ((DownloadFragment) AppRun.current(activity)).familyId != null
                && find(root, R.id.tap, itemTitle) != null, 10000));
        return root;
    }

    public static View find(View view, int id, String text) {
        if (view.getId() == id && (text == null || AppRun.texts(view).contains(text))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void stickerPackIsFetchedUnzippedRecordedAndListed() throws Exception {
        MainActivity activity = AppRun.startToHome();
        FileFragment page = download(activity, "stickers", 33);
        assertTrue(AppRun.waitFor(() -> hasStatus("33", 3), 10000));
        assertTrue(AppRun.waitFor(() -> "Send".contentEquals(page.adapter.downloadButton.getText()), 2000));
        // Back on the page while the pack was fetched, then again once it is done: the button shows, not the progress.
        page.onListenResult(false, Collections.singletonMap("33", new DownloadService.DownloadInfo(null)));
        page.onListenResult(true, Collections.emptyMap());
        assertEquals(View.VISIBLE, page.adapter.downloadButton.getVisibility());
        assertEquals(8, row("33").getUnzippedFiles());
        File dir = new File(FileManager.getDirectoryPath("stickers", null));
        for (int i = 1; i <= 8; i++) {
            assertTrue(new File(dir, String.format("33_%03d.png", i)).length() > 0);
        }
        assertFalse("archive removed", new File(dir, "33.zip").exists());
        Notification shown = Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Happy Cats", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download completed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        familyItems(activity, "Stickers", "Happy Cats");
    }

    static View failedRingtone(MainActivity activity) {
        download(activity, "ringtones", 14);
        assertTrue(AppRun.waitFor(() -> hasStatus("14", -1), 10000));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        View root = familyItems(activity, "Ringtones", "Church Bell");
        assertTrue(AppRun.texts(root).toString(), AppRun.texts(root).contains("Download failed"));
        find(root, R.id.tap, "Church Bell").performClick();
        return root;
    }

    /** Picks an entry of the item menu that is showing. */
    public static void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        AppRun.waitFor(() -> false, 300);
    }

    @Test
    public void refusedDownloadShowsFailedAndRetryFetchesItIntoTheSameRow() throws Exception {
        MainActivity activity = AppRun.startToHome();
        failedRingtone(activity);
        long failedRow = row("14").getId();
        AppRun.server.setRefused(14, false);
        try {
            choose(0); // Try again
            assertTrue(AppRun.waitFor(() -> hasStatus("14", 3), 10000));
        } finally {
            AppRun.server.setRefused(14, true);
        }
        assertEquals(failedRow, (long) row("14").getId());
        assertTrue(new File(FileManager.getDirectoryPath("ringtones", null), "14.wav").length() > 44);
    }

    /** A configuration change (night mode, language) makes the activity anew: a downloaded file's menu opens on the new one. */
    @Test
    public void aDownloadedFilesMenuOpensOnTheActivityMadeAnew() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = AppRun.startToHome();
        download(activity, "ringtones", 13);
        assertTrue(AppRun.waitFor(() -> hasStatus("13", 3), 10000));
        MainActivity remade = AppRun.controller.recreate().get();
        assertTrue(AppRun.waitFor(() -> AppRun.current(remade) instanceof FileFragment
                && ((FileFragment) AppRun.current(remade)).downloadComplete, 10000));
        FileFragment page = (FileFragment) AppRun.current(remade);
        assertTrue(AppRun.waitFor(() -> page.adapter.downloadButton != null, 5000));
        page.adapter.downloadButton.performClick();
        Context context = ShadowDialog.getLatestDialog().getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(remade, context);
    }

    @Test
    public void stopRemovesAFailedDownloadsFileAndRow() throws Exception {
        MainActivity activity = AppRun.startToHome();
        failedRingtone(activity);
        assertTrue(new File(FileManager.getDirectoryPath("ringtones", null), "14.wav").exists());
        choose(1); // Stop download
        assertTrue(AppRun.waitFor(() -> row("14") == null, 5000));
        assertFalse(new File(FileManager.getDirectoryPath("ringtones", null), "14.wav").exists());
    }

    @Test
    public void premiumFileMeetsTheGateAndIsNotFetched() throws Exception {
        AppRun.startServer();
        MainActivity activity = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/?fid=16"))).get();
        AppRun.waitFor(() -> AppRun.answerDataSavingPrompt(true) || AppRun.current(activity) instanceof FileFragment, 20000);
        FileFragment page = (FileFragment) AppRun.current(activity);
        assertTrue(AppRun.waitFor(() -> page.adapter.loaded && page.adapter.downloadButton != null, 10000));
        page.adapter.downloadButton.performClick();
        AppRun.waitFor(() -> false, 500);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PremiumDialog));
        assertEquals(null, row("16"));
    }

    @Test
    public void appOpensItsDirectLinkOrTheStoreWhenTheMemberPrefersIt() throws Exception {
        MainActivity activity = AppRun.startToHome();
        FileFragment page = download(activity, "apps_and_games", 20);
        Intent direct = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(direct.getDataString(), direct.getDataString().startsWith(page.file.links.download + "&time="));
        assertNotNull(direct.getDataString(), direct.getData().getQueryParameter("time"));

        MemberBackend.setPreferGooglePlay(true);
        page.adapter.downloadButton.performClick();
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=org.example.notes"));
        assertEquals(null, row("20"));
    }
}
