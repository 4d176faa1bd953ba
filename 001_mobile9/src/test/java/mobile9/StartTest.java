package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile9.market.ggs.R;

import java.io.File;
import java.net.ServerSocket;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.common.FileManager;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.SplashFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts the app; the splash loads the notice and the links; the home pager opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshProcess() throws Exception {
        // Robolectric keeps the app's statics between tests; a new process starts without links.
        LinksBackend.reset();
        AppRun.startServer();
    }

    /** Points the code's hosts at a closed port. */
    static void standInDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("custom.host", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    @Test
    public void firstStartShowsTheSplashThenTheHomePagerAndASecondStartSkipsTheSplash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = AppRun.launch().get();
        assertTrue(AppRun.current(activity) instanceof SplashFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));

        assertTrue("data-saving prompt", AppRun.waitFor(() -> AppRun.answerDataSavingPrompt(true), 20000));
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals(1, ScreenSize.getDataSavingMode());
        assertFalse("notice fetched", Update.appKey.isEmpty());
        for (String family : LinksBackend.response.family.keySet()) {
            assertTrue(family, new File(FileManager.getDirectoryPath(family, null)).isDirectory());
        }

        // The links are in memory: a second start goes straight to the home pager.
        MainActivity second = AppRun.launch().get();
        assertTrue(AppRun.current(second) instanceof SectionPagerFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, second.drawerLayout.getDrawerLockMode(GravityCompat.START));

        // Left and opened again in the same process: the splash runs again, and the folder that the first
        // start made is not taken for an earlier install's, whose files would be recovered.
        LinksBackend.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        MainActivity third = AppRun.launch().get();
        assertTrue(AppRun.waitFor(() -> AppRun.current(third) instanceof SectionPagerFragment, 20000));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(started.toString(), started.getBooleanExtra("first_launch", false));
        }
    }

    @Test
    public void withTheStandInDownTheSplashShowsTheErrorAndRetryLoads() throws Exception {
        standInDown();
        MainActivity activity = AppRun.launch().get();
        View error = activity.findViewById(R.id.error);
        assertTrue(AppRun.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(ScreenSize.getString(R.string.connection_problem), ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
        assertTrue(AppRun.current(activity) instanceof SplashFragment);

        AppRun.startServer();
        activity.findViewById(R.id.retry).performClick();
        AppRun.waitFor(() -> AppRun.answerDataSavingPrompt(false) || AppRun.current(activity) instanceof SectionPagerFragment, 20000);
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000));
    }
}
