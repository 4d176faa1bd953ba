package mobile9.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.activity.VideoActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook banner and interstitial stay off without placement ids; the MoPub interstitial's count and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * Ad state is static. Each test clears the ads and the show count, as a new process would
     * start.
     */
    @Before
    public void newProcess() {
        LinksBackend.reset();
        Ad.destroyAds();
        Ad.mopubShowCount = 0;
    }

    @Test
    public void noFacebookAdsAndTheSecondVideoOpensOnlyAfterTheInterstitial() throws Exception {
        MainActivity activity = AppRun.startToHome();
        // With no placement ids neither Facebook ad is made, and the banner slot stays empty.
        assertNull(Ad.bannerView);
        assertNull(Ad.fbInterstitial);
        assertEquals(0, ((ViewGroup) activity.findViewById(com.mobile9.market.ggs.R.id.banner_ad)).getChildCount());
        // The interstitial must be loaded before the second video, or that video cannot wait on
        // it.
        assertTrue(AppRun.waitFor(() -> Ad.mopubAdLoaded, 2000));

        GalleryFile video = new GalleryFile();
        video.id = 31;
        video.family = "videos";
        // This clears activities started during start-up, so only openFile's intent is seen.
        videoStarted(activity);
        activity.openFile(video);
        assertTrue("no ad on the first", videoStarted(activity));

        activity.openFile(video);
        // The second request shows the interstitial. The video starts only when the dismissal,
        // posted to the main looper, has run.
        assertFalse("waits for the ad", videoStarted(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("opened once dismissed", videoStarted(activity));
    }

    private static boolean videoStarted(MainActivity activity) {
        boolean found = false;
        // Every started intent is taken off, so each call sees only those since the last call.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(VideoActivity.class.getName());
        }
        return found;
    }

    @Test
    public void theInterstitialShowsOnTheSecondRequestAndEveryFifth() throws Exception {
        AppRun.startServer();
        AppRun.launch();
        final int[] callbacks = new int[2];
        Ad.InterstitialListener listener = new Ad.InterstitialListener() {
            @Override
            public void onShown() {
                callbacks[0]++;
            }

            @Override
            public void onDismissed() {
                callbacks[1]++;
            }
        };
        List<Integer> shown = new ArrayList<>();
        for (int request = 1; request <= 15; request++) {
            // A show needs a loaded ad, so each request waits for the reload that follows the
            // previous show.
            AppRun.waitFor(() -> Ad.mopubAdLoaded && Ad.mopubInterstitial != null, 2000);
            if (Ad.showMopubInterstitial(false, listener)) {
                shown.add(request);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The ad shows on the second request, then on every fifth. Each show gives one shown and
        // one dismissed callback, four of each.
        assertEquals(List.of(2, 5, 10, 15), shown);
        assertArrayEquals(new int[] {4, 4}, callbacks);
        AppRun.waitFor(() -> Ad.mopubAdLoaded && Ad.mopubInterstitial != null, 2000);
        // Passing true shows the ad whatever the count, so request 16 shows it too.
        assertTrue("uncounted", Ad.showMopubInterstitial(true, listener));
    }
}
