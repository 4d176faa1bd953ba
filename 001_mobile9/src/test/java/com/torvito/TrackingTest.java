package com.torvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.torvito.info.DeviceInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.fragment.SectionPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AdsApi;

/** The tracking services send the install report with the device info to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Extra data unique to this run, so the reports of this test can be told from others'. */
    private final String campaign = "t5-" + System.nanoTime();
    private final String data = "campaign=" + campaign;

    /**
     * The server keeps the reports of every test in the run, so only those carrying this test's
     * campaign are counted.
     */
    private List<Map<String, String>> reports() {
        return AdsApi.installReports(AppRun.server).stream().filter(r -> campaign.equals(r.get("campaign"))).collect(Collectors.toList());
    }

    /**
     * The first start reports the install; the second start finds it done, answers "already" and
     * sends nothing.
     */
    @Test
    public void trackingServiceReportsTheInstallOnceThenAnswersAlready() throws Exception {
        AppRun.startServer();
        List<String> answers = new CopyOnWriteArrayList<>();
        // The listener is set statically on the service class, so it stays set for the services
        // started below.
        TorvitoAdTrackingService.setServiceListener(new TorvitoAdTrackingService.Listener() {
            public void onTorvitoComplete(String id) { answers.add(id); }
            public void onTorvitoError(String error) { answers.add(error); }
        });
        // The install referrer the app's receiver stores, with a udid that takes the Android id's place.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dt5%26udid%3D" + campaign));
        // The broadcast is delivered on the main looper. Idling it lets the receiver store the
        // referrer before the service reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(app, TorvitoAdTrackingService.class)
                .putExtra("moolocker_data", data).putExtra("moolocker_cookie", "sid=t5");
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildService(TorvitoAdTrackingService.class, intent).create().startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> !answers.isEmpty(), 20000));
        Robolectric.buildService(TorvitoAdTrackingService.class, intent).create().startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> answers.size() == 2, 20000));
        assertEquals(List.of("Referral success", "Before that already successfully get referral."), answers);

        List<Map<String, String>> reports = reports();
        // Two starts, yet exactly one report with this campaign reaches the server.
        assertEquals(1, reports.size());
        Map<String, String> report = reports.get(0);
        assertEquals(app.getPackageName(), report.get("app"));
        assertEquals(Build.VERSION.RELEASE, report.get("osv"));
        assertEquals("android", report.get("os"));
        assertEquals("sid=t5", report.get("Cookie"));
        assertEquals("utm_source=t5&udid=" + campaign, report.get("referrer"));
        assertEquals(campaign, report.get("udid"));
        // apps holds the installed package list Base64 encoded; this app has to be in it.
        assertTrue(new String(Base64.decode(report.get("apps"), 0), "UTF-8").contains(app.getPackageName()));
    }

    /**
     * Opening two files from the feed must start the tracking service only once, and the flag
     * below records that.
     */
    @Test
    public void theFilePageStartsTheTrackingServiceOncePerInstall() throws Exception {
        MainActivity activity = AppRun.startToHome();
        AppRun.openFromFeed(activity, "wallpapers", 1);
        activity.onBackPressed();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000);
        AppRun.openFromFeed(activity, "wallpapers", 2);
        int starts = 0;
        // Drains every started service and counts only the tracking service.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            starts += TorvitoAdTrackingService.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, starts);
        // The torvito_tracked preference marks the install as already reported.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("torvito_tracked", false));
    }

    @Test
    public void buildParamsGivesFourAdParamsAndEncodesTheTrackAppsAndReferrer() {
        DeviceInfo info = new DeviceInfo();
        info.udid = "u1";
        info.packageName = "a.b";
        info.osVersion = "15";
        info.installedApps = List.of("a.b", "c.d");
        info.referrer = "utm_source=x y&k=(1)!~";
        // The ad type gives four parameters; udid, aid, app and imei, unset fields written as the
        // text null.
        assertArrayEquals(new String[]{"udid=u1", "aid=null", "app=a.b", "imei=null"}, info.buildParams("ad"));
        // The track type adds apps, osv and the referrer. The referrer is percent-encoded, e.g. "x
        // y" becomes "x%20y", "=" becomes %3D and "&" %26, while ( ) ! and ~ stay as they are.
        assertArrayEquals(new String[]{"udid=u1", "aid=null", "app=a.b", "imei=null", "apps=YS5iLGMuZA==", "osv=15",
                "referrer=utm_source%3Dx%20y%26k%3D(1)!~"}, info.buildParams("track"));
        // Any other type gives an empty array.
        assertEquals(0, info.buildParams("click").length);
    }

    /**
     * The install service sends one report with the app key as a header, then stops itself.
     */
    @Test
    public void trackInstallServiceSendsItsReportAndStops() throws Exception {
        AppRun.startServer();
        Intent intent = new Intent(app, TrackInstallService.class).putExtra("moolocker_data", data)
                .putExtra("moolocker_app_key", "key-1").putExtra("moolocker_app_hash", "hash-1");
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        TrackInstallService service = Robolectric.buildService(TrackInstallService.class, intent).create().startCommand(0, 7).get();
        assertTrue(AppRun.waitFor(() -> shadowOf(service).isStoppedBySelf(), 20000));
        List<Map<String, String>> reports = reports();
        assertEquals(1, reports.size());
        assertEquals("key-1", reports.get(0).get("App-Key"));
        assertEquals(app.getPackageName(), reports.get(0).get("app"));
    }
}
