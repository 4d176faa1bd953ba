package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mobile9.market.ggs.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobile9.activity.MainActivity;
import mobile9.adapter.SectionAdapter;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.backend.LinksBackend;
import mobile9.common.ScreenSize;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.SectionFragment;
import mobile9.fragment.SectionPagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home pager, one tab per section of the links document, each a paged feed from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The computation scheduler is swapped in the test below; resetting here gives later tests
     * real schedulers again, even when an assertion fails.
     */
    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /**
     * Selects a section's tab without a smooth scroll and waits up to 10 s for its fragment to
     * finish a non-empty first page. indexOf gives -1 for an id that is not a section.
     */
    static SectionFragment showSection(SectionPagerFragment pager, String sectionId) {
        pager.viewPager.setCurrentItem(new ArrayList<>(LinksBackend.getSortedSections()).indexOf(sectionId), false);
        SectionFragment[] found = new SectionFragment[1];
        // Every child fragment is cast to SectionFragment, so any other child type throws. The
        // assignment inside anyMatch records the match, and its null check is always true.
        AppRun.waitFor(() -> pager.getChildFragmentManager().getFragments().stream().map(f -> (SectionFragment) f)
                .anyMatch(s -> sectionId.equals(s.sectionId) && !s.loading && s.adapter.items.size() > 0 && (found[0] = s) != null), 10000);
        assertNotNull("feed of " + sectionId, found[0]);
        return found[0];
    }

    static boolean has(SectionFragment section, Class<?> type) {
        return section.adapter.items.stream().anyMatch(type::isInstance);
    }

    @Test
    public void oneTabPerSectionEachAPagedFeedWithPromoAndCharts() throws Exception {
        TestScheduler ticks = new TestScheduler();
        // Set before the activity starts, so the carousel's timer runs on this TestScheduler and
        // its 5 s turns happen only when advanceTimeBy moves the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
        LinksBackend.reset();
        MainActivity activity = AppRun.startToHome();
        SectionPagerFragment pager = (SectionPagerFragment) AppRun.current(activity);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            View tab = activity.tabLayout.getTabAt(i).getCustomView();
            labels.add(((TextView) tab.findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.icon)).getDrawable());
        }
        assertEquals(Arrays.asList("Wallpapers", "Ringtones", "Apps & Games", "Music & Videos", "Stickers", "Books", "Music"), labels);
        // The sections map is already in sorted order, so tab order and document order match.
        assertEquals(new ArrayList<>(LinksBackend.response.sections.keySet()), new ArrayList<>(LinksBackend.getSortedSections()));

        // The promo carousel at the top of the apps section turns every 5 seconds.
        SectionFragment apps = showSection(pager, "apps_and_games");
        ViewPager carousel = apps.list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewPager);
        assertEquals(0, carousel.getCurrentItem());
        ticks.advanceTimeBy(5, TimeUnit.SECONDS);
        // The tick's page change is run on the main looper; idling it applies the change before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, carousel.getCurrentItem());

        // Next to it, the music-and-videos feed loads the video chart after its page; then its loading view goes.
        SectionFragment videosFeed = showSection(pager, "music_and_videos");
        assertTrue(AppRun.waitFor(() -> videosFeed.adapter.musicVideosLoaded && videosFeed.loadingView.getVisibility() == View.GONE, 5000));

        // The toolbar title must follow the selected tab, using the "section_" + id string.
        for (String id : LinksBackend.getSortedSections()) {
            SectionFragment section = showSection(pager, id);
            assertTrue(id, has(section, HeaderItem.class) && (has(section, OverflowScrollItem.class) || has(section, FileCardItem.class)));
            assertEquals(ScreenSize.getStringByName("section_" + id), activity.toolbar.getTitle().toString());
        }
        // Charts: the video chart joins the music-and-videos feed; the music section is the music chart.
        SectionFragment musicAndVideos = showSection(pager, "music_and_videos");
        assertTrue(AppRun.waitFor(() -> musicAndVideos.adapter.musicVideosLoaded, 5000));
        assertTrue(musicAndVideos.adapter.items.stream().anyMatch(item -> item instanceof HeaderItem && ((HeaderItem) item).getCollection() != null
                && ScreenSize.getString(R.string.youtube_video_chart).equals(((HeaderItem) item).getCollection().name)));
        SectionFragment music = showSection(pager, "music");
        assertTrue(AppRun.texts(music.list).contains(ScreenSize.getString(R.string.music_chart)));

        // Scrolling to the end loads the next page until has_more is false; then no page is asked for.
        SectionFragment wallpapers = showSection(pager, "wallpapers");
        assertTrue(wallpapers.adapter.hasMore && has(wallpapers, LoadingItem.class));
        // Four scrolls are more than the pages available. After page 2 has_more is false, so the
        // extra scrolls must not ask for a page and pageNum stays 2.
        for (int i = 0; i < 4; i++) {
            wallpapers.list.scrollToPosition(wallpapers.adapter.getItemCount() - 1);
            AppRun.waitFor(() -> !wallpapers.loading, 5000);
        }
        assertEquals(2, wallpapers.backend.pageNum);
        assertFalse(wallpapers.adapter.hasMore || has(wallpapers, LoadingItem.class));

        // A page that arrives after the feed was left for Downloads is dropped, not applied.
        SectionAdapter left = wallpapers.adapter;
        MenuTest.row(MenuTest.openDrawer(activity), "downloads").findViewById(R.id.tap).performClick();
        // A null activity shows the adapter has been detached from the feed that was left.
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof DownloadFragment && left.activity == null, 5000));
        // Replays a page result by hand after detachment. It must not fill the adapter, so items
        // stay empty.
        left.onSectionLoaded(left.response, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(left.items.isEmpty());
    }
}
