package mobile9.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.util.Arrays;
import java.util.List;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.activity.PreviewActivity;
import mobile9.activity.VideoActivity;
import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.common.AudioPlayer;
import mobile9.database.FileTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The file page, opened from the home feed as a user does. */
@RunWith(RobolectricTestRunner.class)
public class FilePageTest {

    /**
     * Waits on the given view as well as the loaded flag, because each file kind binds its own
     * layout (a preview for wallpapers, a media button for ringtones and videos). Fails after 10
     * s.
     */
    static FileFragment open(MainActivity activity, String section, int fileId, int view) {
        FileFragment page = AppRun.openFromFeed(activity, section, fileId);
        assertTrue("page loaded", AppRun.waitFor(() -> page.adapter.loaded && activity.findViewById(view) != null, 10000));
        return page;
    }

    @Test
    public void wallpaperPageShowsDetailsRelatedFilesPreviewAndShare() throws Exception {
        MainActivity activity = AppRun.startToHome();
        FileFragment page = open(activity, "wallpapers", 1, R.id.preview);
        List<String> texts = AppRun.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Wallpapers", "Misty Peaks", "PNG", "alice", "Mountains")));
        assertEquals(6, page.adapter.items.stream().filter(i -> i instanceof FileCardItem).count());
        assertEquals(1, page.adapter.items.stream().filter(i -> i instanceof CollectionCardItem).count());
        // Opening the page stores the file's JSON in FileTable, keyed by file_id. get(0) throws if
        // no row was cached.
        FileTable cached = SugarRecord.find(FileTable.class, "file_id = ?", "1").get(0);
        assertTrue(cached.getJsonData().contains("Misty Peaks"));

        activity.findViewById(R.id.preview).performClick();
        Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        PreviewActivity previews = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        assertEquals(1, previews.pager.getAdapter().getCount());
        assertTrue(previews.getSupportFragmentManager().getFragments().get(0) instanceof PreviewFragment);

        activity.findViewById(R.id.share).performClick();
        // Share opens a chooser, so the share intent itself is the chooser's EXTRA_INTENT.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Misty Peaks\n" + page.file.links.share, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtonePreviewPlaysAndStopsAndAVideoOpensThePlayer() throws Exception {
        MainActivity activity = AppRun.startToHome();
        FileFragment page = open(activity, "ringtones", 13, R.id.ringtones_media);
        // ShadowMediaPlayer fails to prepare a source it has no info for, so this must come before
        // the click. The info gives 2000 ms of audio and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page.file.links.media), new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.findViewById(R.id.ringtones_media).performClick();
        // The wait's result is ignored; the url assert below catches a player that never started.
        AppRun.waitFor(() -> AudioPlayer.mediaPlayer.isPlaying(), 2000);
        assertEquals(page.file.links.media, AudioPlayer.currentUrl);
        // A second tap on the same media pauses it rather than restarting it.
        activity.findViewById(R.id.ringtones_media).performClick();
        assertTrue("paused", !AudioPlayer.mediaPlayer.isPlaying());

        activity.onBackPressed();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000);
        // Leaving the file page resets the shared player to IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, Shadows.shadowOf(AudioPlayer.mediaPlayer).getState());
        FileFragment video = open(activity, "music_and_videos", 31, R.id.video_media);
        activity.findViewById(R.id.video_media).performClick();
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        VideoActivity videoActivity = Robolectric.buildActivity(VideoActivity.class, player).setup().get();
        assertEquals(video.file.links.media, Shadows.shadowOf(videoActivity.videoView).getVideoURIString());
    }
}
