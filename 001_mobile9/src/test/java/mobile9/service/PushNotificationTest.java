package mobile9.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.common.PushNotification;
import mobile9.fragment.FileFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Push set-up at start, the menu's push switch, NotificationService and the Parse receiver, opening a push. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Built once per test instance, since JUnit creates a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread, so tasks handed to it finish in the order they were submitted.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Before
    public void newProcess() {
        // what a process holds once: each test starts as a fresh process would
        PushNotification.initialized = PushNotification.initDone = false;
        PushNotification.subscribedTags = PushNotification.topics = null;
        LinksBackend.reset();
    }

    @After
    public void end() {
        // Each test has its own executor, so it is shut down here to avoid leaving a thread behind
        // per test.
        tasks.shutdown();
    }

    /** After the app's start: its tasks (NotifyTask, ClickTask, ...) then run one after another, so they can be awaited. */
    private void serialTasks() {
        // Waits up to 5 s for PushNotification to finish its set-up and read its tags. The result
        // is not checked, so a timeout only shows up in later asserts.
        AppRun.waitFor(() -> PushNotification.initDone && PushNotification.subscribedTags != null, 5000);
        // From here on, AsyncTasks run one by one on the single thread of `tasks`.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /**
     * Works as a barrier because `tasks` has one thread: once the empty task has run, everything
     * queued before it has finished. Idling the main looper then runs the callbacks those tasks
     * posted.
     */
    private void settle() throws Exception {
        tasks.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static JSONObject data(String title, String channel) throws Exception {
        JSONObject data = new JSONObject().put("title", title).put("message", "Have a look");
        // A null channel leaves out the "channel" key, which the tests treat as a push meant for
        // everyone.
        return channel == null ? data : data.put("channel", channel);
    }

    /** A OneSignal push, handed to the service that the manifest names for OneSignal's extender action. */
    private void receive(String id, JSONObject data) throws Exception {
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName());
        // Fails if the manifest stops routing OneSignal's extender action to NotificationService.
        assertEquals(NotificationService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // This is the shape the extender service reads: "alert" is the body, custom.i is the id
        // and custom.a is the additional data.
        JSONObject payload = new JSONObject().put("alert", data.getString("message"))
                .put("custom", new JSONObject().put("i", id).put("a", data));
        Robolectric.buildService(NotificationService.class, intent.putExtra("json_payload", payload.toString())).create().startCommand(0, 1);
        settle();
    }

    /** An older Parse push, broadcast to the manifest's receiver. */
    private void receiveParse(String title) throws Exception {
        // Parse nests the push under "data". The file_id "3" is what the tap intent is later
        // checked for.
        JSONObject payload = new JSONObject().put("data", data(title, null).put("file_id", "3"));
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload.toString()));
        // The first idle delivers the broadcast. settle() then waits for any tasks the receiver
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void aPushIsPostedAndTappingItOpensItsFileAndMarksItOpened() throws Exception {
        MainActivity activity = AppRun.startToHome();
        serialTasks();
        PushNotification.sendTag("wallpapers");
        receive("n-17", data("New wallpaper", "wallpapers").put("file_id", "2")
                .put("image", AppRun.server.baseUrl() + "/gallery.files.example/t/2.png?s=64x64"));
        // Every test finds its notification under id 2, whether file_id is 2, 3 or absent.
        Notification notification = notifications().getNotification(2);
        assertEquals("New wallpaper", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("big picture", notification.extras.get(Notification.EXTRA_PICTURE));

        // Hands the tap's intent to the running activity, as a notification tap would.
        AppRun.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        settle();
        // Waits up to 10 s for the file page to show and its adapter to finish loading.
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof FileFragment
                && ((FileFragment) AppRun.current(activity)).adapter.loaded, 10000));
        assertTrue(AppRun.texts(activity.getWindow().getDecorView()).contains("Deep Blue"));
        assertTrue("marked opened", AppRun.server.isNotificationOpened("n-17"));
    }

    @Test
    public void aPushOnAChannelTheUserHasNoTagForIsDropped() throws Exception {
        AppRun.startServer();
        AppRun.launch();
        serialTasks();
        PushNotification.sendTag("wallpapers");
        receive("n-1", data("Ringtones", "ringtones"));
        // Only "wallpapers" is tagged, so a "ringtones" push posts nothing.
        assertEquals(0, notifications().size());
        receive("n-2", data("Wallpapers", "wallpapers"));
        assertEquals("Wallpapers", notifications().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        receive("n-3", data("For all", null));
        // A push with no channel is shown and replaces the earlier notification under the same id.
        assertEquals("For all", notifications().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theMenuSwitchTurnsPushOffAndOnForTheParseReceiverToo() throws Exception {
        MainActivity activity = AppRun.startToHome();
        serialTasks();
        CompoundButton pushSwitch = activity.findViewById(com.mobile9.market.ggs.R.id.menu).findViewWithTag("push_notification");
        assertTrue(pushSwitch.isChecked());
        pushSwitch.setChecked(false);
        settle();
        receiveParse("Off");
        // Turning the switch off also silences the Parse receiver, not only OneSignal.
        assertEquals(0, notifications().size());

        pushSwitch.setChecked(true);
        settle();
        receiveParse("On");
        Notification notification = notifications().getNotification(2);
        assertEquals("On", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent marks its origin and carries the file as JSON, with the payload's file_id
        // as "id".
        assertTrue(tap.getBooleanExtra("from_push_notif", false));
        assertEquals(3, new JSONObject(tap.getStringExtra("file_info")).getInt("id"));
    }
}
