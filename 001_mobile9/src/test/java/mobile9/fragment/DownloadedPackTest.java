package mobile9.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.adapter.AudiobookAdapter;
import mobile9.adapter.model.AudiobookItem;
import mobile9.common.AudioPlayer;
import mobile9.common.FileManager;
import mobile9.dialog.IconDialog;
import mobile9.dialog.SendDialog;
import mobile9.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A sticker pack, an icon pack and an audiobook from the content stand-in, downloaded from the file page
 * and opened from it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPackTest {

    /** An installed app whose one activity takes the given intents. */
    static void install(String pkg, String label, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
    }

    static IntentFilter sendFilter(String type) throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, type);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        return send;
    }

    /** Downloads the pack from its file page (opened from the home feed) and taps the button again (Send, Set, Play). */
    static Fragment openDownloaded(MainActivity activity, String section, int id) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.bindThroughManifest(DownloadService.class);
        FileFragment page = AppRun.openFromFeed(activity, section, id);
        AppRun.waitFor(() -> page.adapter.loaded && page.adapter.downloadButton != null, 10000);
        page.adapter.downloadButton.performClick();
        assertTrue(AppRun.waitFor(() -> page.downloadComplete, 10000));
        AppRun.waitFor(() -> false, 200);
        if (AppRun.current(activity) == page) {
            page.adapter.downloadButton.performClick();
        }
        AppRun.waitFor(() -> AppRun.current(activity) != page, 5000);
        return AppRun.current(activity);
    }

    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        AppRun.waitFor(() -> false, 200);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void aStickerOfADownloadedPackIsSentToTheChosenApp() throws Exception {
        install("com.example.chat", "Chat", sendFilter("image/*"));
        install("com.example.mail", "Mail", sendFilter("image/*"));
        MainActivity activity = AppRun.startToHome();
        StickerFragment stickers = (StickerFragment) openDownloaded(activity, "stickers", 33);
        AppRun.waitFor(() -> stickers.adapter.getLength() > 0, 5000);
        assertEquals(8 + 1, stickers.adapter.getLength());
        AppRun.clickInRow(stickers.getView().findViewById(R.id.list), 2, R.id.tap);
        String sticker = ((mobile9.adapter.model.StickerItem) stickers.adapter.items.get(2)).getPath();

        SendDialog send = shown(activity, SendDialog.class);
        AppRun.waitFor(() -> send.adapter.options.size() == 2, 5000);
        RecyclerView options = send.getDialog().findViewById(R.id.list);
        assertEquals(Arrays.asList("Chat", "Mail"), AppRun.texts(options));
        AppRun.clickInRow(options, 1, R.id.tap);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.mobile9.market.ggs.provider", stream.getAuthority());
        assertTrue(stream.getPath() + " for " + sticker, sticker.endsWith(stream.getLastPathSegment()));
        assertTrue(AppRun.waitFor(() -> !send.isAdded(), 2000));
    }

    /** A playable file is sent as a video: only the apps taking video are offered, and the intent's type says so. */
    @Test
    public void aPlayableFileIsOfferedToVideoAppsAndSentAsVideo() throws Exception {
        install("com.example.photos", "Photos", sendFilter("image/*"));
        install("com.example.player", "Player", sendFilter("video/*"));
        MainActivity activity = AppRun.startToHome();
        activity.onSearchAction(FileManager.getDirectoryPath("videos", null) + "/20.mp4", 2, "http://127.0.0.1/t.png", "20", "videos");
        SendDialog send = shown(activity, SendDialog.class);
        AppRun.waitFor(() -> send.adapter.options.size() > 0, 5000);
        RecyclerView options = send.getDialog().findViewById(R.id.list);
        assertEquals(Arrays.asList("Player"), AppRun.texts(options));
        AppRun.clickInRow(options, 0, R.id.tap);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());
        assertEquals("com.example.player", sent.getComponent().getPackageName());
    }

    @Test
    public void anIconOfADownloadedPackIsGivenToTheChosenAppAsAPinnedShortcut() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.example.camera", "Camera", launcher);
        install("com.example.calendar", "Calendar", launcher);
        install("com.example.clock", "Clock", launcher);
        // A device gives this app's launcher entry the icon its manifest names; Robolectric's package manager gives
        // an app's icon only when it is set.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
        MainActivity activity = AppRun.startToHome();
        IconFragment icons = (IconFragment) openDownloaded(activity, "wallpapers", 9);
        AppRun.waitFor(() -> icons.adapter.items.size() > 0, 5000);
        assertEquals(6 + 1, icons.adapter.items.size());
        // A reload on the worker refills the list on the main thread, where the grid reads it.
        Object first = icons.adapter.items.get(0);
        Thread load = new Thread(() -> icons.executeTaskInBackground("icon.get_items", null));
        load.start();
        load.join();
        assertSame(first, icons.adapter.items.get(0));
        assertTrue(AppRun.waitFor(() -> icons.adapter.items.get(0) != first, 2000));
        assertEquals(6 + 1, icons.adapter.items.size());
        AppRun.clickInRow(icons.getView().findViewById(R.id.list), 0, R.id.tap);

        IconDialog dialog = shown(activity, IconDialog.class);
        RecyclerView apps = dialog.getView().findViewById(R.id.list);
        AppRun.waitFor(() -> dialog.adapter.getItemCount() >= 3, 5000);
        AppRun.waitFor(() -> false, 200);
        assertTrue(AppRun.texts(apps).containsAll(Arrays.asList("Calendar", "Camera", "Clock")));
        dialog.searchInput.setText("CA");
        AppRun.waitFor(() -> false, 200);
        assertEquals(Arrays.asList("Calendar", "Camera"), AppRun.texts(apps));
        AppRun.clickInRow(apps, 1, R.id.tap);
        assertEquals("Camera", dialog.nameInput.getText().toString());
        dialog.okButton.performClick();

        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Camera", pinned.get(0).getShortLabel().toString());
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.Main"), pinned.get(0).getIntent().getComponent());
        assertTrue(AppRun.waitFor(() -> !dialog.isAdded(), 2000));
    }

    @Test
    public void theTracksOfADownloadedAudiobookPlayPauseAndMoveOn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = AppRun.startToHome();
        AudiobookFragment book = (AudiobookFragment) openDownloaded(activity, "books", 40);
        AppRun.waitFor(() -> book.adapter.items.size() > 0, 5000);
        RecyclerView list = book.getView().findViewById(R.id.list);
        AppRun.waitFor(() -> false, 200);
        assertEquals(Arrays.asList("Part 1", "Part 2", "Part 3", "Part 4"), names(AppRun.texts(list)));
        String first = ((AudiobookItem) book.adapter.items.get(0)).getPath();
        String second = ((AudiobookItem) book.adapter.items.get(1)).getPath();
        assertTrue(first.endsWith("/40_001.mp3") && second.endsWith("/40_002.mp3"));

        AppRun.clickInRow(list, 0, R.id.media);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(first), player().getDataSource());
        AppRun.clickInRow(list, 0, R.id.media);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        AppRun.clickInRow(list, 1, R.id.media);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(second), player().getDataSource());
    }

    /** Tracks are numbered in the order of their file names, whatever order the folder lists them in. */
    @Test
    public void tracksAreListedInFileNameOrder() {
        AudiobookAdapter adapter = new AudiobookAdapter(null);
        adapter.addTracks(new ArrayList<>(Arrays.asList("/b/41_003.mp3", "/b/41_001.MP3", "/b/41_010.mp3", "/b/41_002.mp3")));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            AudiobookItem item = (AudiobookItem) adapter.items.get(i);
            order.add(item.mIndex + " " + item.getPath());
        }
        assertEquals(Arrays.asList("1 /b/41_001.MP3", "2 /b/41_002.mp3", "3 /b/41_003.mp3", "4 /b/41_010.mp3"), order);
        assertEquals(5, adapter.getItemCount());
    }

    static ShadowMediaPlayer player() {
        AppRun.waitFor(() -> false, 100);
        return shadowOf(AudioPlayer.mediaPlayer);
    }

    static List<String> names(List<String> texts) {
        List<String> out = new ArrayList<>();
        for (String t : texts) {
            if (t.startsWith("Part ")) {
                out.add(t);
            }
        }
        return out;
    }
}
