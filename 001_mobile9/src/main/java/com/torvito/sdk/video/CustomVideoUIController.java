/*
 * Runs the on-screen controls for an embedded video player that credits coins for watch time. The
 * per-video path is: initYtVideoInfo resets the shared fields from an EmbedGigsResponse;
 * ViewDelayRunnable or an HTML player starts; onReady posts DelayRunnable to load the video; a
 * PLAYING state starts CountDownRunnable, which ticks once a second through onCurrentSecond until
 * the minimum watch time and then reports it to the Listener. verifiedYtVideo then receives the
 * next response and either restarts the countdown, advances, or shows the skip button with the
 * coin total. Every runnable shares one main-thread Handler. The host must forward onResume,
 * onPause and onDestroy.
 */
package com.torvito.sdk.video;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.andexert.library.RippleView;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.video.player.PlayerConstants;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CustomVideoUIController
        extends AbstractVideoPlayerListener
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Codes sent to Listener.youtubePlayableError; parsePlayerError picks one from the player's
     * error enum and falls back to "0".
     */
    public static final String ERROR_VIDEO_NOT_FOUND = "100";
    public static final String ERROR_INVALID_PARAMETER_IN_REQUEST = "2";
    public static final String ERROR_HTML_5_PLAYER = "5";
    public static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1 = "101";
    public static final String ERROR_VIDEO_LIVE_OFFLINE = "102";
    public static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2 = "150";

    /**
     * Preference key for the auto-skip switch; initUI and verifiedYtVideo read it, and
     * onCheckedChanged writes it.
     */
    public static final String YT_IS_AUTO_SKIP = "yt_is_auto_skip";

    /**
     * Preference key saved from the skip dialog's checkbox; once true, openSkipDialog skips
     * without asking.
     */
    public static final String SKIP_DIALOG_VISIBILITY = "skip_dialog_visiblity";

    /**
     * Milliseconds between CountDownRunnable ticks; each tick counts as one watched second.
     */
    public final int countdownInterval = 1000;

    public Listener mListener;

    /**
     * Pending start for a response without video_html, posted after mDefaultInterval by
     * initializeYtVideoInfo.
     */
    public ViewDelayRunnable mViewDelayRunnable;

    /**
     * Per-second ticker for the current video; set to null for a new video so the next PLAYING
     * state builds a fresh one.
     */
    public CountDownRunnable mCountDownRunnable;

    /**
     * Posted by onReady; loads the video when it runs.
     */
    public DelayRunnable mDelayRunnable;

    /**
     * Pending timeout that reports onError(UNKNOWN) for an HTML video that has not reached PLAYING
     * within mErrorReportMaxTime seconds.
     */
    public ErrorCountDownRunnable mErrorCountdown;

    public Activity mActivity;

    public View mPanel;

    public View mLoadingBar;

    public View mAutoSkipContainer;

    public SwitchCompat mAutoSkipToggle;

    public Button mStopButton;

    public View mLiveIndicator;

    public TextView mLiveStatus;

    public Button mOpenButton;

    public RippleView mOpenContainer;

    public Button mSkipButton;

    public RippleView mSkipContainer;

    public ImageButton mVolume;

    public RippleView mVolumeContainer;

    public ImageButton mPipButton;

    public RippleView mPipContainer;

    public ImageView mSkipCoinImage;

    public TextView mSkipCoin;

    public RoundCornerProgressBar mSkipProgress;

    public ProgressBar mSkipLoading;

    public View mSkipCoinContainer;

    /**
     * Coloured overlay that reveal() animates in when skipping becomes available; its width
     * follows the coin container.
     */
    public View mSkipRevealView;

    public Picasso mPicasso;

    /**
     * The response's gid; every Listener callback that takes an id receives this value.
     */
    public String mIdVideoPlaying;

    public String mVideoUrl;

    public String mVideoType;

    public String mVideoUniqueId;

    /**
     * Coins added up across verified videos, each taken from the previous response's
     * coins_converted and shown with coin_dp decimals.
     */
    public double mTotalCoinEarned;

    /**
     * Coin icon URL from the notice response; when null or empty the label shows mVirtualCoin as
     * text instead.
     */
    public String mCoinImageUrl;

    public String mVirtualCoin;

    /**
     * Ticks counted by onCurrentSecond; reload keeps it, and initSkipAdCountDown compares it
     * against 300.
     */
    public int mTotalTimeWatched;

    /**
     * Timestamp from the response, returned unchanged in videoReachEndpoint.
     */
    public int mTimestamp;

    /**
     * Lets videoReachEndpoint fire once per countdown; showUiVideo, PAUSED and the continuous
     * branch of verifiedYtVideo set it, and reaching the endpoint clears it.
     */
    public boolean mFirstTime;

    //Minimum watch time
    public int mMinWatchTime;

    /**
     * Next response handed in by verifiedYtVideo; the skip button and the ENDED state start it
     * when it is present.
     */
    public EmbedGigsResponse mNextYtInfo;

    /**
     * Seconds an HTML video may take to start playing before an error is reported; zero or less
     * turns the timeout off.
     */
    public int mErrorReportMaxTime;

    /**
     * Delay in ms before the next load. It is 0 for the first video, becomes mDelayInterval after
     * each load, and onError and reload put it back to 0.
     */
    public int mDefaultInterval = 0;

    /**
     * While true, CountDownRunnable returns without rescheduling; PAUSED and skipEmbedVideo set
     * it.
     */
    public boolean mIsOnPause;

    /**
     * Main-looper Handler shared by every runnable; refreshUI and CountDownRunnable remove all of
     * its pending messages, not only their own.
     */
    public Handler mHandler;

    public boolean mIsMute;

    /**
     * Seconds credited to the current video; each tick adds one when mMinWatchTime > 0, and the
     * progress bar animates toward this value.
     */
    public float mCurrentSeconds;

    /**
     * True from a new response until its first onReady; later onReady calls drop a pending delay
     * to 0.
     */
    public boolean mFirstOnReady;

    /**
     * Set when a load is started or playback pauses; the next PLAYING state clears it, uncovers
     * the panel and starts or resumes the ticker.
     */
    public boolean mIsInitialize;

    /**
     * Set by onError outside police mode; it stops verifiedYtVideo from choosing the continuous
     * branch.
     */
    public boolean mIsVideoError;

    /**
     * True until the first VIDEOSTART or DelayRunnable for a video applies the initial mute
     * choice.
     */
    public boolean mIsVideoStart = true;

    public VideoPlayerView mPlayerView;

    /**
     * True once the video has ended or been skipped; verifiedYtVideo then advances even without
     * auto-skip, and onResume skips the error timeout.
     */
    public boolean mIsYtEnded;

    /**
     * True when the response carried non-empty video_html; this selects the direct HTML player
     * path and enables the error timeout.
     */
    public boolean mIsVideoHtmlExist;

    /**
     * True from the ticker's first start until ENDED, skip or reload; while it is set,
     * initializeYtVideoInfo ignores new responses.
     */
    public boolean mPlayerIsPlaying;

    /**
     * Index this controller passes to the double-video activity for mute and skip calls; the
     * shorter constructor uses 0.
     */
    public int mPage;

    /**
     * Default inter-video delay of 10000 ms, replaced by a positive constructor value.
     */
    public int mDelayInterval = 10000;

    /**
     * Current response; reload replays it, and verifiedYtVideo reads its continuous flag and
     * coins.
     */
    public EmbedGigsResponse mResponse;

    /**
     * In PiP mode the skip widgets shrink and the skip, open and loading controls stay hidden.
     */
    public boolean mIsPipMode;

    /**
     * Police mode hides the skip container, keeps the panel non-clickable and reports errors as
     * videoNotAvailable.
     */
    public boolean mIsPolice;

    public SharedPreferencesUtil mPref;

    public VideoPlayer youTubePlayerCallback;

    /**
     * Same as the paged constructor with page 0.
     */
    public CustomVideoUIController(
            Activity activity,
            @NonNull CustomVideoUIController.Listener listener,
            @NonNull View inflate,
            @NonNull VideoPlayer youTubePlayerCallback,
            @NonNull VideoPlayerView playerView,
            int delayInterval,
            boolean isPolice) {

        init(activity, listener, 0, inflate,
                youTubePlayerCallback, playerView, delayInterval, isPolice);
    }

    /**
     * All setup is delegated to init; page identifies this controller inside the double-video
     * activity.
     */
    public CustomVideoUIController(
            Activity activity,
            @NonNull CustomVideoUIController.Listener listener,
            int page,
            @NonNull View inflate,
            @NonNull VideoPlayer youTubePlayerCallback,
            @NonNull VideoPlayerView playerView,
            int delayInterval,
            boolean isPolice) {

        init(activity, listener, page, inflate, youTubePlayerCallback,
                playerView, delayInterval, isPolice);
    }

    public String getPlayingVideoId() {
        return mIdVideoPlaying;
    }

    /**
     * The gid sent to the activity is the one held before the new response is applied, because
     * mIdVideoPlaying changes only inside initializeYtVideoInfo.
     */
    public void initYtVideoInfo(@NonNull EmbedGigsResponse response) {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).updateCurrentPlayingGid(mIdVideoPlaying);
        }
        initializeYtVideoInfo(response);
    }

    /**
     * Resets every per-video field and starts the player. reload calls it directly so that the
     * activity is not told about a new gid.
     */
    public void initializeYtVideoInfo(@NonNull EmbedGigsResponse response) {
        // A response that arrives while a video is playing is dropped; callers that want to switch
        // clear mPlayerIsPlaying first.
        if (mPlayerIsPlaying) {
            return;
        }

        // The old player is stopped and the loading UI shown before the response is checked, so a
        // failed response leaves the loading screen up while videoNotAvailable is reported.
        youTubePlayerCallback.pause();
        mPlayerView.refreshPlayer();
        mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));

        initUI();

        if (!response.success || response.video_info == null) {
            mListener.videoNotAvailable();
            return;
        }

        mCurrentSeconds = 0;
        mResponse = response;
        // The panel is clickable and focusable only when police mode is off and the response does
        // not set enable_touch.
        mPanel.setClickable(!mIsPolice && !response.enable_touch);
        mPanel.setFocusable(!mIsPolice && !response.enable_touch);
        // Clearing the ticker makes the next PLAYING state create a new one from zero seconds.
        mCountDownRunnable = null;
        mFirstOnReady = true;
        mIsVideoStart = true;
        mNextYtInfo = null;
        mIsVideoError = false;
        mMinWatchTime = response.video_info.min_watch_time;
        mVideoUrl = response.video_info.ourl;
        mVideoType = response.video_type;
        mVideoUniqueId = response.video_info.id;
        mIdVideoPlaying = response.gid;
        mTimestamp = response.ts;
        mErrorReportMaxTime = response.video_info.max_error_time;
        mIsVideoHtmlExist = (response.video_html != null && !response.video_html.isEmpty());
        mSkipRevealView.setVisibility(View.GONE);
        mTotalCoinEarned = 0d;
        mTotalTimeWatched = 0;
        // The coin label is redrawn with the reset total, and the progress maximum becomes
        // min_watch_time so that one tick fills one unit; for example 30 fills the bar after 30
        // ticks.
        redrawsCountdownBar();
        mSkipProgress.setProgress(0);
        mSkipProgress.setMax(response.video_info.min_watch_time);
        mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));

        // An HTML video starts at once. Any other video first mutes the other page's HTML players
        // and then starts after mDefaultInterval, which is 0 for the first video and
        // mDelayInterval after that.
        if (response.video_html != null && !response.video_html.isEmpty()) {
            mPlayerView.initPlayer(response.video_info.url, response.video_html);
        } else {
            if (mActivity instanceof EmbedDoubleVideoActivity)
                ((EmbedDoubleVideoActivity) mActivity).muteAllHtmlEmbedPlayer(mPage);

            mViewDelayRunnable = new ViewDelayRunnable(response);
            mHandler.postDelayed(mViewDelayRunnable, mDefaultInterval);
        }
    }

    @Override
    public void onReady() {
        // Pending runnables are cancelled first, so a repeated onReady cannot leave two loads
        // queued.
        removeRunnableHandler();
        // Only the first onReady after a new response waits. With mDelayInterval 10000, a second
        // video waits 10 s on its first onReady, and any later onReady for it loads at once.
        if (mDefaultInterval > 0 && !mFirstOnReady) {
            mDefaultInterval = 0;
        }
        mDelayRunnable = new DelayRunnable(mVideoUniqueId);
        mHandler.postDelayed(mDelayRunnable, mDefaultInterval);
        // After the load is scheduled, the next video's first onReady will wait mDelayInterval.
        mDefaultInterval = mDelayInterval;
        mFirstOnReady = false;
    }

    @Override
    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
        // PLAYING cancels the error timeout. It starts counting only when mIsInitialize is armed,
        // so repeated PLAYING events do not stack tickers.
        if (state == PlayerConstants.PlayerState.PLAYING) {
            Logger.e("PLAYING:" + mPage);
            stopErrorReportCountDown();
            mIsOnPause = false;
            if (mIsInitialize) {
                mIsInitialize = false;
                mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                setMute(mIsMute);
                // The first start of a video creates the ticker and marks it playing; a resume
                // after PAUSED re-posts the existing ticker with no delay.
                if (mCountDownRunnable == null) {
                    mCountDownRunnable = new CountDownRunnable();
                    mPlayerIsPlaying = true;
                    mHandler.postDelayed(mCountDownRunnable, 0);
                } else {
                    mHandler.postDelayed(mCountDownRunnable, 0);
                }
            }
        } else if (state == PlayerConstants.PlayerState.BUFFERING ||
                state == PlayerConstants.PlayerState.VIDEO_CUED) {
            Logger.e("BUFFERING:" + mPage);
            // Buffering or cued uncovers the player and reapplies the stored mute state, since the
            // player may have reset it.
            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            setMute(mIsMute);
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            Logger.e("ENDED:" + mPage);
            mPlayerIsPlaying = false;
            // The end of a live stream is reported as an offline error. Otherwise an already
            // verified next video starts at once, because mPlayerIsPlaying was just cleared.
            if(this.mVideoType.contains("youtube_live")){
                onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
            }else if (mNextYtInfo != null) {
                initYtVideoInfo(mNextYtInfo);
            }
            mIsYtEnded = true;
        } else if (state == PlayerConstants.PlayerState.PAUSED) {
            Logger.e("PAUSED:" + mPage);
            // Pausing re-arms mIsInitialize and mFirstTime so that the next PLAYING state restarts
            // the ticker and the endpoint report can fire.
            mIsOnPause = true;
            mIsInitialize = true;
            mFirstTime = true;
        }  else if (state == PlayerConstants.PlayerState.OFFLINE) {
            // mIsInitialize is cleared before the error so that a later PLAYING does not restart
            // the ticker.
            mIsInitialize = false;
            onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
        } else if (state == PlayerConstants.PlayerState.VIDEOSTART) {
            // Only video types containing "mixer" apply the initial mute choice on their first
            // start; every other start reapplies the stored mute state.
            if (mIsVideoStart && mVideoType.contains("mixer")) {
                setInitialMute();
                mIsVideoStart = false;
            } else {
                setMute(mIsMute);
            }
        }
    }

    /**
     * Watched seconds come from CountDownRunnable through the private int overload rather than
     * from this player callback.
     */
    @Override
    public void onCurrentSecond(float second) {
    }

    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
        // The video is stopped and the Handler cleared first. The delay is then set to 0 so that
        // the next video loads without waiting.
        skipEmbedVideo();
        mDefaultInterval = 0;
        mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
        if (!mIsPolice) {
            mIsVideoError = true;
            // Outside police mode the error is reported with its string code and the loading UI
            // returns; police mode reports only that the video is unavailable.
            mListener.youtubePlayableError(mIdVideoPlaying, parsePlayerError(error));
            initUI();
        } else {
            mListener.videoNotAvailable();
        }
    }

    public void setPipMode(boolean isPipMode) {
        mIsPipMode = isPipMode;
        mPipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
        // With a next video already known, the skip widgets are laid out again at the size for the
        // new mode.
        if (mNextYtInfo != null) {
            initSkipAd();
        }
    }

    public void onResume() {
        // The error timeout is restarted only when the video has not ended and is not yet playing.
        if (!mIsYtEnded && !mPlayerIsPlaying) createErrorReportCountdown();
        if (mPlayerIsPlaying && this.youTubePlayerCallback != null) {
            // A playing live stream is reloaded from the stored response instead of resumed; other
            // types resume.
            if(mVideoType.contains("youtube_live")){
                reload();
            }else{
                this.youTubePlayerCallback.play();
            }
        }
        // A paused non-HTML video gets its ticker re-posted one interval later, because
        // CountDownRunnable stopped rescheduling while paused.
        if (!mIsVideoHtmlExist && mIsOnPause && mHandler != null && mCountDownRunnable != null) {
            mHandler.postDelayed(mCountDownRunnable, countdownInterval);
        }

        mIsOnPause = false;
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }
        // These re-attach the ripple-to-click routing that onPause removed; they mirror the
        // listeners set in initViews.
        mSkipContainer.setOnRippleCompleteListener(rippleView -> {
            if (mSkipButton != null) {
                onClick(mSkipButton);
            }
        });

        mOpenContainer.setOnRippleCompleteListener(rippleView -> {
            if (mOpenButton != null) {
                onClick(mOpenButton);
            }
        });

        mVolumeContainer.setOnRippleCompleteListener(rippleView -> {
            if (mVolume != null) {
                onClick(mVolume);
            }
        });

        mPipContainer.setOnRippleCompleteListener(rippleView -> {
            if (mPipButton != null) {
                onClick(mPipButton);
            }
        });
    }

    public void onPause() {
        // On API N and below, or outside picture-in-picture, the controls are detached, the player
        // paused and the error timeout cancelled; in PiP on newer APIs playback and controls
        // continue.
        if (mActivity != null &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N || !mActivity.isInPictureInPictureMode())) {
            Logger.e("onPause:");
            if (mStopButton != null) {
                mStopButton.setOnClickListener(null);
            }
            mSkipContainer.setOnRippleCompleteListener(null);
            mOpenContainer.setOnRippleCompleteListener(null);
            mVolumeContainer.setOnRippleCompleteListener(null);
            mPipContainer.setOnRippleCompleteListener(null);
            if (this.youTubePlayerCallback != null) {
                this.youTubePlayerCallback.pause();
            }
            stopErrorReportCountDown();
        }
    }

    public void onDestroy() {
        // Cancels the four tracked runnables and detaches the switch so that a late toggle does
        // not write preferences.
        removeRunnableHandler();
        mAutoSkipToggle.setOnCheckedChangeListener(null);
    }

    @Override
    public void onClick(@NonNull View view) {
        // Reached from direct taps and from the ripple listeners once their animation completes.
        int id = view.getId();
        if (id == R.id.skip_button) {
            // In the double-video activity only the first skip click is acted on. The skip then
            // stops this video and starts the verified next one if there is one.
            if (null != mActivity) {
                if (mActivity instanceof EmbedDoubleVideoActivity) {
                    if (((EmbedDoubleVideoActivity) mActivity).isClickedSkipButton()) {
                        return;
                    }
                    ((EmbedDoubleVideoActivity) mActivity).setIsSkipClicked();
                }
            }
            mPlayerIsPlaying = false;
            skipEmbedVideo();
            if (mNextYtInfo != null) {
                initYtVideoInfo(mNextYtInfo);
            }
        } else if (id == R.id.stop_button) {
            mListener.forceStopVideo();
        } else if (id == R.id.open_button) {
            // The open button has two roles: with the skip_video_now text set by
            // initSkipAdCountDown it asks to skip without reward; otherwise it opens the video's
            // URL in a browser.
            if (view instanceof Button) {
                if (((Button) view).getText().equals(ResourcesUtil.getString(R.string.skip_video_now))) {
                    openSkipDialog();
                } else {
                    Utils.openBrowser(mActivity, mVideoUrl);
                }
            }
        } else if (id == R.id.volume_button) {
            setMute();
        } else if (id == R.id.pip_button) {
            // If app-ops allows PiP, the listener enters it and the button hides; otherwise the
            // system PiP settings screen opens for this package.
            if (isSupportPip()) {
                if (enabledPictureInPicture()) {
                    mListener.enablePictureInPicture();
                    mPipButton.setVisibility(View.GONE);
                } else {
                    Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                            Uri.parse("package:" + Utils.getAppId(mActivity.getApplicationContext())));
                    mActivity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // setChecked with the value just received changes nothing, so it does not fire this
        // listener again; the value is then saved for initUI and verifiedYtVideo.
        if (compoundButton.getId() == R.id.yt_auto_skip) {
            mAutoSkipToggle.setChecked(isChecked);
            mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
        }
    }

    private void init(Activity activity,
                      @NonNull CustomVideoUIController.Listener listener,
                      int page,
                      @NonNull View container,
                      @NonNull VideoPlayer youTubePlayerCallback,
                      @NonNull VideoPlayerView playerView,
                      int delayInterval,
                      boolean isPolice) {
        mActivity = activity;
        mListener = listener;
        // The controller builds its own Picasso instance for the coin icon.
        mPicasso = new Picasso.Builder(mActivity.getApplicationContext()).build();
        // A missing notice leaves mCoinImageUrl and mVirtualCoin null, so the label falls back to
        // plain text.
        NoticeResponse notice = NoticeApi.getNoticeResponse(mActivity.getApplicationContext());
        if (notice != null) {
            mCoinImageUrl = notice.coin;
            mVirtualCoin = notice.vc;
        }

        // Must run before the ResourcesUtil color and string lookups that follow in this class.
        ResourcesUtil.init(mActivity);
        this.youTubePlayerCallback = youTubePlayerCallback;
        // A zero or negative delayInterval keeps the 10000 ms default.
        if (delayInterval > 0) {
            mDelayInterval = delayInterval;
        }
        // initViews reads mIsPolice, so it is assigned before this call.
        mIsPolice = isPolice;
        initViews(container);
        mPref = new SharedPreferencesUtil(mActivity);
        mPlayerView = playerView;
        // A main-looper Handler makes every runnable touch views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mPage = page;
    }

    /**
     * Looks up every control by id; a layout whose views differ in type from these casts will
     * throw here.
     */
    private void initViews(View container) {
        mPanel = container.findViewById(R.id.panel);
        mLoadingBar = container.findViewById(R.id.progress_bar);
        mAutoSkipContainer = container.findViewById(R.id.yt_auto_skip_container);
        mAutoSkipToggle = (SwitchCompat) container.findViewById(R.id.yt_auto_skip);
        mStopButton = (Button) container.findViewById(R.id.stop_button);
        mAutoSkipToggle.setOnCheckedChangeListener(this);
        mLiveIndicator = container.findViewById(R.id.live_container);
        mLiveStatus = (TextView) container.findViewById(R.id.live_status);
        mOpenButton = (Button) container.findViewById(R.id.open_button);
        mOpenContainer = (RippleView) container.findViewById(R.id.open_container);
        mSkipButton = (Button) container.findViewById(R.id.skip_button);
        mSkipContainer = (RippleView) container.findViewById(R.id.skip_container);
        mVolume = (ImageButton) container.findViewById(R.id.volume_button);
        mVolumeContainer = (RippleView) container.findViewById(R.id.volume_container);
        mPipButton = (ImageButton) container.findViewById(R.id.pip_button);
        mPipContainer = (RippleView) container.findViewById(R.id.pip_container);
        mSkipCoinImage = (ImageView) container.findViewById(R.id.skip_coin_image);
        mSkipCoin = (TextView) container.findViewById(R.id.skip_coin);
        mSkipProgress = (RoundCornerProgressBar) container.findViewById(R.id.skip_progress);
        mSkipLoading = (ProgressBar) container.findViewById(R.id.skip_loading);
        mSkipCoinContainer = container.findViewById(R.id.skip_coin_container);
        mSkipRevealView = container.findViewById(R.id.skip_reveal_view);
        if (mIsPolice) {
            mSkipContainer.setVisibility(View.GONE);
        }
        // Each container forwards the end of its ripple to onClick, so the action runs after the
        // animation.
        mSkipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mSkipButton != null) {
                    onClick(mSkipButton);
                }
            }
        });
        mOpenContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mOpenButton != null) {
                    onClick(mOpenButton);
                }
            }
        });
        mVolumeContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mVolume != null) {
                    onClick(mVolume);
                }
            }
        });
        mPipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mPipButton != null) {
                    onClick(mPipButton);
                }
            }
        });
    }

    private void setInitialMute() {
        // In the double-video activity the first page to start becomes the unmuted one, and later
        // pages mute themselves; outside that activity nothing changes.
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            if (!((EmbedDoubleVideoActivity) mActivity).isUnmuteVideoExist()) {
                ((EmbedDoubleVideoActivity) mActivity).unmuteVideoPlayer(mPage);
            } else {
                setMute(true);
            }
        }
    }

    public void setMute(boolean isMute) {
        // The volume icon is shown only in the double-video activity; elsewhere only the player's
        // mute state changes.
        mIsMute = isMute;
        youTubePlayerCallback.setMute(isMute);
        if (mVolume != null && mActivity instanceof EmbedDoubleVideoActivity) {
            mVolume.setVisibility(View.VISIBLE);
            int icon = isMute ? R.drawable.volume_mute : R.drawable.volume_up;
            mVolume.setImageDrawable(ResourcesUtil.getDrawable(icon));
        }
    }

    /**
     * Called with the response that follows verification of the current video; null means there is
     * no next video.
     */
    public void verifiedYtVideo(@Nullable EmbedGigsResponse response) {
        if (mResponse != null) {
            // The credit belongs to the video just verified, so coins are added from mResponse
            // before it is replaced.
            mTotalCoinEarned += mResponse.coins_converted;
        }
        mNextYtInfo = response;
        initSkipAd();

        // A successful response without video_info for a continuous video keeps the same video
        // playing and restarts the countdown. For example, with min_watch_time 30, the endpoint is
        // reported after 30 ticks, then the counter returns to 0 for another 30.
        if (!mIsVideoError && mResponse != null && mResponse.continuous &&
                response != null && response.success && response.video_info == null) {

            measureSkipContainerWidth();

            mFirstTime = true;
            mCurrentSeconds = 0;
            mSkipRevealView.setVisibility(View.GONE);
            mSkipLoading.setVisibility(View.VISIBLE);
            mSkipProgress.setProgress(0);
            mIsInitialize = true;
            mCountDownRunnable = null;
            // The state is reset and a PLAYING event is simulated, so the null ticker is rebuilt
            // and posted at once.
            onStateChange(PlayerConstants.PlayerState.PLAYING);
        } else {
            // Otherwise a next video starts right away if auto-skip is on or the current one
            // already ended; clearing mPlayerIsPlaying stops initializeYtVideoInfo from ignoring
            // it.
            if (response != null && mResponse != null &&
                    (mPref.getBooleanValue(YT_IS_AUTO_SKIP, false) || mIsYtEnded)) {
                mPlayerIsPlaying = false;
                initYtVideoInfo(response);
            }
        }
    }

    /**
     * Returns true while the ticker should keep running. It returns false once the endpoint has
     * been reported, or when counting has nothing left to do.
     */
    private boolean onCurrentSecond(int second) {
        second = Math.round(second);
        ++mTotalTimeWatched;
        // The endpoint fires when the count reaches mMinWatchTime. It also fires at 0, which is
        // the value the count stays at when mMinWatchTime is 0 because CountDownRunnable does not
        // increment it.
        if (second == mMinWatchTime || second == 0) {
            if (mFirstTime) {
                mFirstTime = false;
                mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
                mSkipButton.setVisibility(View.GONE);
                mSkipLoading.setVisibility(View.VISIBLE);
                return false;
            }
        }

        // Builds the remaining-time text. 75 s gives remainSec 15 and remainMin 1, so "01:15"; 45
        // s gives "45s". Hours are dropped, so 3700 s becomes 100 and shows "01:40".
        if (mFirstTime && second < mMinWatchTime) {
            if (!mIsPolice) {
                mSkipContainer.setVisibility(View.VISIBLE);
                mSkipContainer.setEnabled(false);
                mSkipButton.setVisibility(View.VISIBLE);
                mSkipLoading.setVisibility(View.GONE);
            }
            int size = mMinWatchTime - second;
            int remainHour = size % 3600;
            int remainSec = size % 60;
            int remainMin = remainHour / 60;
            String remain = String.format(Locale.US, "%ds", remainSec);
            if (remainMin > 0) {
                remain = String.format(Locale.US, "%02d:%02d", remainMin, remainSec);
            }
            initSkipAdCountDown(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), remain));
            return true;
        }
        return false;
    }

    /**
     * Prepares a fresh playback: arms the endpoint report, clears the ended flag and replaces the
     * loading UI with the PiP button where supported.
     */
    private void showUiVideo() {
        mFirstTime = true;
        mIsYtEnded = false;
        removeLoadingUI();
        mPipButton.setVisibility(isSupportPip() ? View.VISIBLE : View.GONE);
    }

    private void removeLoadingUI() {
        mLoadingBar.setVisibility(View.GONE);
        mAutoSkipContainer.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
    }

    /**
     * Cancels only the four runnables held in fields; refreshUI is the call that clears everything
     * on the Handler.
     */
    private void removeRunnableHandler() {
        if (mHandler != null) {
            if (mViewDelayRunnable != null) {
                mHandler.removeCallbacks(mViewDelayRunnable);
            }
            if (mDelayRunnable != null) {
                mHandler.removeCallbacks(mDelayRunnable);
            }
            if (mErrorCountdown != null) {
                mHandler.removeCallbacks(mErrorCountdown);
            }
            if (mCountDownRunnable != null) {
                mHandler.removeCallbacks(mCountDownRunnable);
            }
        }
    }

    /**
     * Restores the loading state with the saved auto-skip choice. In PiP only the open, volume and
     * PiP buttons are hidden.
     */
    private void initUI() {
        if (!mIsPipMode) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mAutoSkipContainer.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            mAutoSkipToggle.setChecked(mPref.getBooleanValue(YT_IS_AUTO_SKIP, false));
            if (!mIsPolice) {
                mSkipContainer.setVisibility(View.GONE);
                mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            }
        }
        mOpenButton.setVisibility(View.GONE);
        mVolume.setVisibility(View.GONE);
        mPipButton.setVisibility(View.GONE);
    }

    /**
     * Shows the skip-ready state once a next video is known; with none, only the coin label is
     * redrawn.
     */
    private void initSkipAd() {
        removeLoadingUI();
        if (mNextYtInfo == null) {
            redrawsCountdownBar();
            return;
        }

        // Returns early when exactly one of success and video_info holds; when both hold, or
        // neither does, the skip button is shown.
        if (!mNextYtInfo.success || mNextYtInfo.video_info == null) {
            if (mNextYtInfo.success || mNextYtInfo.video_info != null) {
                redrawsCountdownBar();
                return;
            }
        }

        if (mSkipButton != null) {
            if (!mIsPipMode) {
                mSkipButton.setVisibility(View.VISIBLE);
                mSkipButton.setText(R.string.yt_skip_video);
                int padding = Utils.dpToPx(8);
                mSkipButton.setPadding(padding, padding, padding, padding);
                mSkipContainer.setEnabled(true);
                if (!mIsPolice) {
                    mSkipContainer.setVisibility(View.VISIBLE);
                }
            }
            mSkipLoading.setVisibility(View.GONE);
            // Sizes in PiP are a 16 dp coin and a 40 dp container; full size is 28 dp and 60 dp.
            mSkipCoinImage.getLayoutParams().width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipCoinImage.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipContainer.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);
            mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
            redrawsCountdownBar();
            reveal();
        }

        if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
            if (mVideoUrl != null && mVideoType != null) {
                mOpenButton.setEnabled(true);
                // The label drops "_live" from the type, so "youtube_live" reads "Watch on
                // youtube".
                mOpenButton.setText("Watch on " + (mVideoType.replace("_live", "")));
                mOpenButton.setVisibility(View.VISIBLE);
            } else {
                mOpenButton.setEnabled(false);
                mOpenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called on every tick before the endpoint. It shows the remaining time on a disabled skip
     * button.
     */
    private void initSkipAdCountDown(String message) {
        removeLoadingUI();
        if (mSkipButton != null) {
            if (!mIsPipMode) {
                mSkipButton.setText(message);
                mSkipButton.setTextSize(12);
                int padding = Utils.dpToPx(8);
                mSkipButton.setPadding(padding, padding, padding, padding);
                mSkipContainer.setEnabled(false);
            }
            mSkipCoinImage.getLayoutParams().width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipCoinImage.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipContainer.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);
            mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
            redrawsCountdownBar();
        }
        if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
            // The no-reward skip is offered only when min watch time or ticks counted exceed 300.
            // For example, min 600 shows it from the first tick, while min 120 hides it until more
            // than 300 ticks have built up.
            if (mMinWatchTime <= 300 && mTotalTimeWatched <= 300) {
                mOpenButton.setEnabled(false);
                mOpenButton.setVisibility(View.GONE);
            } else {
                mOpenButton.setEnabled(true);
                mOpenButton.setText(R.string.skip_video_now);
                mOpenButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void redrawsCountdownBar() {
        mSkipLoading.setVisibility(View.GONE);
        mSkipCoinImage.setVisibility(View.VISIBLE);
        // The second call overrides the first, so the icon shows only when a URL is present.
        mSkipCoinImage.setVisibility(mCoinImageUrl != null && !mCoinImageUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (mCoinImageUrl != null && !mCoinImageUrl.isEmpty()) {
            if (mPicasso != null) {
                mPicasso.load(mCoinImageUrl).into(mSkipCoinImage, null);
            }
        }

        String coin = String.valueOf(mTotalCoinEarned);
        if (mResponse != null) {
            // The amount is formatted to coin_dp decimals, so 1.5 with coin_dp 2 shows "1.50";
            // before any response String.valueOf gives "1.5". The format has no Locale, so the
            // decimal separator follows the device default.
            coin = String.format("%." + mResponse.coin_dp + "f", mTotalCoinEarned);
        }

        // Without a coin image the virtual coin name is shown as text
        if (mCoinImageUrl == null || mCoinImageUrl.isEmpty()) {
            coin = String.format("%s %s", coin, mVirtualCoin);
        }

        mSkipCoin.setText(coin);
        measureSkipContainerWidth();
    }

    /**
     * Measures without constraints, then after the next layout copies the container's width to the
     * progress bar and reveal overlay so all three line up.
     */
    private void measureSkipContainerWidth() {
        int spec = View.MeasureSpec.UNSPECIFIED;
        mSkipCoinContainer.measure(spec, spec);
        mSkipCoin.measure(spec, spec);

        mSkipCoinContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so each call adjusts the widths once.
                mSkipCoinContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mSkipProgress.getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                mSkipRevealView.getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                mSkipRevealView.measure(spec, spec);
            }
        });
    }

    private void openSkipDialog() {
        // Asks for confirmation unless the user opted out. The checkbox choice is saved only on
        // confirm, and cancel just closes the dialog.
        if (!mPref.getBooleanValue(SKIP_DIALOG_VISIBILITY, false)) {
            final View view = LayoutInflater.from(mActivity).inflate(R.layout.checkbox, null);
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.skip);
            new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(view)
                    .setTitle(ResourcesUtil.getString(R.string.skip_video_now))
                    .setMessage(ResourcesUtil.getString(R.string.skip_video_no_reward_desc))
                    .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mPref.putBooleanValue(SKIP_DIALOG_VISIBILITY, checkbox.isChecked());
                            mListener.skipVideo(mIdVideoPlaying);
                            skipEmbedVideo();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        } else {
            mListener.skipVideo(mIdVideoPlaying);
            skipEmbedVideo();
        }
    }

    /**
     * Reads the app-ops PiP permission for this package. Below API O, or without the service, it
     * returns false.
     */
    private boolean enabledPictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(), Utils.getAppId(mActivity.getApplicationContext())) == AppOpsManager.MODE_ALLOWED;
            }
        }
        return false;
    }

    /**
     * PiP is offered only on API O+ and only inside EmbedVideoActivity.
     */
    private boolean isSupportPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mActivity instanceof EmbedVideoActivity;
    }

    /**
     * The volume button asks the double-video activity to make this page the unmuted one;
     * elsewhere it does nothing.
     */
    private void setMute() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteVideoPlayer(mPage);
        }
    }

    private void createErrorReportCountdown() {
        // Applies only to HTML videos with a positive limit, and any pending timeout is replaced.
        // A limit of 20 posts it after 20000 ms.
        if (mErrorReportMaxTime > 0 && mIsVideoHtmlExist) {
            if (mErrorCountdown != null) mHandler.removeCallbacks(mErrorCountdown);
            mErrorCountdown = new ErrorCountDownRunnable();
            mHandler.postDelayed(mErrorCountdown, mErrorReportMaxTime * 1000);
        }
    }

    /**
     * Maps the player error to its string code. VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER yields
     * "101", and UNKNOWN from ErrorCountDownRunnable yields "0".
     */
    private String parsePlayerError(@NonNull PlayerConstants.PlayerError error) {
        return error.equals(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST) ? ERROR_INVALID_PARAMETER_IN_REQUEST :
                (error.equals(PlayerConstants.PlayerError.HTML_5_PLAYER) ? ERROR_HTML_5_PLAYER :
                        (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_FOUND) ? ERROR_VIDEO_NOT_FOUND :
                                (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1 :
                                        (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2 : (
                                                error.equals(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE) ? ERROR_VIDEO_LIVE_OFFLINE : "0")))));
    }

    private void stopErrorReportCountDown() {
        // The field is cleared so that a later createErrorReportCountdown starts fresh.
        if (mErrorCountdown != null) {
            mHandler.removeCallbacks(mErrorCountdown);
            mErrorCountdown = null;
        }
    }

    /**
     * Stops this video and returns to the loading state. In the double-video activity, the unmute
     * passes to the other page, and a non-HTML video also shows the volume control and is marked
     * not playing.
     */
    private void skipEmbedVideo() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteSkipVideoPlayer(mPage);
            if (!mIsVideoHtmlExist) {
                setVolumeControl(true);
                ((EmbedDoubleVideoActivity) mActivity).setViewPlaying(false);
            }
        }

        youTubePlayerCallback.pause();
        // Setting ended and paused makes any ticker run return at once, and lets verifiedYtVideo
        // advance without auto-skip.
        mIsYtEnded = true;
        mIsOnPause = true;
        mPlayerView.refreshPlayer();
        removeRunnableHandler();
        refreshUI();
    }

    private void refreshUI() {
        if (mHandler != null) {
            // Passing null removes every pending callback and message on the shared Handler,
            // including any not held in fields.
            mHandler.removeCallbacksAndMessages(null);
        }

        initUI();

        mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.black));
    }

    public void setVolumeControl(boolean isAvailable) {
        mVolumeContainer.setEnabled(isAvailable);
        mVolumeContainer.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Replays the current response while keeping progress. It needs a response to have been
     * applied already, since it passes mResponse on.
     */
    public void reload() {
        refreshUI();
        // The counters and next video are saved because initializeYtVideoInfo zeroes them. They
        // are restored afterwards, so the later DelayRunnable loads from the saved second.
        float currentSeconds = mCurrentSeconds;
        int tempTotalTimeWatched = mTotalTimeWatched;
        EmbedGigsResponse tempNextYtInfo = mNextYtInfo;
        double tempTotalCoinEarned = mTotalCoinEarned;
        // Clearing the playing flag and the delay makes initializeYtVideoInfo accept the same
        // response and start at once.
        mPlayerIsPlaying = false;
        mDefaultInterval = 0;
        initializeYtVideoInfo(mResponse);
        mTotalTimeWatched = tempTotalTimeWatched;
        mCurrentSeconds = currentSeconds;
        mTotalCoinEarned = tempTotalCoinEarned;
        mNextYtInfo = tempNextYtInfo;
    }

    /**
     * On Lollipop+ the work is posted so the widths set by measureSkipContainerWidth apply first.
     * A circle grows from the top-left corner to 1.2 times the larger side, so 200 by 60 gives
     * radius 240.
     */
    private void reveal() {
        mSkipRevealView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSkipRevealView.post(new Runnable() {
                @Override
                public void run() {
                    mSkipRevealView.forceLayout();
                    mSkipRevealView.requestLayout();
                    Animator revealAnimator = null;
                    int centerX = 0, centerY = 0, startRadius = 0;
                    int width = mSkipRevealView.getLayoutParams().width;
                    int height = mSkipRevealView.getLayoutParams().height;
                    float finalRadius = (float) (Math.max(width, height) * 1.2f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        revealAnimator = ViewAnimationUtils.createCircularReveal(
                                mSkipRevealView,
                                centerX, centerY, startRadius, finalRadius);
                    }

                    mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                    revealAnimator.start();
                }
            });
        } else {
            // Below Lollipop the overlay just turns green without animation.
            mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
        }
    }

    /**
     * Callbacks to the host for reward endpoints, skips, PiP, stops and errors.
     */
    public interface Listener {

        void videoReachEndpoint(@NonNull String gigId, int timestamp);

        void enablePictureInPicture();

        void skipVideo(@NonNull String gigId);

        void forceStopVideo();

        void youtubePlayableError(@NonNull String gigId, @NonNull String errorCode);

        void videoNotAvailable();
    }

    /**
     * One tick: paused ticks stop. Otherwise it clears the Handler so only one chain survives,
     * counts a second, animates the bar toward it over 3 s, and reschedules while onCurrentSecond
     * returns true.
     */
    class CountDownRunnable implements Runnable {

        public CountDownRunnable() {
        }

        @Override
        public void run() {
            if (mIsOnPause) {
                return;
            }
            mHandler.removeCallbacksAndMessages(null);
            if (mMinWatchTime > 0) {
                mCurrentSeconds++;
            }
            if (mSkipProgress != null) {
                ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(mSkipProgress, "progress",
                        mSkipProgress.getProgress(), mCurrentSeconds);
                progressAnimator.setDuration(3000);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
            }

            if (onCurrentSecond(Math.round(mCurrentSeconds))) {
                mHandler.postDelayed(mCountDownRunnable, countdownInterval);
            } else {
                // When counting stops and the next video has info, the skip-ready state is shown.
                if (mNextYtInfo != null && mNextYtInfo.video_info != null) {
                    initSkipAd();
                }
            }
        }
    }

    class ErrorCountDownRunnable implements Runnable {

        public ErrorCountDownRunnable() {
        }

        @Override
        public void run() {
            // A start timeout is reported as UNKNOWN, which parsePlayerError turns into "0".
            onError(PlayerConstants.PlayerError.UNKNOWN);
        }
    }

    /**
     * Loads the video once onReady's delay passes. It arms mIsInitialize so the coming PLAYING
     * state starts the ticker, and it starts the error timeout.
     */
    class DelayRunnable implements Runnable {

        public String mVideoId;

        public DelayRunnable(String videoId) {
            mVideoId = videoId;
        }

        @Override
        public void run() {
            showUiVideo();
            createErrorReportCountdown();
            mIsInitialize = true;
            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            float second = mCurrentSeconds;
            // Types containing "live" load from 0; others start at mCurrentSeconds, which reload
            // restores.
            if (mVideoType.contains("live")) {
                second = 0;
            }
            if (mIsVideoStart) {
                setInitialMute();
                mIsVideoStart = false;
            }
            youTubePlayerCallback.loadVideo(mVideoId, second);
            mDefaultInterval = mDelayInterval;
        }
    }

    /**
     * Starts the player for a response without video_html after the delay. It arms mIsInitialize
     * so that PLAYING starts the ticker.
     */
    class ViewDelayRunnable implements Runnable {

        public EmbedGigsResponse response;

        public ViewDelayRunnable(EmbedGigsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            showUiVideo();
            mIsInitialize = true;
            mPlayerView.initPlayer(response.video_info.url, response.video_html);
            mDefaultInterval = mDelayInterval;
        }
    }
}
