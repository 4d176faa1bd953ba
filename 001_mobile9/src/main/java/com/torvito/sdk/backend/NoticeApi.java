/*
 * Fetches the SDK notice over the network and gives it back as a NoticeResponse. request merges
 * the caller's parameters over the defaults and sends the app key separately from the form. Only
 * replies whose credential reports success are cached, and both fresh and cached notices pass
 * through processNotice. The static methods set the shared PreferenceHelper.prefs whenever they
 * are given a context, and otherwise rely on whatever an earlier call set.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.util.PreferenceHelper;
import com.google.gson.JsonSyntaxException;
import com.torvito.sdk.video.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the SDK notice and caches the raw JSON in the "torvito_offer_wall" preferences. GigsApi
 * reads its app key from that cache.
 */
public class NoticeApi {
    /**
     * Preference key holding the raw JSON text of the last successful notice.
     */
    public static final String NOTICE_RESPONSE = "notice_response";
    public final String NOTICE_TAG = "notice_tag";
    public String baseUrl = "https://www.offers.example/sdk_notice/?";
    public Context mContext;

    public NoticeApi(Context context) {
        mContext = context;
    }

    /**
     * With a null context this reads from the prefs set by an earlier call. It returns null when
     * nothing is cached or the cached text does not parse.
     */
    public static NoticeResponse getNoticeResponse(Context app) {
        NoticeResponse response;
        if (app != null) PreferenceHelper.prefs = app.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
        String data = PreferenceHelper.prefs.getString(NOTICE_RESPONSE, null);
        response = null;
        try {
            response = App.gson().fromJson(data, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
            processNotice(app, response);
            return response;
        }
        return null;
    }

    private Map<String, String> getParams(String tag) {
        Map<String, String> params = new HashMap<>();
        // add debug parameter every time if the build is debug
        boolean isDebuggable =  mContext != null && (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // This also requires App.isDebug to be false, so an SDK debug session sends no dbg.
        if (isDebuggable && !App.isDebug) { params.put("dbg", "1"); }
        switch (tag) {
            case NOTICE_TAG:
                params.put("view", "json");
                break;
        }
        return params;
    }

    /**
     * The "app_key" entry is removed from the caller's own map and sent separately to
     * Http.request, so param must be a mutable map.
     */
    public Result request(HashMap<String, String> param) {
        boolean isOffline = Utils.isOnline(mContext);
        if (!isOffline) {
            return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        } else {
            HashMap<String, String> params = new HashMap<>();
            String appKey = param.get("app_key");
            param.remove("app_key");
            params.putAll(getParams(NOTICE_TAG));
            // Added after the defaults, so a caller's value replaces "view" or "dbg" if it uses
            // the same key.
            params.putAll(param);
            Result httpResult = Http.request(mContext, appKey)
                    .url(baseUrl)
                    .post(params)
                    .tag(NOTICE_TAG)
                    .send();
            NoticeResponse objectOuput = null;
            if (httpResult.isSuccess()) {
                if (mContext != null) PreferenceHelper.prefs = mContext.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
                String responseData = (String) httpResult.getResult();
                try {
                    objectOuput = App.gson().fromJson(responseData, NoticeResponse.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (objectOuput != null) {
                    if (objectOuput.credential.success) {
                        // The raw text is stored rather than the processed object, so
                        // processNotice runs again on every cached read.
                        PreferenceHelper.prefs.edit().putString(NOTICE_RESPONSE, responseData).apply();
                    }
                    objectOuput = processNotice(mContext, objectOuput);
                    Result result = new Result(null, objectOuput);
                    return result;
                } else {
                    return new Result(com.torvito.sdk.core.Error.DATA, null, null);
                }
            } else {
                return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
            }
        }
    }

    /**
     * The notice is changed in place and the same object is returned. Nothing changes unless
     * App.isDebug is set and the "force_notification_manufacturer" preference is true.
     */
    public static NoticeResponse processNotice(Context context, NoticeResponse notice) {
        if (App.isDebug) {
            if (context != null) PreferenceHelper.prefs = context.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
            boolean isForce = PreferenceHelper.prefs.getBoolean("force_notification_manufacturer", false);
            if (isForce) {
                ArrayList<String> list = new ArrayList<>();
                list.add(Build.MANUFACTURER);
                if (notice.force_notification_screenshot != null && notice.force_notification_screenshot.length > 0) {
                    Collections.addAll(list, notice.force_notification_screenshot);
                }
                // For example, with existing entries ["a", "b"] the result is [Build.MANUFACTURER,
                // "a", "b"]. Calling this again on the same object prepends the manufacturer once
                // more.
                notice.force_notification_screenshot = list.toArray(new String[0]);
            }
        }
        return notice;
    }
}
