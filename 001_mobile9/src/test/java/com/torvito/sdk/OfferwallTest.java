package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.screenshot.ScreenshotHelper;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.offerwall.AutoRedirectWebViewFragment;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.EmbedDoubleVideoActivity;
import com.torvito.sdk.video.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import mobile9.AppRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The offerwall, its pages and its page bridge, against the stand-in offers server. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    static final String KEY = "ow-7f3a91c2"; // registered for this app in stubs/server/data/offers.json
    static final String KEY_NO_OFFERS = "ow-5d20e7b4"; // registered, with its gigs and videos off
    static final String KEY_POLICE = "ow-3c61b8d9"; // registered, its notice has is_police set
    private final Application app = RuntimeEnvironment.getApplication();
    private String base;
    /** The stand-in keeps what a user watched, so each test is a user of its own. */
    private final String user = "user" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        base = AppRun.startServer().baseUrl();
        Http.client = null; // the SDK's cookie jar is the WebView cookie store of this run
        CookieSyncManager.createInstance(app); // on a device, creating a WebView does this
    }

    /**
     * A started plain activity that the SDK can be initialised from.
     */
    static AppCompatActivity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Checks that the intent names the expected screen before building it, so a wrong page fails
     * here.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next started activity off the queue; null when none is left, and each call
     * consumes one.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Last URL the screen's web view loaded; null until it loads one.
     */
    static String loaded(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
    }

    /** An app opens the offerwall with its key and user; the screen waits for the gig list to load. */
    OfferwallFragment openWall(String key, String user) {
        AppCompatActivity host = host();
        Offerwall.initApp(host, key, user);
        Offerwall.show();
        OfferwallActivity screen = open(OfferwallActivity.class, started());
        OfferwallFragment wall = (OfferwallFragment) screen.getSupportFragmentManager().findFragmentByTag(OfferwallFragment.TAG);
        // Waits for either a loaded list or the error view. The result isn't asserted here, so
        // callers check which one happened.
        AppRun.waitFor(() -> loaded(screen) != null || wall.mErrorContainer.getVisibility() == View.VISIBLE, 20000);
        return wall;
    }

    /**
     * Fetches a page as the web view would, with the given cookie. Bodies of status 400 and above
     * are read too, so an assertion can print them. The \A delimiter reads the whole stream as one
     * token, and an empty body throws.
     */
    static String get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void offerwallChecksTheKeyAndOpensTheGigList() throws Exception {
        OfferwallFragment wall = openWall(KEY, user);
        String url = shadowOf(wall.mWebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "/www.offers.example/tasks/?app_use="));
        assertEquals(View.GONE, wall.mErrorContainer.getVisibility());
        // What the WebView gets there with the session cookie that the notice left in its cookie store.
        String page = get(url, CookieManager.getInstance().getCookie(url));
        assertTrue(page, page.contains("User " + user) && page.contains("Spring garden sale") && page.contains("Kite building basics"));

        // The up button closes the offerwall and opens no other page.
        wall.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(wall.getActivity().isFinishing());
        assertNull(started());
    }

    @Test
    public void wrongKeyShowsTheRefusalNoUserHidesRetryAndGigsOffShowNoOffer() {
        // An unregistered key shows the server's refusal text and loads no list.
        OfferwallFragment wall = openWall("ow-00000000", user);
        assertEquals("The app key ow-00000000 is not registered.", wall.mErrorMessage.getText().toString());
        assertNull(shadowOf(wall.mWebView).getLastLoadedUrl());
        assertNull(NoticeApi.getNoticeResponse(app)); // a refused notice is not kept

        wall = openWall(KEY, "");
        // With an empty user there is no retry button and nothing is loaded.
        assertEquals(View.GONE, wall.getView().findViewById(R.id.retry).getVisibility());
        assertNull(shadowOf(wall.mWebView).getLastLoadedUrl());

        wall = openWall(KEY_NO_OFFERS, user);
        // A key with gigs and videos off shows the no-offer message instead of a list.
        assertEquals(app.getString(R.string.error_no_offer), wall.mErrorMessage.getText().toString());
        assertNull(shadowOf(wall.mWebView).getLastLoadedUrl());
    }

    @Test
    public void channelLinksOpenTheirPages() {
        openWall(KEY, user);
        // A channel is a page kind, optionally followed by "::" and an id, then the page type and
        // address it must open.
        String[][] cases = {
                {"category::2", "gigs_category_page", "https://www.offers.example/tasks/?op=category&cid=2&app_use="},
                {"history", "history_page", "https://www.offers.example/tasks/?ty=3&app_use="},
                {"faq", "help_page", "https://portal.example/profile/?ty=faq&gig="},
        };
        for (String[] c : cases) {
            Offerwall.onNewIntent(app, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, c[0]));
            // A link starts the offerwall first, which then starts the sub page, so both come off
            // the queue in that order.
            open(OfferwallActivity.class, started());
            Intent page = started();
            assertEquals(c[1], page.getStringExtra(SubActivity.PAGE_TYPE));
            SubActivity sub = open(SubActivity.class, page);
            // The expected address is mapped onto the test server the same way the SDK maps the
            // loaded one.
            assertTrue(c[0], AppRun.waitFor(() -> loaded(sub) != null && loaded(sub).startsWith(Http.getCustomUrl(c[2])), 20000));
        }
        // An embedding app: the link waits in the fragment it gets, which opens the gig's page.
        AppCompatActivity host = host();
        Offerwall.initApp(host, KEY, user);
        Offerwall.onNewFragmentIntent(host, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, "gig::p101"));
        // commitNow runs the fragment at once, so the waiting gig link starts its page before the
        // queue is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, Offerwall.getFragmentInstance()).commitNow();
        Intent item = started();
        assertEquals("gigs_item_page", item.getStringExtra(SubActivity.PAGE_TYPE));
        SubActivity sub = open(SubActivity.class, item);
        assertTrue(AppRun.waitFor(() -> loaded(sub) != null, 20000));
        assertTrue(loaded(sub), loaded(sub).startsWith(base + "/portal.example/task/?tid=p101&app_use="));
    }

    @Test
    public void queryRoundTrip() {
        // The values cover &, =, space, a non-ASCII letter, /, + and %, plus an empty value, all
        // of which must survive encoding and decoding.
        HashMap<String, String> params = new HashMap<>(Map.of("sb", "a&b=c d", "sub_pubid", "ü/1+2%", "sb2", ""));
        assertEquals(params, Utils.queryToHashMap(Utils.hashMapToQuery(params)));
    }

    @Test
    public void watchedHashMustMatchTheIssuedTimestamp() {
        openWall(KEY, user);
        GigsApi gigs = new GigsApi(app);
        AutoRedirectGigsResponse page = (AutoRedirectGigsResponse) gigs.getRedirectPage(new Bundle()).getResult();
        Bundle watched = new Bundle();
        watched.putString("tid", page.gid);
        // A hash checked against any other timestamp fails; only the issued ts verifies and moves
        // on to gig p102.
        watched.putInt("ts", page.ts + 1);
        assertFalse(((AutoRedirectGigsResponse) gigs.verifyRedirectPage(watched).getResult()).success);
        watched.putInt("ts", page.ts);
        AutoRedirectGigsResponse next = (AutoRedirectGigsResponse) gigs.verifyRedirectPage(watched).getResult();
        assertTrue(next.success);
        assertEquals("p102", next.gid);
    }

    @Test
    public void surfGigCountsDownAndIsVerified() throws Exception {
        OfferwallFragment wall = openWall(KEY, user);
        bridge(wall.mWebView, "gigs").openAutoRedirectPage(false);
        SubActivity sub = open(SubActivity.class, started());
        AutoRedirectWebViewFragment surf = (AutoRedirectWebViewFragment) sub.getSupportFragmentManager().findFragmentByTag(SubActivity.TAG);
        String page1 = base + "/portal.example/page/p101/";
        assertTrue(AppRun.waitFor(() -> page1.equals(loaded(sub)), 20000));
        // The web view client callbacks are driven by hand, as a page load would do.
        shadowOf(surf.mWebView).getWebViewClient().onPageStarted(surf.mWebView, page1, null); // the page loads
        shadowOf(surf.mWebView).getWebViewClient().onPageFinished(surf.mWebView, page1);
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown starts at 2s and drops one step per second of looper time.
        assertEquals("2s", surf.mFabCountDown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1s", surf.mFabCountDown.getText().toString());
        // After the full time the watched page is verified and the next gig's page loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // watched long enough: verified
        assertTrue(AppRun.waitFor(() -> (base + "/portal.example/page/p102/").equals(loaded(sub)), 20000));
        // mMinSuftPageTime holds the 2 seconds the countdown used.
        assertEquals(2, surf.mMinSuftPageTime);

        // The history, opened from a link (the wall sends a new notice), shows the verified page.
        Offerwall.onNewIntent(app, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, "history"));
        open(OfferwallActivity.class, started());
        SubActivity history = open(SubActivity.class, started());
        assertTrue(AppRun.waitFor(() -> loaded(history) != null, 20000));
        String page = get(loaded(history), CookieManager.getInstance().getCookie(loaded(history)));
        assertTrue(page, page.contains("Earned: 2 coins") && page.contains("Spring garden sale"));
    }

    static ExtendWebViewFragment.CustomJavascriptInterface bridge(WebView view, String name) {
        return (ExtendWebViewFragment.CustomJavascriptInterface) shadowOf(view).getJavascriptInterface(name);
    }

    @Test
    public void pageBridgeMethods() throws Exception {
        OfferwallFragment wall = openWall(KEY, user);
        ExtendWebViewFragment.CustomJavascriptInterface gigs = bridge(wall.mWebView, "gigs");

        gigs.performClick("Terms", "https://www.sdk-site.example/terms/");
        SubActivity other = open(SubActivity.class, started());
        assertTrue(AppRun.waitFor(() -> loaded(other) != null, 20000));
        assertEquals(base + "/www.sdk-site.example/terms/", loaded(other));
        // The sub page is requested with the app key and an sdk header, and with no others.
        assertEquals(Map.of("App-Key", KEY, "sdk", "1"), shadowOf((WebView) other.findViewById(R.id.web)).getLastAdditionalHttpHeaders());

        // The sub page runs refresh() in the list page through the registered callback name, then
        // closes itself.
        gigs.createCallbackListener("ow.done"); // the sub page calls the list page back, then closes
        bridge(other.findViewById(R.id.web), "webview").triggerCallbackListener("refresh()", "ow.done");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:refresh()", shadowOf(wall.mWebView).getLastLoadedUrl());
        assertTrue(other.isFinishing());

        gigs.viewImage("https://portal.example/img/proof.png");
        SubActivity image = open(SubActivity.class, started());
        assertTrue(AppRun.waitFor(() -> (base + "/portal.example/img/proof.png").equals(loaded(image)), 20000));

        gigs.openLink("https://play.google.com/store/apps/details?id=com.example.kite");
        // A Play Store web link is opened as a market: link with the same id query.
        assertEquals("market://details?id=com.example.kite", started().getDataString());
        gigs.openExternalApp("https://www.example.com/kite", "kite://open/p101");
        // The app link, the second argument, is the one started; the web address isn't used here.
        assertEquals("kite://open/p101", started().getDataString());

        JSONObject usage = new JSONObject(gigs.checkAppUsage(app.getPackageName()));
        // The usage answer is JSON with enabled, usage time and install time keys.
        assertTrue(usage.has("enabled") && usage.has("appUsageTime") && usage.has("appInstalledTime"));

        gigs.openGenericVideo(true, 2);
        Intent video = started();
        assertEquals(EmbedDoubleVideoActivity.class.getName(), video.getComponent().getClassName());
        // The video screen gets the category and the featured flag as extras.
        assertEquals(2, video.getIntExtra("video_category", 0));
        assertTrue(video.getBooleanExtra("is_featured", false));

        // The capture is the device's part: a screenshot saved for gig p101 is handed to the page.
        File dir = new File(app.getExternalFilesDir(null), "Screenshot");
        dir.mkdirs();
        // The helper is pointed at this directory, where the saved screenshot is named after the
        // gig, here p101.jpg.
        ScreenshotHelper.sScreenshotDir = dir.getAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p101.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONObject shot = new JSONObject(gigs.getScreenshotBase64("p101"));
        assertFalse(shot.getString("image").isEmpty());
        gigs.deleteScreenshot("p101");
        // Once the screenshot is deleted, asking for it returns null.
        assertNull(gigs.getScreenshotBase64("p101"));
    }
}
