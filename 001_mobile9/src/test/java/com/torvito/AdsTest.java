package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.torvito.info.AdUtils;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Interstitial, banner and pop-up ads load from the stand-in ad server and report to their listeners. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Every listener callback is recorded in order, failures with their code and message, so each
     * test can assert the exact sequence.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AdListener() {
        public void onReceiveAd(Ad ad) { events.add("receive"); }
        public void onFailedToReceiveAd(Ad ad, AdErrorCode e) { events.add("failed " + e.code + " " + e.message); }
        public void onPresentScreen(Ad ad) { events.add("present"); }
        public void onDismissScreen(Ad ad) { events.add("dismiss"); }
        public void onLeaveApplication(Ad ad) { events.add("leave"); }
    };

    @Before
    public void setUp() throws Exception {
        // The test server is started for each test, and the device info is cleared so each ad
        // fetches it again.
        AppRun.startServer();
        AdUtils.deviceInfo = null; // the ads first wait for the device info
    }

    /**
     * The interstitial downloads its images into the cache and rewrites the HTML, so no http image
     * source is left.
     */
    @Test
    public void interstitialLoadsCachesImagesAndShowsItsScreen() {
        InterstitialAd ad = new InterstitialAd(app, "1001");
        ad.setAdListener(listener);
        ad.loadAd();
        // Loading is asynchronous; waitFor polls for up to 20 seconds.
        assertTrue(AppRun.waitFor(ad::isReady, 20000));
        String html = ad.mAdResult.getAds();
        assertTrue(html, html.contains("src=\"file://" + app.getCacheDir()) && !html.contains("src=\"http"));
        String tracker = ad.mAdResult.getTrackerLink();
        // The tracker link carries the app's package and a udid as query parameters.
        assertTrue(tracker, tracker.contains("?app=" + app.getPackageName() + "&udid="));

        ad.show();
        Intent shown = shadowOf(app).getNextStartedActivity();
        // The started intent must resolve to a declared activity, or a real launch would fail.
        assertNotNull(app.getPackageManager().resolveActivity(shown, 0));
        ActivityController<InterstitialAdActivity> screen = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup();
        AdWebView webView = screen.get().mWebview;
        // The screen shows exactly the HTML the ad loaded.
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // Finishing the page gives present; tapping the tracker link opens it outside the app and
        // gives leave.
        webView.getWebViewClient().onPageFinished(webView, "about:blank"); // the page is shown, then tapped
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, tracker);
        assertEquals(tracker, shadowOf(app).getNextStartedActivity().getDataString());
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "close://now");
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals(List.of("receive", "present", "leave", "dismiss"), events);
    }

    @Test
    public void bannerLoadsShowsAndCloses() {
        BannerAdView banner = new BannerAdView(app, "1006");
        banner.setAdListener(listener);
        banner.loadAd();
        assertTrue(AppRun.waitFor(() -> banner.mAdResult != null, 20000));
        // The banner reports present once its page has finished.
        banner.mWebview.getWebViewClient().onPageFinished(banner.mWebview, "about:blank");
        banner.show();
        banner.mWebview.getWebViewClient().shouldOverrideUrlLoading(banner.mWebview, "close://now");
        // Closing hides the banner as INVISIBLE, which keeps its layout space, and reports
        // dismiss.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertTrue(shadowOf(banner.mWebview).getLastLoadDataWithBaseURL().data.contains("Daily Notes"));
        assertEquals(List.of("receive", "present", "dismiss"), events);
    }

    @Test
    public void popUpServiceShowsItsAdOnlyWithTheOverlayPermission() {
        Intent intent = new Intent(app, PopUpAdService.class).putExtra(PopUpAdService.TEST, false);
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<PopUpAdService> service = Robolectric.buildService(PopUpAdService.class, intent).create();
        // Without the overlay permission the service shows nothing and asks not to be restarted.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, 1));
        assertEquals(null, service.get().mPopup);

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(Service.START_STICKY, service.get().onStartCommand(intent, 0, 2));
        PopUpAdView popup = service.get().mPopup;
        popup.setAdListener(listener);
        assertTrue(AppRun.waitFor(() -> popup.getVisibility() == View.VISIBLE, 20000));
        assertTrue(popup.isAttachedToWindow());
        assertNotNull(popup.mAdResult.getAppIcon());
        assertNotNull(popup.mIconView.getDrawable());
        popup.mWebview.getWebViewClient().onPageFinished(popup.mWebview, "about:blank");
        // The pop-up reports present before receive, the reverse of the interstitial.
        assertEquals(List.of("present", "receive"), events);

        // An orientation change hides the shown pop-up; destroying the service detaches it from
        // the window.
        intent.putExtra(PopUpAdService.ORIENTATION_CHANGE, false);
        service.get().onStartCommand(intent, 0, 3);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        service.destroy();
        assertTrue(!popup.isAttachedToWindow());
    }

    @Test
    public void wrongAdTypeAndFailedLoadsReachOnFailedToReceiveAd() {
        // Space 1006 serves a banner, so loading it as an interstitial fails with the server's
        // message.
        InterstitialAd bannerSpace = new InterstitialAd(app, "1006");
        bannerSpace.setAdListener(listener);
        bannerSpace.loadAd();
        assertTrue(AppRun.waitFor(() -> !events.isEmpty(), 20000));

        // Port 1 refuses the connection, so the failure message is null. The finally block
        // restores the host so later tests reach the server.
        System.setProperty("custom.host", "http://127.0.0.1:1"); // nothing listens there
        InterstitialAd offline = new InterstitialAd(app, "1001");
        offline.setAdListener(listener);
        try {
            offline.loadAd();
            // A timeout here is not asserted; the exact event list below fails instead.
            AppRun.waitFor(() -> events.size() == 2, 20000);
        } finally {
            System.setProperty("custom.host", AppRun.server.baseUrl());
        }
        assertEquals(List.of("failed -1 Fail to load ads. Check if space id is valid.", "failed -1 null"), events);
        assertTrue(!bannerSpace.isReady() && !offline.isReady());
    }
}
