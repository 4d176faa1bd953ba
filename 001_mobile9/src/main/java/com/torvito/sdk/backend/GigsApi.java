/*
 * Builds offer-wall web links and sends gig redirect-page requests. The static helpers join a base
 * URL and an optional query path with a suffix from setupUrl that reports whether usage-access and
 * screenshot permissions are granted, and setupCategoryUrl stores the finished link in preferences
 * under a key chosen by the link type. The instance methods post a form built by getParams to the
 * task endpoint and turn the outcome into a Result: OFFLINE before any request, DATA when the
 * reply cannot be parsed, and NETWORK for other failures. The constructor takes the app key from
 * the notice that NoticeApi caches.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.AppUsageStateManager;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.MCrypt;
import com.torvito.sdk.core.Result;
import com.torvito.util.PreferenceHelper;
import com.google.gson.JsonSyntaxException;
import com.torvito.sdk.video.utils.Utils;
import com.screenshot.ScreenshotHelper;

import java.util.HashMap;
import java.util.Map;

public class GigsApi {

    public static final String mBaseUrl = "https://www.offers.example/tasks/?";
    public static final String GIGS_TASK_URL = "https://portal.example/task/?";
    public static final String GIGS_PROFILE_URL = "https://portal.example/profile/?";
    public static final String YOUTUBE_GIGS_ID = "tid";
    public static final String YOUTUBE_TIMSTAMP = "ts";
    public static final String YOUTUBE_ERROR = "sid";
    public static final String IS_FEATURED = "is_featured";
    /**
     * Created on first use in setupCategoryUrl and then shared by every later call, whatever
     * context it was given.
     */
    public static PreferenceHelper mSharedPref;
    /**
     * These tags pick the op parameters in getParams and also label the HTTP request; because they
     * are compile-time constants they can serve as switch case labels.
     */
    public final String TASK_GET_TASKS = "GigsBackend.getTasks";
    public final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    public final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    public final String TASK_VERIFY_REDIRECT_PAGE = "GigsBackend.verifyRedirectPage";
    public final String TASK_GET_REDIRECT_PAGE = "GigsBackend.getRedirectPage";
    public final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";
    public Context mContext;
    public String mAppKey;

    public GigsApi(Context context) {
        mContext = context;
        // If no notice is cached, or the cached one fails to parse, mAppKey stays null.
        NoticeResponse response = NoticeApi.getNoticeResponse(mContext);
        if (response != null) {
            mAppKey = response.credential.app_key;
        }
    }

    public static String getFaqUrl() {
        return String.format("%s%s", GIGS_PROFILE_URL, "ty=faq");
    }

    public static String getCategoryUrl(Context context, HashMap<String, String> extraParams) {
        return setupUrl(context, mBaseUrl, extraParams);
    }




    /**
     * Reads a link of the form "type::id". For example "category::12" becomes mBaseUrl +
     * "op=category&cid=12&" and is stored under "gigs_filter_link", while "gig::55" becomes
     * GIGS_TASK_URL + "tid=55&" and is stored under "gigs_link".
     */
    public static void setupCategoryUrl(Context context, String url, HashMap<String, String> extraParams) {
        String parts[] = url.split("::");
        String key = null;
        if ( mSharedPref == null) { mSharedPref = new PreferenceHelper(context); }
        // The checks run in this order, so a link containing both "category" and "gig" is treated
        // as a category link.
        if (url.contains("category")) {
            if (parts.length == 2) { url = String.format("%s%s", mBaseUrl, "op=category&cid=" + parts[1] + "&"); key = "gigs_filter_link"; }
        } else if (url.contains("gig")) {
            if (parts.length == 2) { url = String.format("%s%s", GIGS_TASK_URL, YOUTUBE_GIGS_ID + "=" + parts[1] + "&"); key = "gigs_link"; }
        } else if (url.contains("history")) {
            url = GigsApi.getHistoryUrl();  key = "gigs_filter_link";
        } else if (url.contains("faq")) {
            url = GigsApi.getFaqUrl();  key = "gigs_filter_link";
        }
        // An unrecognised link, or a category or gig link without exactly one "::", leaves key
        // null, so nothing is written.
        if (key  != null) mSharedPref.putString2(key, setupUrl(context, url, extraParams));
    }

    public static String getHistoryUrl() {
        return String.format("%s%s", mBaseUrl, "ty=3");
    }

    /**
     * With both permissions granted and extraParams {"dbg": "1"}, the suffix is
     * "app_use=1&app_sc=1&dbg=1". Other extra entries are ignored, and a null map adds no dbg
     * part.
     */
    public static String setupUrl(Context context, String baseUrl, HashMap<String, String> extraParams) {
        String gigsUrl = baseUrl + String.format("app_use=%s", GigsApi.checkPermissionAdded(context))
            + String.format("&app_sc=%d", ScreenshotHelper.hasRequiredPermissions(context) ? 1 : 0)
            + (extraParams != null && extraParams.containsKey("dbg") ? "&dbg=" + extraParams.get("dbg") : "");
        return gigsUrl;
    }

    /**
     * Returns "1" only when usage access and the screenshot permissions are both present, so
     * app_use can be 0 while app_sc is 1.
     */
    public static String checkPermissionAdded(Context context) {
        boolean usageState = AppUsageStateManager.isUsagePermissionExist(context);
        if (usageState && ScreenshotHelper.hasRequiredPermissions(context)) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * bundle must not be null. The ft flag is sent only when IS_FEATURED is present and true.
     */
    private Map<String, String> getParams(String tag, Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        if (bundle.containsKey(IS_FEATURED) && bundle.getBoolean(IS_FEATURED, false)) {	params.put("ft", "1"); }
        switch (tag) {
            case TASK_GET_TASKS:
                break;
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                break;
            case TASK_GET_REDIRECT_PAGE:
               params.put("op", "get_page");
                break;
            case TASK_VERIFY_YOUTUBE:
            case TASK_VERIFY_REDIRECT_PAGE:
                params.put("op", "watched");
                if (bundle.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put("tid", bundle.getString(YOUTUBE_GIGS_ID));
                    // The plain text is the task id and the timestamp joined by a comma, for
                    // example "42,15". A missing timestamp reads as 0.
                    String hash = bundle.getString(YOUTUBE_GIGS_ID) + "," + bundle.getInt(YOUTUBE_TIMSTAMP);
                    MCrypt mcrypt = new MCrypt();
                    try {
                        byte[] bb = mcrypt.encrypt(hash);
                        hash = MCrypt.bytesToHex(bb);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If encryption fails, hsh is still put, with a null value.
                        hash = null;
                    }
                    params.put("hsh", hash);
                }
                if (tag.equals(TASK_VERIFY_YOUTUBE)) params.remove("dbg");
                break;
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");
                if (bundle.containsKey(YOUTUBE_ERROR)) params.put("sid", bundle.getString(YOUTUBE_ERROR));
                // tid is put even when the bundle lacks it, which gives a null value.
                params.put("tid", bundle.getString(YOUTUBE_GIGS_ID));
                break;
        }
        return params;
    }

    public Result getRedirectPage(Bundle requestParams) {
        // When Utils.isOnline returns false, no request is made and OFFLINE is returned.
        boolean isOffline = Utils.isOnline(mContext);
        if (!isOffline) return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        // Posts to the task endpoint. send() returns the Result that is examined below.
        Result httpResult = Http.request(mContext)
            .url(GIGS_TASK_URL)
            .post(getParams(TASK_GET_REDIRECT_PAGE, requestParams))
            .tag(TASK_GET_REDIRECT_PAGE)
            .send();
        AutoRedirectGigsResponse objectOutput = null;
            // A failed request, or a successful one with a null body, falls through to NETWORK. A
            // body that is not valid JSON, or that parses to null, gives DATA.
            if (httpResult.isSuccess()) {
                String responseData = (String) httpResult.getResult();
                if (responseData != null) {
                    try {
                        objectOutput = (AutoRedirectGigsResponse) App.gson()
                                .fromJson(responseData, AutoRedirectGigsResponse.class);
                    } catch (JsonSyntaxException e) {
                    }
                    if (objectOutput != null) {
                        return new Result(null, objectOutput);
                    } else {
                        return new Result(com.torvito.sdk.core.Error.DATA, null, null);
                    }
                }
            }

        return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
    }

    /**
     * Works like getRedirectPage, but the form carries the "watched" op with tid and the encrypted
     * hsh taken from requestParams.
     */
    public Result verifyRedirectPage(Bundle requestParams) {
        boolean isOffline = Utils.isOnline(mContext);
        if (!isOffline) return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        Result httpResult = Http.request(mContext)
            .url(GIGS_TASK_URL)
            .post(getParams(TASK_VERIFY_REDIRECT_PAGE, requestParams))
            .tag(TASK_VERIFY_REDIRECT_PAGE)
            .send();
        AutoRedirectGigsResponse objectOutput = null;
        if (httpResult.isSuccess()) {
            String responseData = (String) httpResult.getResult();
            if (responseData != null) {
                try {
                    objectOutput = (AutoRedirectGigsResponse) App.gson()
                            .fromJson(responseData, AutoRedirectGigsResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (objectOutput != null) {
                    return new Result(null, objectOutput);
                } else {
                    return new Result(com.torvito.sdk.core.Error.DATA, null, null);
                }
            }
        }
        return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
    }
}
