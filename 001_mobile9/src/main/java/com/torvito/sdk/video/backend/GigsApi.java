package com.torvito.sdk.video.backend;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.MCrypt;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Backend calls of the rewarded video: tagged requests posted to the task endpoint, answered with
 * an EmbedGigsResponse (an array of them for the police videos).
 */
public class GigsApi {

    /**
     * Every task posts to this one endpoint; the op parameter tells them apart.
     */
    public static final String GIGS_TASK_URL = "https://portal.example/task/?";
    public static final String YOUTUBE_GIGS_ID = "tid";
    public static final String YOUTUBE_TIMSTAMP = "ts";
    public static final String YOUTUBE_ERROR = "sid";
    public static final String IS_FEATURED = "is_featured";
    public static final String VIDEO_CATEGORY = "video_category";
    public static final String EXCLUDE_GID = "exclude_gid";
    public static final String CHECK = "check";
    /**
     * These are compile-time constants, which lets getParams use them as case labels. Each is also
     * the request's Http tag.
     */
    public final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    public final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    public final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";
    public final String TASK_SKIP_VIDEO = "GigsBackend.skipVideo";
    public final String TASK_GET_POLICE_VIDEO = "GigsBackend.getPoliceVideo";
    public final String TASK_LOAD_URL = "GigsBackend.loadUrl";
    public Context mContext;

    public GigsApi(Context context) {
        mContext = context;
    }

    /**
     * Builds the POST body for one request tag. The bundle must not be null, because it is read
     * before the switch.
     */
    private Map<String, String> getParams(String tag, Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        // The featured flag is sent as ft=1 only when it is present and true, the category only
        // when one is set, for every tag.
        if (bundle.containsKey(IS_FEATURED) && bundle.getBoolean(IS_FEATURED, false)) { params.put("ft", "1"); }
        // A category of 0 or below is not sent.
        if (bundle.getInt(VIDEO_CATEGORY, 0) > 0) { params.put(VIDEO_CATEGORY, String.valueOf(bundle.getInt(VIDEO_CATEGORY))); }
        // Gids playing in the other players, so the server sends another video.
        ArrayList<String> excludeGid = (ArrayList<String>) bundle.getSerializable(EXCLUDE_GID);
        // The gids are joined with commas, e.g. ["a1", "b2"] is sent as "a1,b2".
        if (excludeGid != null && !excludeGid.isEmpty()) { params.put(EXCLUDE_GID, TextUtils.join(",", excludeGid)); }
        switch (tag) {
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                // Only asks whether a video is available.
                if (bundle.containsKey(CHECK)) params.put(CHECK, String.valueOf(bundle.getInt(CHECK)));
                break;
            case TASK_GET_POLICE_VIDEO:
                params.put("op", "get_police_video");
                break;
            case TASK_VERIFY_YOUTUBE:
                params.put("op", "watched");
                if (bundle.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put("tid", bundle.getString(YOUTUBE_GIGS_ID));
                    // The plain value is "<tid>,<ts>". ts defaults to 0 when the bundle has no int
                    // under "ts".
                    String hash = bundle.getString(YOUTUBE_GIGS_ID) + "," + bundle.getInt(YOUTUBE_TIMSTAMP);
                    MCrypt mcrypt = new MCrypt();
                    try {
                        // For tid "abc" and ts 0, "abc,0" is encrypted and sent as hex.
                        byte[] bb = mcrypt.encrypt(hash);
                        hash = MCrypt.bytesToHex(bb);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If encryption fails, hsh is sent with a null value rather than being
                        // left out.
                        hash = null;
                    }
                    params.put("hsh", hash);
                }
                break;
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");
                if (bundle.containsKey(YOUTUBE_ERROR)) params.put("sid", bundle.getString(YOUTUBE_ERROR));
                // tid is put even when the bundle lacks it, in which case the value is null.
                params.put("tid", bundle.getString(YOUTUBE_GIGS_ID));
                break;
            case TASK_SKIP_VIDEO:
                params.put("op", "skip_video");
                // As in a report, the value is null when the bundle has no tid.
                params.put("tid", bundle.getString(YOUTUBE_GIGS_ID));
                break;
        }
        return params;
    }

    /**
     * Posts one tagged request and reads the answer as the given type. No request is made while
     * offline (OFFLINE); a failed call or a null body gives NETWORK, malformed JSON gives DATA.
     */
    private Result request(String tag, Bundle requestParams, Class<?> type) {
        if (!Utils.isOnline(mContext)) return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        Result httpResult = Http.request(mContext)
            .url(GIGS_TASK_URL)
            .post(getParams(tag, requestParams))
            .tag(tag)
            .send();
        if (httpResult.isSuccess()) {
            String responseData = (String) httpResult.getResult();
            if (responseData != null) {
                Object objectOutput = null;
                try {
                    // Gson returns null for an empty body, so an empty body counts as DATA just
                    // like malformed JSON.
                    objectOutput = App.gson().fromJson(responseData, type);
                } catch (JsonSyntaxException e) {
                }
                if (objectOutput != null) {
                    return new Result(null, objectOutput);
                } else {
                    return new Result(com.torvito.sdk.core.Error.DATA, null, null);
                }
            }
        }
        // Reached when the HTTP call failed or returned no body.
        return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
    }

    public Result getYtVideo(Bundle requestParams) {
        return request(TASK_GET_YOUTUBE, requestParams, EmbedGigsResponse.class);
    }

    /**
     * Posts the "watched" operation with tid and the encrypted hsh so the server can confirm the
     * video was watched; the answer carries the next video.
     */
    public Result verifyWatchedYtVideo(Bundle requestParams) {
        return request(TASK_VERIFY_YOUTUBE, requestParams, EmbedGigsResponse.class);
    }

    public Result reportYoutube(Bundle requestParams) {
        return request(TASK_REPORT_YOUTUBE, requestParams, EmbedGigsResponse.class);
    }

    public Result skipVideo(Bundle requestParams) {
        return request(TASK_SKIP_VIDEO, requestParams, EmbedGigsResponse.class);
    }

    public Result getPoliceVideo() {
        // An empty bundle sends only view and op: no ft, no category and no excluded gids.
        return request(TASK_GET_POLICE_VIDEO, new Bundle(), EmbedGigsResponse[].class);
    }

    /**
     * Gets the page at url; its body, a JSON EmbedGigsResponse, is the result as a String.
     */
    public Result loadUrl(String url) {
        // No body is posted. The raw page text is returned unparsed for the caller to read.
        if (!Utils.isOnline(mContext)) return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        Result httpResult = Http.request(mContext)
            .url(url)
            .tag(TASK_LOAD_URL)
            .send();
        if (httpResult.isSuccess() && httpResult.getResult() != null) {
            return new Result(null, httpResult.getResult());
        }
        return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
    }
}
