/*
 * Static entry point for a rewarded video feature, and initApp must run before the other calls.
 * initApp keeps a weak reference to the calling activity and builds a shared parameter map from
 * the optional tracking values plus key, user id, package name and versions. It also saves up to
 * three tracking values to private preferences. setVideoListener stores the listener and, when it
 * is non-null, starts a background RequestTask that queries a notice endpoint and then a video
 * endpoint, reporting availability through the listener. show launches EmbedDoubleVideoActivity
 * with two one-off values taken out of the map and the rest encoded as a query string.
 */
package com.torvito.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeCredential;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TorvitoVideo {

    public static final String USER_ID = "sub_pubid";
    public static final String APP_KEY = "app_key";
    public static final String MODULE_VERSION = "v";
    public static final String APP_ID = "app";
    public static final String APP_VERSION = "ver";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";
    public static final String PARAMS = "video_params";

    /**
     * Held weakly so the SDK does not keep a destroyed activity alive; get() then returns null.
     */
    public static WeakReference<Activity> mActivity;
    /**
     * Filled by initApp, copied by each RequestTask, and read by show, which removes
     * video_category and is_featured from it.
     */
    public static HashMap<String, String> mParams;
    public static AzRewardedVideoListener mListener;
    public static Class<? extends Activity> sChildClass;

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    /**
     * @param activity activity of caller
     * @param key      the app key
     * @param userId   the user's id
     */
    public static synchronized void initApp(Activity activity, String key, String userId) {
        initApp(activity, key, userId, null);
    }

    /**
     * @param activity  activity of caller
     * @param key       the app key
     * @param userId    the user's id
     * @param trackings extra tracking parameters, or null
     */
    public static synchronized void initApp(Activity activity, String key, String userId, HashMap<String, String> trackings) {

        Context context = activity.getApplicationContext();

        ResourcesUtil.init(context);
        Http.init(context);

        TorvitoVideo.mActivity = new WeakReference<>(activity);
        // Each call replaces the map, so entries from an earlier initApp, including one-off keys
        // not yet consumed by show, are dropped.
        TorvitoVideo.mParams = new HashMap<>();

        // Add Sub
        if (trackings != null) {
            // Trackings are copied before the fixed keys below, so a tracking entry with the same
            // name, such as "v", is overwritten.
            TorvitoVideo.mParams.putAll(trackings);
            // Preferences are opened only when trackings are given, and each of the three keys is
            // saved only if present; apply writes asynchronously.
            SharedPreferencesUtil.mSharedPreferences = activity.getSharedPreferences("TORVITO", Context.MODE_PRIVATE);
            if (trackings.containsKey("dbm")) {
                String value = trackings.get("dbm");
                SharedPreferencesUtil.mSharedPreferences.edit().putString("dbm", value).apply();
            }

            if (trackings.containsKey("az_dbm")) {
                String value = trackings.get("az_dbm");
                SharedPreferencesUtil.mSharedPreferences.edit().putString("az_dbm", value).apply();
            }

            if (trackings.containsKey("moo_dbm")) {
                String value = trackings.get("moo_dbm");
                SharedPreferencesUtil.mSharedPreferences.edit().putString("moo_dbm", value).apply();
            }
        }

        TorvitoVideo.mParams.put(APP_KEY, key);
        TorvitoVideo.mParams.put(USER_ID, userId);
        TorvitoVideo.mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
        TorvitoVideo.mParams.put(APP_VERSION, Utils.getAppVersion(activity));
        TorvitoVideo.mParams.put(MODULE_VERSION, "1.3.8");

        // Remembered so getChildClass can report the activity type that initialised the SDK.
        sChildClass = activity.getClass();
    }

    public static void setVideoListener(AzRewardedVideoListener listener) {
        Activity activity = mActivity.get();
        mListener = listener;
        if (mListener != null) {
            // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
            // it is not queued behind other tasks.
            new RequestTask(activity, mParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void show() {
        Activity activity = mActivity.get();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity.getApplicationContext(), EmbedDoubleVideoActivity.class);
            // Parsed as an integer with a default of 0, so the entry "3" sends 3 and no entry
            // sends 0.
            int video_category = mParams.containsKey("video_category") ? Integer.valueOf(mParams.get("video_category")) : 0;
            intent.putExtra("video_category", video_category);
            // Removed after reading so the value applies to this launch only and stays out of the
            // query string.
            if (mParams.containsKey("video_category"))
                mParams.remove("video_category");
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            boolean isFeatured = mParams.containsKey("is_featured") ? Boolean.valueOf(mParams.get("is_featured")) : false;
            intent.putExtra("is_featured", isFeatured);
            if (mParams.containsKey("is_featured"))
                mParams.remove("is_featured");
            Logger.e("Utils.hashMapToQuery(mParams):" + Utils.hashMapToQuery(mParams));
            // All remaining parameters travel as a single query string under the PARAMS extra.
            intent.putExtra(PARAMS, Utils.hashMapToQuery(mParams));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    private static class RequestTask extends AsyncTask<Void, Void, String> {

        public HashMap<String, String> mParams;
        public NoticeApi mNoticeApi;
        public GigsApi mGigsApi;

        public RequestTask(Activity activity, HashMap<String, String> params) {
            // Copies the shared map so later removals by show do not affect this request.
            this.mParams = new HashMap<>();
            if (mGigsApi == null) {
                mGigsApi = new GigsApi(activity);
            }
            if (mNoticeApi == null) {
                mNoticeApi = new NoticeApi(activity);
            }
            this.mParams.putAll(params);
        }

        @Override
        public String doInBackground(Void... params) {
            // Listener callbacks below run on the background thread, so UI work in them must be
            // moved to the main thread.
            Result result = mNoticeApi.request(mParams);
            if (result.isSuccess()) {
                NoticeResponse response = (NoticeResponse) result.getResult();
                NoticeCredential credential = response.credential;
                // If the notice request fails or its credential is missing or unsuccessful, the
                // listener gets no callback at all.
                if (credential != null && credential.success) {
                    Bundle params2api = new Bundle();
                    params2api.putInt("check", 1);
                    result = mGigsApi.getYtVideo(params2api);
                    if (result.isSuccess()) {
                        EmbedGigsResponse videoGigsResponse = (EmbedGigsResponse) result.getResult();
                        // mListener is read once so both branches use the same listener even if
                        // setVideoListener replaces it meanwhile.
                        AzRewardedVideoListener listener = mListener;
                        if (listener != null && videoGigsResponse.success) {
                            listener.onRewardedVideoAvailable();
                        } else if (listener != null) {
                            // A successful video response with success false reports "not
                            // available" with a localized retry message; a failed request reports
                            // nothing.
                            listener.onRewardedVideoNotAvailable(ResourcesUtil.getString(R.string.no_video_retry));
                        }
                    }
                }
            }
            // All results go through the listener, so the return value carries nothing and
            // onPostExecute only defers to the superclass.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Callbacks set through setVideoListener, invoked at most once per RequestTask.
     */
    public interface AzRewardedVideoListener {

        public void onRewardedVideoAvailable();

        public void onRewardedVideoNotAvailable(String message);
    }

}
