package com.torvito.sdk.video;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two players, one above the other, each an EmbedVideoFragment. As in EmbedVideoActivity a notice
 * request gates the videos; then one video is fetched per player, each excluding the gids already
 * playing, and the player's fragment is added with it. Only one player has the sound at a time.
 */
public class EmbedDoubleVideoActivity extends AppCompatActivity implements BackgroundWorker.Callbacks,
        EmbedVideoFragment.EmbedVideoInterface {

    public static final String TASK_REQUEST_NOTICE = "task_request_notice";
    public static final String TASK_GET_VIDEO = "double_video_task_init";
    public static final String TASK_GET_POLICE = "double_video_task_get_police";
    public static final String OBJ_NOTICE_API = "obj_notice_api";
    public static final String OBJ_GIGS_BACKEND = "gigs_backend.video";
    public static final String QUERY_PARAMS = "query_params";
    /**
     * A player's page is its index here and in mFragments, so page 0 is the first container.
     */
    public static final int[] PLAYER_CONTAINERS = {R.id.first_player_container, R.id.second_player_container};

    public BackgroundWorker mWorker;
    public NoticeApi mNoticeApi;
    public GigsApi mGigsApi;
    public NoticeResponse mNoticeResponse;
    public String mQuery;
    public EmbedVideoFragment[] mFragments = new EmbedVideoFragment[PLAYER_CONTAINERS.length];
    // Gids of the videos the players hold, with repeats, so a gid leaves only with its last player.
    public ArrayList<String> mPlayingGid = new ArrayList<>();
    public boolean mIsSkipClicked;
    // Page of the player that has the sound, -1 for none.
    public int mUnmutePage = -1;
    public AlertDialog mNoVideoDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embed_double_video);
        mWorker = new BackgroundWorker(this);

        // The gigs backend is shared with the fragments, which look it up under the same key.
        mGigsApi = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
        // An object the worker already holds is reused rather than created again.
        if (mGigsApi == null) {
            mGigsApi = new GigsApi(this);
            mWorker.put(OBJ_GIGS_BACKEND, mGigsApi);
        }

        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getApplicationContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        mQuery = getIntent().getStringExtra(TorvitoVideo.PARAMS);

        // With no query, no notice request is made and no player is added.
        if (mQuery == null || mQuery.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(QUERY_PARAMS, mQuery);
        mWorker.executeTask(TASK_REQUEST_NOTICE, bundle, this);
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Every task carries the featured flag and category from the intent. GigsApi sends them as
        // ft and video_category.
        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));

        if (TASK_REQUEST_NOTICE.equals(taskName)) {
            HashMap<String, String> hashMap = Utils.queryToHashMap(bundle.getString(QUERY_PARAMS));
            // Both app_key and sub_pubid must be present and non-empty, as in EmbedVideoActivity.
            if (hashMap.containsKey("app_key") && !hashMap.get("app_key").isEmpty()
                    && hashMap.containsKey("sub_pubid") && !hashMap.get("sub_pubid").isEmpty()) {
                return mNoticeApi.request(hashMap);
            }
            // EMPTY is not a success, so the completion shows the no-video dialog.
            return new Result(com.torvito.sdk.core.Error.EMPTY, null, null);
        } else if (taskName.startsWith(TASK_GET_VIDEO)) {
            return mGigsApi.getYtVideo(bundle);
        } else if (TASK_GET_POLICE.equals(taskName)) {
            return mGigsApi.getPoliceVideo();
        }
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        if (TASK_REQUEST_NOTICE.equals(taskName)) {
            if (result != null && result.isSuccess()) {
                mNoticeResponse = (NoticeResponse) result.getResult();
                // As in EmbedVideoActivity, videos are fetched for non-police notices with a
                // successful credential, and a police notice fetches the police queue instead.
                if (mNoticeResponse != null && !mNoticeResponse.is_police && mNoticeResponse.credential.success) {
                    requestVideo(0);
                    return;
                }
                if (mNoticeResponse != null && mNoticeResponse.is_police) {
                    mWorker.executeTask(TASK_GET_POLICE, null, this);
                    return;
                }
            }
            // A failed request, a null notice, or a non-police notice without a successful
            // credential all end here.
            videoNotAvailable(0);
        } else if (taskName.startsWith(TASK_GET_VIDEO)) {
            // For example, "double_video_task_init1" gives page 1.
            int page = Integer.parseInt(taskName.substring(TASK_GET_VIDEO.length()));
            if (result != null && result.isSuccess()) {
                EmbedGigsResponse response = (EmbedGigsResponse) result.getResult();
                // The gid is recorded before the next request, so requestVideo(page + 1) excludes
                // it. The players are filled one after another.
                addPlayingGid(response.gid);
                addPlayer(page, response);
                if (page + 1 < mFragments.length) {
                    requestVideo(page + 1);
                }
            } else {
                // A failure for any page shows the dialog, even while an earlier player is already
                // playing.
                videoNotAvailable(page);
            }
        } else if (TASK_GET_POLICE.equals(taskName)) {
            if (result != null && result.isSuccess()) {
                // As in EmbedVideoActivity, the queue is played from its end: each player takes one.
                EmbedGigsResponse[] responses = (EmbedGigsResponse[]) result.getResult();
                // With fewer responses than players, the later containers stay empty. With 3
                // responses, page 0 takes responses[2] and page 1 takes responses[1].
                for (int page = 0; page < mFragments.length && page < responses.length; page++) {
                    EmbedGigsResponse response = responses[responses.length - 1 - page];
                    addPlayingGid(response.gid);
                    addPlayer(page, response);
                }
            } else {
                videoNotAvailable(0);
            }
        }
    }

    /**
     * Fetches the video of one player; the task name ends with its page.
     */
    private void requestVideo(int page) {
        Bundle bundle = new Bundle();
        // A copy is sent so that later changes to mPlayingGid do not alter the excluded list.
        bundle.putSerializable("exclude_gid", new ArrayList<>(mPlayingGid));
        mWorker.executeTask(TASK_GET_VIDEO + page, bundle, this);
    }

    private void addPlayer(int page, EmbedGigsResponse response) {
        Bundle args = new Bundle();
        // The fragment gets the response as JSON text in its arguments.
        args.putString("video_response", App.gson().toJson(response));
        args.putInt(EmbedVideoFragment.EMBED_PAGE, page);
        args.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        args.putInt("video_category", getIntent().getIntExtra("video_category", 0));
        EmbedVideoFragment fragment = EmbedVideoFragment.newInstance(args);
        fragment.setListener(this);
        // A later video for the same page replaces both the slot and the fragment in its
        // container.
        mFragments[page] = fragment;
        // The answer may come while the activity is stopped.
        getSupportFragmentManager().beginTransaction()
                .replace(PLAYER_CONTAINERS[page], fragment, EmbedVideoFragment.EMBED_PAGE + page)
                .commitAllowingStateLoss();
    }

    public void addLifecycleObserver(VideoPlayerView playerView) {
        getLifecycle().addObserver(playerView);
    }

    /**
     * The live list is returned, not a copy, so callers see later changes and can make them.
     */
    public List<String> getCurrentPlayingGid() {
        return mPlayingGid;
    }

    public boolean isVideoIdExist(String gid) {
        return mPlayingGid.contains(gid);
    }

    public void addPlayingGid(String gid) {
        mPlayingGid.add(gid);
    }

    /**
     * A player moves on from the video gid to its next one (whose gid was added when it arrived),
     * which also ends a skip in progress.
     */
    public void updateCurrentPlayingGid(String gid) {
        // remove(Object) drops one occurrence only, so a gid still held by the other player stays
        // listed.
        mPlayingGid.remove(gid);
        mIsSkipClicked = false;
    }

    public boolean isClickedSkipButton() {
        return mIsSkipClicked;
    }

    public void setIsSkipClicked() {
        mIsSkipClicked = true;
    }

    /**
     * Before the player of page starts a video of its own, the HTML players of the other pages are
     * muted; one that had the sound gives it up.
     */
    public void muteAllHtmlEmbedPlayer(int page) {
        // Only players showing HTML are muted. A player running its own video keeps its state.
        for (int i = 0; i < mFragments.length; i++) {
            if (i != page && mFragments[i] != null && mFragments[i].mCustomPlayerUIController != null
                    && mFragments[i].mCustomPlayerUIController.mIsVideoHtmlExist) {
                mFragments[i].setMute(true);
                if (mUnmutePage == i) {
                    mUnmutePage = -1;
                }
            }
        }
    }

    public boolean isUnmuteVideoExist() {
        return mUnmutePage != -1;
    }

    /**
     * Gives the sound to the player of page and mutes the others.
     */
    public void unmuteVideoPlayer(int page) {
        mUnmutePage = page;
        for (int i = 0; i < mFragments.length; i++) {
            if (mFragments[i] != null) {
                mFragments[i].setMute(i != page);
            }
        }
    }

    /**
     * The player of page leaves its video; if it had the sound, another player gets it.
     */
    public void unmuteSkipVideoPlayer(int page) {
        // Only the player holding the sound passes it on, to the first other player present.
        // unmuteVideoPlayer then records that player.
        if (mUnmutePage == page) {
            mUnmutePage = -1;
            for (int i = 0; i < mFragments.length; i++) {
                if (i != page && mFragments[i] != null) {
                    unmuteVideoPlayer(i);
                    break;
                }
            }
        }
    }

    /**
     * While a player plays a video of its own (not HTML), the volume controls are off; they come
     * back when it stops.
     */
    public void setViewPlaying(boolean isPlaying) {
        // Every present player is changed, including the one that reported playing.
        for (EmbedVideoFragment fragment : mFragments) {
            if (fragment != null) {
                fragment.setVolumeControl(!isPlaying);
            }
        }
    }

    @Override
    public void videoNotAvailable(int page) {
        if (!isFinishing()) {
            // As in EmbedVideoActivity: one no-video dialog at a time, and OK closes the screen.
            if (mNoVideoDialog == null || (!mNoVideoDialog.isShowing() && !isFinishing())) {
                // The dialog cannot be cancelled, so OK is the only way out and it closes the
                // screen.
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
}
