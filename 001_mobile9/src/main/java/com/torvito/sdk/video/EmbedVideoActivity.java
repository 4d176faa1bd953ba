/*
 * Plays one sponsored video in landscape, driven by a chain of named background tasks. onCreate
 * reads the "video_params" extra and requests a notice. The notice result sets police mode,
 * initializes the player view, and then fetches either one regular video or a police queue. Every
 * task name goes through executeTaskInBackground and comes back in onBackgroundTaskCompleted,
 * where results go to the UI controller or fall back to the no-video dialog. Watch completion,
 * skips and player errors start further verify, skip or report tasks, and picture-in-picture flags
 * carried from onStop to onResume recreate the activity once its floating window is gone.
 */
package com.torvito.sdk.video;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;
import com.torvito.sdk.video.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EmbedVideoActivity extends AppCompatActivity implements VideoPlayerInitListener, CustomVideoUIController.Listener, BackgroundWorker.Callbacks {
    public NoticeApi mNoticeApi;
    public String mGigsUrl;
    public String mQuery;
    public boolean mIsPolice;
    /**
     * Set 300 ms after a picture-in-picture change, so it lags the real mode; onStop reads it to
     * tell a dismissed floating window from a normal stop.
     */
    public boolean mIsInPictureMode;
    /**
     * Set by onStop when the floating window is closed and cleared by the next onResume, which
     * recreates the activity instead of resuming playback.
     */
    public boolean mPiPClosed;
    public boolean mBackStackLost = false;
    public VideoPlayerView mYouTubePlayerView;
    public CustomVideoUIController mCustomPlayerUIController;
    /**
     * Remaining police videos, consumed from the end of the list: the last element plays first.
     */
    public ArrayList<EmbedGigsResponse> mPoliceVideoResponse;
    public NoticeResponse mNoticeResponse;

    public EmbedGigsResponse mVideoGigsResponse;
    public GigsApi mGigsApi;

    public BackgroundWorker mWorker;
    public Bundle mQueryBundle;
    public View mCustomPlayerUI;

    public final static String TASK_VERIFY_YT = "youtube_task_verify";
    public final static String TASK_GET_YT = "youtube_task_init";
    public final static String TASK_GET_POLICE = "youtube_task_get_police";
    public final static String TASK_REPORT_YOUTUBE = "youtube_task_report";
    public static final String TASK_REQUEST_NOTICE = "task_request_notice";
    public static final String OBJ_NOTICE_API = "obj_notice_api";
    public static final String QUERY_PARAMS = "query_params";
    public static final String OBJ_GIGS_BACKEND = "gigs_backend.youtube";

    /**
     * True between onResume and onStop, except for a resume that only recreates the activity after
     * a closed floating window.
     */
    public static boolean sIsOpened;

    public AlertDialog mNoVideoDialog;
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 21 through 25 the override configuration is dropped and super is never called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public Result executeTaskInBackground(String param1String, Bundle bundle) {
        // Initialize
        Result result;

        // Process
        if (bundle ==  null) {
            // A null bundle is replaced so that the intent extras below can be added for every
            // task.
            bundle = new Bundle();
        }
        // Every task's bundle carries is_featured and video_category from the launching intent,
        // defaulting to false and 0.
        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));

        // Each task name maps to one API call; an unknown name returns null, and
        // onBackgroundTaskCompleted then shows the no-video dialog.
        switch (param1String) {
            case TASK_GET_YT:
                result = mGigsApi.getYtVideo(bundle);
                break;
            case TASK_VERIFY_YT:
                result = mGigsApi.verifyWatchedYtVideo(bundle);
                break;
            case TASK_REPORT_YOUTUBE:
                result = mGigsApi.reportYoutube(bundle);
                break;
            case TASK_GET_POLICE:
                result = mGigsApi.getPoliceVideo();
                break;
            case "GigsBackend.skipVideo":
                result = mGigsApi.skipVideo(bundle);
                break;
            case TASK_REQUEST_NOTICE:
                // The notice is requested only when the parsed query holds non-empty app_key and
                // sub_pubid values. If either value is absent or empty, or the query is null, an
                // Error.EMPTY result is returned without calling mNoticeApi.
                String query = bundle.getString(QUERY_PARAMS);
                Result resultReq;
                if (query != null) {
                    HashMap<String, String> hashMap = Utils.queryToHashMap(query);
                    if (hashMap.containsKey("app_key") && !hashMap.get("app_key").isEmpty()
                            && hashMap.containsKey("sub_pubid") && !hashMap.get("sub_pubid").isEmpty()) {
                        resultReq = mNoticeApi.request(hashMap);
                    } else {
                        resultReq = new Result(com.torvito.sdk.core.Error.EMPTY, null, null);
                    }
                } else {
                    resultReq = new Result(com.torvito.sdk.core.Error.EMPTY, null, null);
                }
                result = resultReq;
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // No transition animation when the activity finishes
        overridePendingTransition(0, 0);
        // Returns the orientation to portrait, undoing the landscape request made in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void forceStopVideo() {
        // Guards against calling finish a second time while the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String params, Result result) {

        switch (params) {
            case TASK_REQUEST_NOTICE:
                // Initializing the player here means onInitSuccess can build the controller only
                // after mNoticeResponse and mIsPolice hold the fresh notice. A null or failed
                // result skips all fetches and goes straight to the dialog.
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    mIsPolice = mNoticeResponse != null && mNoticeResponse.is_police;
                    mYouTubePlayerView.initialize(this, true);
                    // A regular gig is fetched only for non-police notices with a successful
                    // credential. A police notice fetches the police queue instead. Every other
                    // path falls through to the no-video dialog.
                    if (!mIsPolice && mNoticeResponse != null && mNoticeResponse.credential.success) {
                        mWorker.executeTask(TASK_GET_YT, null, this);
                        break;
                    }
                    if (mIsPolice) {
                        mWorker.executeTask(TASK_GET_POLICE, null, this);
                        break;
                    }
                }
                videoNotAvailable();
                break;
            case TASK_GET_YT:
                // On success the gig goes to the controller that onInitSuccess creates, so player
                // initialization must finish before this result arrives.
                if (result.isSuccess()) {
                    mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
                    mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);
                } else {
                    videoNotAvailable();
                }
                break;
            case TASK_GET_POLICE:
                if (result.isSuccess()) {
                    EmbedGigsResponse[] embedGigsResponses = (EmbedGigsResponse[]) result.getResult();
                    // An empty police array plays nothing and shows no dialog. With [a, b, c], c
                    // starts now, the queue becomes [a, b], and videoReachEndpoint then plays b,
                    // then a.
                    if (embedGigsResponses.length > 0) {
                        mPoliceVideoResponse = new ArrayList<>(Arrays.asList(embedGigsResponses));
                        mCustomPlayerUIController.initializeYtVideoInfo(mPoliceVideoResponse.get(mPoliceVideoResponse.size() - 1));
                        mPoliceVideoResponse.remove(mPoliceVideoResponse.size() - 1);
                    }
                } else {
                    videoNotAvailable();
                }
                break;
            case TASK_REPORT_YOUTUBE:
            case TASK_VERIFY_YT:
            case "GigsBackend.skipVideo":
                // Verify, report and skip share one path. The returned gig becomes the current
                // one, is handed to verifiedYtVideo, and a local "gigs_force_refresh_receiver"
                // broadcast tells other receivers in the app to refresh.
                if (result.isSuccess()) {
                    mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
                    mCustomPlayerUIController.verifiedYtVideo(mVideoGigsResponse);
                    Intent intent = new Intent("gigs_force_refresh_receiver");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    videoNotAvailable();
                }
                break;
            default:
                videoNotAvailable();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays landscape while this activity is open; finish restores portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_embed_video);
        mYouTubePlayerView = findViewById(R.id.player);
        getLifecycle().addObserver(mYouTubePlayerView);
        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_video_ui);
        mWorker = new BackgroundWorker(this);

        // The API object comes from the worker's store and is created and stored there only when
        // that store holds none.
        mGigsApi = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
        if (mGigsApi == null) {
            mGigsApi = new GigsApi(this);
            mWorker.put(OBJ_GIGS_BACKEND, mGigsApi);
        }

        // The stored notice serves until TASK_REQUEST_NOTICE succeeds and replaces it. mNoticeApi
        // is never set before this point, so this branch runs on every creation.
        mNoticeResponse = NoticeApi.getNoticeResponse(getApplicationContext());
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getApplicationContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        mQuery = getIntent().getStringExtra("video_params");

        // With no query nothing is requested: the player is never initialized and no dialog
        // appears.
        if (mQuery == null || mQuery.isEmpty()) {
            return;
        }

        mQueryBundle = new Bundle();
        mQueryBundle.putString(QUERY_PARAMS, mQuery);

        mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
        }
    }

    @Override
    public void onInitSuccess(final VideoPlayer youTubePlayer) {
        if (mCustomPlayerUIController == null) {
            // The controller is built once, on the first init callback. passive_video_interval is
            // multiplied by 1000, so 30 becomes 30000; with no notice the value is 0.
            mCustomPlayerUIController = new CustomVideoUIController(this,
                    this, mCustomPlayerUI, youTubePlayer,
                    mYouTubePlayerView, mNoticeResponse != null ? mNoticeResponse.passive_video_interval * 1000 : 0, mIsPolice);
            youTubePlayer.addListener(mCustomPlayerUIController);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onPause();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The controller, the back-stack flag and mIsInPictureMode are updated only after a 300 ms
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCustomPlayerUIController != null) {
                    mCustomPlayerUIController.setPipMode(isInPictureInPictureMode);
                }
                if (!isInPictureInPictureMode) {
                    mBackStackLost = true;
                }
                mIsInPictureMode = isInPictureInPictureMode;
            }
        },300);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void enablePictureInPicture() {
        enterPictureInPictureMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after recreate so the recreated instance resumes normally; this path
        // skips the controller and leaves sIsOpened unchanged.
        if (mPiPClosed) {
            recreate();
            mPiPClosed = false;
            return;
        }
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onResume();
        }
        sIsOpened = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        sIsOpened = false;
        // A stop while in picture-in-picture means the floating window was dismissed. The activity
        // finishes without animation and marks itself for recreation on the next resume.
        if (mIsInPictureMode) {
            finish();
            overridePendingTransition(0, 0);
            mPiPClosed = true;
        }
    }

    @Override
    public void skipVideo(String token) {
        // Skips are refused when there is no notice or the notice is a police one; the dialog is
        // shown instead. Otherwise the token is sent as "tid".
        if (mNoticeResponse == null || mNoticeResponse.is_police) {
            videoNotAvailable();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("tid", token);
            mWorker.executeTask("GigsBackend.skipVideo", bundle, this);
        }
    }

    @Override
    public void videoNotAvailable() {
        if (!isFinishing()) {
            // A new dialog is built only when none exists or the previous one is no longer
            // showing, so dialogs never stack. It cannot be cancelled, so only OK dismisses it,
            // and OK finishes the activity.
            if (mNoVideoDialog == null || (!mNoVideoDialog.isShowing() && !isFinishing())) {
                mNoVideoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setCancelable(false)//
                        .setMessage(R.string.no_video_retry)//
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void videoReachEndpoint(String videoToken, int totalTime) {
        // Regular mode asks the backend to verify the watch, sending the token as "tid" and the
        // total time as "ts". Police mode advances the local queue with no backend call.
        if (!mIsPolice) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", videoToken);
            bundle.putInt("ts", totalTime);
            mWorker.executeTask(TASK_VERIFY_YT, bundle, this);
        } else {
            // Police mode: continue with the next queued video
            if (mPoliceVideoResponse.size() > 0) {
                mCustomPlayerUIController.verifiedYtVideo(mPoliceVideoResponse.get(mPoliceVideoResponse.size() - 1));
                mPoliceVideoResponse.remove(mPoliceVideoResponse.size() - 1);
            } else {
                videoNotAvailable();
            }
        }
    }

    @Override
    public void youtubePlayableError(String errorCode, String videoToken) {
        Bundle bundle = new Bundle();
        // The error code goes under "tid" and the video token under "sid".
        bundle.putString("tid", errorCode);
        bundle.putString("sid", videoToken);
        mWorker.executeTask(TASK_REPORT_YOUTUBE, bundle, this);
    }
}
