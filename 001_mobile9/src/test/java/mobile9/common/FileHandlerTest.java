package mobile9.common;

import static org.junit.Assert.*;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.mobile9.market.ggs.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.activity.PreviewActivity;
import mobile9.fragment.FileFragment;
import mobile9.service.DownloadTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Using downloaded files, from the file page and from the Downloads screen's item menu. */
@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {

    @Before
    public void deviceWithStorageGrant() {
        new DownloadTest().deviceWithStorageGrant();
    }

    @Test
    public void downloadedWallpaperIsSetAndViewedAndARingtoneIsSetAsEachSoundThenDeleted() throws Exception {
        MainActivity activity = AppRun.startToHome();
        FileFragment page = DownloadTest.download(activity, "wallpapers", 1);
        // The second tap is made only once the row has the status DownloadTest waits for and the
        // button reads Set.
        assertTrue(AppRun.waitFor(() -> DownloadTest.hasStatus("1", 3) && "Set".contentEquals(page.adapter.downloadButton.getText()), 10000));
        page.adapter.downloadButton.performClick();
        assertTrue(AppRun.waitFor(() -> "Wallpaper set.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNotNull(Shadows.shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        View root = DownloadTest.familyItems(activity, "Wallpapers", "Misty Peaks");
        DownloadTest.find(root, R.id.tap, "Misty Peaks").performClick();
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // This order fixes the indexes choose() takes: 1 is View. The sound menu below puts Delete
        // at 3.
        assertEquals(Arrays.asList("Set as wallpaper", "View", "Delete"), Arrays.asList(menu.getItem(0), menu.getItem(1), menu.getItem(2)));
        DownloadTest.choose(1); // View
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(FileManager.getLocalFile(page.file), preview.items.get(0).getFile());

        activity.onMenuItemSelected("home", false);
        AppRun.waitFor(() -> AppRun.current(activity) instanceof mobile9.fragment.SectionPagerFragment, 5000);
        DownloadTest.download(activity, "ringtones", 13);
        assertTrue(AppRun.waitFor(() -> DownloadTest.hasStatus("13", 3), 10000));
        root = DownloadTest.familyItems(activity, "Ringtones", "Morning Bell");
        // Robolectric's own media provider is the scoped one, which refuses paths
        Robolectric.buildContentProvider(LegacyMediaProvider.class).create("media");
        // The provider must be registered under "media" before a sound is set, since setting one
        // inserts the file's path there.
        File sound = new File(FileManager.getDirectoryPath("ringtones", null), "13.wav");
        // Menu items 0, 1 and 2 set the ringtone, the notification sound and the alarm sound in
        // that order. Only the alarm toast is left at the end.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            DownloadTest.find(root, R.id.tap, "Morning Bell").performClick();
            DownloadTest.choose(i);
            assertNotNull("sound type " + types[i], RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
        assertEquals("Alarm sound set.", ShadowToast.getTextOfLatestToast());

        DownloadTest.find(root, R.id.tap, "Morning Bell").performClick();
        DownloadTest.choose(3); // Delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete removes both the download row and the file on disk.
        assertTrue(AppRun.waitFor(() -> DownloadTest.row("13") == null, 5000));
        assertFalse(sound.exists());
    }

    /** The media provider a device gives this app (target API 28, legacy storage): it takes paths (_data). */
    public static class LegacyMediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets the next id after the rows held. The values are kept so getType and
            // delete can find the row.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Rows are matched on _data against the first selection argument; the selection text
            // itself is not read.
            rows.values().removeIf(values -> args[0].equals(values.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // Only inserted rows have a type, and it is the WAV type of the sound files set here.
            return rows.containsKey(uri) ? "audio/x-wav" : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
