package com.torvito.sdk.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;

import java.util.ArrayList;

/**
 * Hosts one video player page. Task names get the page number appended in onCreate, so two
 * instances in the same activity keep separate task names in the shared background worker.
 */
public class EmbedVideoFragment extends Fragment implements BackgroundWorker.Callbacks,
        VideoPlayerInitListener, CustomVideoUIController.Listener {

    public static final String EMBED_PAGE = "page";


    public String TASK_GET_VIDEO = "video_task_init";
    public String TASK_GET_SAME_VIDEO = "video_task_same_init";
    public String TASK_VERIFY_VIDEO = "video_task_verify";
    public String TASK_REPORT_VIDEO = "video_task_report";
    public String TASK_SKIP_VIDEO = "video_task_skip";
    public String OBJ_GIGS_BACKEND = "gigs_backend.video";

    public BackgroundWorker mWorker;
    public GigsApi mGigsBackend;
    public EmbedVideoInterface mListener;

    public VideoPlayerView mYouTubePlayerView;
    public CustomVideoUIController mCustomPlayerUIController;
    public EmbedGigsResponse mVideoGigsResponse;
    public NoticeResponse mNoticeResponse;
    public View mCustomPlayerUI;
    public int mPage;

    public interface EmbedVideoInterface {
        void videoNotAvailable(int page);
    }

    /**
     * A null bundle becomes an empty one, so getArguments() is non-null later and mPage defaults
     * to 0.
     */
    public static EmbedVideoFragment newInstance(Bundle voucherInfo) {
        if (voucherInfo == null){
            voucherInfo = new Bundle();
        }

        EmbedVideoFragment fragment = new EmbedVideoFragment();
        fragment.setArguments(voucherInfo);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mWorker = new BackgroundWorker(getActivity());

            // The gigs backend is cached in the worker under a fixed key and reused, so a new
            // GigsApi is built only when the key has no entry yet.
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);

            }
            mNoticeResponse = NoticeApi.getNoticeResponse(getContext());

            String videoResponse = null;
            if (getArguments() != null) {
                videoResponse = getArguments().getString("video_response", null);
                mPage = getArguments().getInt(EMBED_PAGE);

                // Appending the page makes, for example, "video_task_init" on page 1 become
                // "video_task_init1". Every later comparison in the task callbacks uses these
                // suffixed names.
                TASK_GET_VIDEO += mPage;
                TASK_VERIFY_VIDEO += mPage;
                TASK_REPORT_VIDEO += mPage;
                TASK_SKIP_VIDEO += mPage;
                TASK_GET_SAME_VIDEO += mPage;
            }

            // The JSON is read only when the "video_response" argument is present; otherwise
            // mVideoGigsResponse stays null until a fetch completes.
            if (videoResponse != null) {
                mVideoGigsResponse = App.gson().fromJson(getArguments().
                        getString("video_response"), EmbedGigsResponse.class);

            }
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_embed_video, container, false);
        mYouTubePlayerView = (VideoPlayerView) view.findViewById(R.id.player);
        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_video_ui);
        // Initializing the player leads to onInitSuccess, which needs mCustomPlayerUI, so the
        // custom UI is inflated first.
        mYouTubePlayerView.initialize(EmbedVideoFragment.this, true);
        if (getActivity() != null) {
            ((EmbedDoubleVideoActivity)getActivity()).addLifecycleObserver(mYouTubePlayerView);

        }
        return view;
    }

    /**
     * The controller is created once; a repeat init callback keeps the existing one. The notice
     * interval is in seconds and is passed in milliseconds, so 30 becomes 30000. With no notice
     * response, the interval is 0 and the police flag is false.
     */
    @Override
    public void onInitSuccess(VideoPlayer player) {
        if (mCustomPlayerUIController == null) {
            mCustomPlayerUIController = new CustomVideoUIController(getActivity(), EmbedVideoFragment.this,
                    mPage, mCustomPlayerUI, player, mYouTubePlayerView,
                    mNoticeResponse != null ? mNoticeResponse.passive_video_interval * 1000 : 0,
                    mNoticeResponse != null && mNoticeResponse.is_police);
            player.addListener(mCustomPlayerUIController);
            mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);

        }
    }

    /**
     * The listener is told only while the activity is alive and not finishing.
     */
    @Override
    public void videoNotAvailable() {
        if (getActivity() != null && !getActivity().isFinishing()){
            if (mListener != null){
                mListener.videoNotAvailable(mPage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().clearFocus();
        }
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onResume();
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
    public void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
        }
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle params) {
        if (params == null){
            params = new Bundle();
        }
        // Gids already playing in other pages are sent as "exclude_gid", minus this page's own
        // gid, so the server does not return a duplicate. This dereferences mVideoGigsResponse
        // whenever the list is non-empty.
        ArrayList<String> currentPlayingVideoId = null;
        if (getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity){
            currentPlayingVideoId = new ArrayList<> (((EmbedDoubleVideoActivity)getActivity()).getCurrentPlayingGid());
            if (currentPlayingVideoId.size() > 0){
                currentPlayingVideoId.remove(mVideoGigsResponse.gid);
                params.putSerializable("exclude_gid", currentPlayingVideoId);
            }
        }

        if (getArguments() != null){
            params.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
            params.putInt("video_category", getArguments().getInt("video_category", 0));
        }
        // The plain fetch and the same-video fetch call the same endpoint. Their results are
        // handled differently in onBackgroundTaskCompleted.
        if (taskName.equals(TASK_GET_VIDEO) || taskName.equals(TASK_GET_SAME_VIDEO)) {
            return mGigsBackend.getYtVideo(params);
        } else if (taskName.equals(TASK_VERIFY_VIDEO)) {
            return mGigsBackend.verifyWatchedYtVideo(params);
        } else if (taskName.equals(TASK_REPORT_VIDEO)){
            return mGigsBackend.reportYoutube(params);
        } else if (taskName.equals(TASK_SKIP_VIDEO)){
            return mGigsBackend.skipVideo(params);
        }
        return null;
    }

    /**
     * A plain fetch loads its result directly. Verify, report, skip and same-video fetches all
     * yield a next video, which is checked for duplicates across pages first. Any failure or
     * unknown task name reports the video as unavailable.
     */
    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        if (taskName.equals(TASK_GET_VIDEO)) {
            mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
            mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);

        } else if (taskName.equals(TASK_VERIFY_VIDEO) || taskName.equals(TASK_REPORT_VIDEO)
                || taskName.equals(TASK_SKIP_VIDEO) || taskName.equals(TASK_GET_SAME_VIDEO)){
            if (result.isSuccess()){
                EmbedGigsResponse response = (EmbedGigsResponse) result.getResult();
                if (response != null && response.gid != null && getActivity() != null){
                    // the returned video is already playing in another page, so request another one
                    if (getActivity() != null && ((EmbedDoubleVideoActivity)getActivity()).isVideoIdExist(response.gid) &&
                            !response.gid.equals(mCustomPlayerUIController.getPlayingVideoId())){
                        // The same-video task takes the same branch here, so it repeats until the
                        // server returns a gid no other page plays.
                        mWorker.executeTask(TASK_GET_SAME_VIDEO, null, EmbedVideoFragment.this);
                        return ;
                    } else {
                        mVideoGigsResponse = response;
                        ((EmbedDoubleVideoActivity)getActivity()).addPlayingGid(response.gid);
                    }
                }
                // This runs even when the response or its gid is null, so the controller must
                // handle null.
                mCustomPlayerUIController.verifiedYtVideo(response);
                // Other listeners are told to refresh gig data after each accepted result.
                Intent refresh = new Intent("gigs_force_refresh_receiver");
                if (getContext() != null){
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refresh);
                }

            } else {
                videoNotAvailable();
            }
        } else {
            videoNotAvailable();
        }
    }

    public void reload(){
        if (mCustomPlayerUIController != null){
            mCustomPlayerUIController.reload();
        }
    }

    public String getCurrentPlayingVideoId(){
        return mCustomPlayerUIController.getPlayingVideoId();
    }


    /**
     * Forcing a stop finishes the whole host activity, not only this page.
     */
    @Override
    public void forceStopVideo(){
        if (getActivity() != null && !getActivity().isFinishing()){
            getActivity().finish();
        }
    }

    public void setListener(EmbedVideoInterface listener) {
        this.mListener = listener;
    }

    @Override
    public void enablePictureInPicture() {
    }

    public void setMute(boolean isMute) {
        if (mCustomPlayerUIController != null){
            mCustomPlayerUIController.setMute(isMute);
        }
    }

    public void setVolumeControl(boolean isActive) {
        if (mCustomPlayerUIController != null){
            mCustomPlayerUIController.setVolumeControl(isActive);
        }
    }

    /**
     * When is_police is set, or no notice response exists, skipping and verifying are not sent to
     * the server; the video is reported unavailable instead.
     */
    @Override
    public void skipVideo(String tid) {
        if (mNoticeResponse != null && !mNoticeResponse.is_police) {
            Bundle params = new Bundle();
            params.putString("tid", tid);
            mWorker.executeTask(TASK_SKIP_VIDEO, params, EmbedVideoFragment.this);
        } else {
            videoNotAvailable();
        }
    }

    @Override
    public void videoReachEndpoint(String tid, int duration) {
        if (mNoticeResponse != null && !mNoticeResponse.is_police) {
            Bundle params = new Bundle();
            params.putString("tid", tid);
            params.putInt("ts", duration);
            mWorker.executeTask(TASK_VERIFY_VIDEO, params, EmbedVideoFragment.this);
        } else {
            videoNotAvailable();
        }
    }

    @Override
    public void youtubePlayableError(String tid, String sid) {
        Bundle params = new Bundle();
        params.putString("tid", tid);
        params.putString("sid", sid);
        mWorker.executeTask(TASK_REPORT_VIDEO, params, EmbedVideoFragment.this);
    }
}
