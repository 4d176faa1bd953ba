package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mobile9.activity.MainActivity;
import mobile9.adapter.MenuAdapter;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSettings;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.view.CustomSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drawer menu, its pages, links and settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MenuTest {

    /**
     * Statics survive between tests in one Robolectric run. Clearing the cached store preference
     * makes it be read from storage again.
     */
    @Before
    public void freshProcess() {
        LinksBackend.reset();
        MemberBackend.preferGooglePlayValue = null;
    }

    /**
     * Opens the drawer without animation and fails if it is not open within 2 s.
     */
    static MainActivity openDrawer(MainActivity activity) {
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(AppRun.waitFor(() -> activity.drawerLayout.isDrawerOpen(GravityCompat.START), 2000));
        return activity;
    }

    /**
     * Ids in adapter order. Rows without an id are named by their model class, so "MenuSeparator"
     * can occur more than once.
     */
    static List<String> rows() {
        return MenuAdapter.instance.items.stream().map(item -> item instanceof MenuItem ? ((MenuItem) item).getId()
                : item instanceof MenuSettings ? ((MenuSettings) item).getId() : item.getClass().getSimpleName()).collect(Collectors.toList());
    }

    /** The menu row of that id (a MenuItem's or MenuSettings' id, else the model's class name), laid out on screen. */
    static View row(MainActivity activity, String id) {
        // Lets pending menu updates run so the adapter's items match what rows() reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int position = rows().indexOf(id);
        RecyclerView list = (RecyclerView) activity.menuFragment.getView();
        // The holder exists only once its row is laid out. An id not in the menu gives -1, and an
        // unbound position gives a null holder.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static CustomSwitch toggle(MainActivity activity, String id) {
        CustomSwitch switcher = row(activity, id).findViewById(R.id.switcher);
        switcher.performClick();
        // Waits until the switch is enabled again before its state is read; fails the test after 5
        // s.
        assertTrue(AppRun.waitFor(switcher::isEnabled, 5000));
        return switcher;
    }

    static boolean checked(MainActivity activity, String id) {
        return ((CustomSwitch) row(activity, id).findViewById(R.id.switcher)).isChecked();
    }

    @Test
    public void drawerOpensOnTheMenuWhoseItemsOpenTheirPagesAndLinks() throws Exception {
        MainActivity activity = openDrawer(AppRun.startToHome());
        assertEquals(Arrays.asList("MenuCover", "home", "downloads", "MenuSeparator", "push_notification", "family_filter",
                "data_saving_mode", "prefer_google_play", "MenuSeparator", "MenuCopyright"), rows());
        assertTrue(AppRun.texts(activity.menuFragment.getView()).containsAll(Arrays.asList(ScreenSize.getString(R.string.login),
                "Home", "Downloads", ScreenSize.getString(R.string.push_notification), ScreenSize.getString(R.string.family_filter))));

        row(activity, "downloads").findViewById(R.id.tap).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof DownloadFragment, 5000));
        openDrawer(activity);
        row(activity, "home").findViewById(R.id.tap).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000));

        row(activity, "MenuCopyright").findViewById(R.id.privacy_policy).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(link.getDataString(), Intent.ACTION_VIEW.equals(link.getAction()) && link.getDataString().endsWith("/tos/"));
        row(activity, "MenuCover").findViewById(R.id.promo).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void togglesChangeWhatTheyGovernAndAreKeptAcrossARestart() throws Exception {
        MainActivity activity = openDrawer(AppRun.startToHome());
        // Data saving ("yes" at the first start): thumbnails are asked at density 1, else at most 2 (xhdpi).
        assertEquals("100x50", ScreenSize.formatImageSize(100, 50));
        assertFalse(toggle(activity, "data_saving_mode").isChecked());
        assertEquals("200x100", ScreenSize.formatImageSize(100, 50));
        // Prefer the store: Downloader.tryOpenMarket reads it.
        assertFalse(MemberBackend.isPreferGooglePlay());
        assertTrue(toggle(activity, "prefer_google_play").isChecked());
        assertTrue(MemberBackend.isPreferGooglePlay());
        // Turning the family filter off needs premium: a member the stand-in has as paid signs in.
        AppRun.server.setPaid("alice", true);
        try {
            // Logs in through the same URL form the app uses, then stores the member as a
            // signed-in member.
            String json = new String(new java.net.URL(AppRun.server.baseUrl()
                    + "/www.portal.example/my/login/?name=alice&password=wonderland").openStream().readAllBytes(), "UTF-8");
            MemberBackend.saveMember(App.getGson().fromJson(json, MemberUploadsResponse.class).member);
        } finally {
            AppRun.server.setPaid("alice", false);
        }
        assertTrue(Premium.isFamilyFilterEnabled());
        assertFalse(toggle(activity, "family_filter").isChecked());
        assertFalse(Premium.isFamilyFilterEnabled());

        // Restart: the activity finishes, the process's memory goes, the launcher starts the app again.
        AppRun.controller.pause().stop().destroy();
        MemberBackend.preferGooglePlayValue = null;
        ScreenSize.dataSavingMode = -1;
        MainActivity again = openDrawer(AppRun.startToHome());
        // The signed-in member's name and the achievement row must come back after the restart.
        assertTrue("member cover and achievement", rows().contains("achievement") && AppRun.texts(again.menuFragment.getView()).contains("alice"));
        assertFalse(checked(again, "data_saving_mode"));
        assertEquals("200x100", ScreenSize.formatImageSize(100, 50));
        assertTrue(checked(again, "prefer_google_play") && MemberBackend.isPreferGooglePlay());
        assertFalse(checked(again, "family_filter") || Premium.isFamilyFilterEnabled());
    }
}
