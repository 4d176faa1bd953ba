package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.core.Http;
import com.torvito.sdk.video.CustomVideoUIController;
import com.torvito.sdk.video.EmbedDoubleVideoActivity;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.sdk.video.player.VideoPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mobile9.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rewarded video against the stand-in video server. No page script runs here, so each test plays the
 * player page's part through the player's JavaScript bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The stand-in keeps what a user watched, so each test is a user of its own. */
    private final String user = "user" + System.nanoTime();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = AppRun.startServer().baseUrl();
        Http.client = null; // the SDK's cookie jar is the WebView cookie store of this run
        // Animations off (as in the developer options), so their frames do not move the clock on.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
    }

    @After
    public void tearDown() throws Exception {
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
    }

    /** An app shows the rewarded video; returns the controller of the first player once it has its video. */
    CustomVideoUIController show(HashMap<String, String> params) {
        AppCompatActivity host = OfferwallTest.host();
        TorvitoVideo.initApp(host, OfferwallTest.KEY, user, params);
        TorvitoVideo.show();
        EmbedDoubleVideoActivity screen = OfferwallTest.open(EmbedDoubleVideoActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(AppRun.waitFor(() -> screen.mFragments[1] != null && screen.mFragments[1].mCustomPlayerUIController != null, 20000));
        return screen.mFragments[0].mCustomPlayerUIController;
    }

    static VideoPlayer.PlayerBridge page(CustomVideoUIController ui) {
        return (VideoPlayer.PlayerBridge) shadowOf(ui.mPlayerView.mPlayer).getJavascriptInterface(VideoPlayer.BRIDGE_NAME);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The player page gets ready; after the notice's interval (4 s) the player loads the video, which starts. */
    static void play(CustomVideoUIController ui, String videoId) {
        page(ui).sendReady();
        String load = "javascript:loadVideo('" + videoId + "', 0.0)";
        idle(3);
        assertNotEquals(load, shadowOf(ui.mPlayerView.mPlayer).getLastLoadedUrl());
        idle(1);
        assertEquals(load, shadowOf(ui.mPlayerView.mPlayer).getLastLoadedUrl());
        page(ui).sendStateChange("PLAYING");
        idle(0);
    }

    @Test
    public void rewardedVideoIsOfferedPlayedCountedDownAndVerified() {
        TorvitoVideo.initApp(OfferwallTest.host(), OfferwallTest.KEY, user);
        List<String> said = new CopyOnWriteArrayList<>();
        TorvitoVideo.AzRewardedVideoListener listener = new TorvitoVideo.AzRewardedVideoListener() {
            public void onRewardedVideoAvailable() { said.add("available"); }
            public void onRewardedVideoNotAvailable(String message) { said.add(message); }
        };
        TorvitoVideo.setVideoListener(listener);
        assertTrue(AppRun.waitFor(() -> !said.isEmpty(), 20000));
        assertEquals(List.of("available"), said);
        TorvitoVideo.initApp(OfferwallTest.host(), OfferwallTest.KEY_NO_OFFERS, user);
        TorvitoVideo.setVideoListener(listener);
        assertTrue(AppRun.waitFor(() -> said.size() == 2, 20000));
        assertEquals(app.getString(R.string.no_video_retry), said.get(1));

        CustomVideoUIController ui = show(null);
        assertEquals("v201", ui.getPlayingVideoId());
        assertEquals(base + "/portal.example/video/v201/", shadowOf(ui.mPlayerView.mPlayer).getLastLoadDataWithBaseURL().baseUrl);
        play(ui, "kite0001");
        assertEquals("Reward in 2s", ui.mSkipButton.getText().toString());
        idle(1);
        assertEquals("Reward in 1s", ui.mSkipButton.getText().toString());
        idle(1); // watched for the minimum time: the stand-in verifies it and sends the next video
        assertTrue(AppRun.waitFor(() -> ui.mNextYtInfo != null, 20000));
        assertEquals("v203", ui.mNextYtInfo.gid);
        assertEquals("1.50 Gems", ui.mSkipCoin.getText().toString());
        assertEquals("Next video", ui.mSkipButton.getText().toString());

        page(ui).sendStateChange("ENDED");
        idle(0);
        assertEquals("v203", ui.getPlayingVideoId());
        assertTrue(shadowOf(ui.mPlayerView.mPlayer).getLastLoadDataWithBaseURL().data.contains("clay0003"));
    }

    @Test
    public void policeNoticePlaysThePoliceQueueWithoutSkip() {
        TorvitoVideo.initApp(OfferwallTest.host(), OfferwallTest.KEY_POLICE, user, null);
        TorvitoVideo.show();
        EmbedDoubleVideoActivity screen = OfferwallTest.open(EmbedDoubleVideoActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(AppRun.waitFor(() -> screen.mFragments[0] != null && screen.mFragments[0].mCustomPlayerUIController != null, 20000));
        CustomVideoUIController ui = screen.mFragments[0].mCustomPlayerUIController;
        assertEquals("v221", ui.getPlayingVideoId());
        assertEquals(View.GONE, ui.mSkipContainer.getVisibility());
    }

    @Test
    public void longVideoCountsDownInMinutesAndCanBeSkippedWithoutReward() {
        CustomVideoUIController ui = show(new HashMap<>(Map.of("video_category", "2")));
        assertEquals("v211", ui.getPlayingVideoId());
        play(ui, "tune0011");
        assertEquals("Reward in 06:39", ui.mSkipButton.getText().toString());
        assertEquals("Skip video now", ui.mOpenButton.getText().toString());
        ui.onClick(ui.mOpenButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> "v213".equals(ui.getPlayingVideoId()), 20000)); // v212 plays in the other player
    }

    @Test
    public void playerErrorsAreReportedWithTheirCodes() {
        CustomVideoUIController ui = show(null);
        play(ui, "kite0001");
        page(ui).sendError("100"); // reported to the stand-in, which drops the video and sends another
        assertTrue(AppRun.waitFor(() -> "v203".equals(ui.getPlayingVideoId()), 20000));

        List<String> reported = new ArrayList<>();
        ui.mListener = new CustomVideoUIController.Listener() {
            public void videoReachEndpoint(String gigId, int timestamp) { }
            public void enablePictureInPicture() { }
            public void skipVideo(String gigId) { }
            public void forceStopVideo() { }
            public void youtubePlayableError(String gigId, String errorCode) { reported.add(errorCode); }
            public void videoNotAvailable() { reported.add("none"); }
        };
        for (String code : new String[] {"2", "5", "100", "101", "150", "102", "999"}) {
            page(ui).sendError(code);
            idle(0);
        }
        page(ui).sendStateChange("OFFLINE");
        idle(0);
        assertEquals(List.of("2", "5", "100", "101", "101", "102", "0", "102"), reported);
    }
}
