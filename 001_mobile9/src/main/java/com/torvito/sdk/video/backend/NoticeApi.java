package com.torvito.sdk.video.backend;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the SDK notice for the video part and caches the raw JSON in the "TORVITO" preferences,
 * where the players read the police flag, interval and coin from.
 */
public class NoticeApi {
    public static final String NOTICE_RESPONSE = "notice_response";
    public final String NOTICE_TAG = "notice_tag";
    /**
     * A plain field, unlike the other constants, so it can be reassigned on an instance.
     */
    public String baseUrl = "https://www.offers.example/sdk_notice/?";
    public Context mContext;

    public NoticeApi(Context context) {
        mContext = context;
    }

    /**
     * SharedPreferencesUtil.mSharedPreferences is a shared static. If app is null, an earlier
     * assignment must already exist, or the read fails.
     */
    public static NoticeResponse getNoticeResponse(Context app) {
        if (app != null) SharedPreferencesUtil.mSharedPreferences = app.getSharedPreferences(SharedPreferencesUtil.PREFS_NAME, Context.MODE_PRIVATE);
        String data = SharedPreferencesUtil.mSharedPreferences.getString(NOTICE_RESPONSE, null);
        NoticeResponse response = null;
        try {
            // A missing entry gives null data, so the result is null. Malformed JSON is ignored
            // and also yields null.
            response = App.gson().fromJson(data, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }
        return response;
    }

    private Map<String, String> getParams(String tag) {
        Map<String, String> params = new HashMap<>();
        // add debug parameter every time if the build is debug
        boolean isDebuggable =  mContext != null && (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable && !App.isDebug) { params.put("dbg", "1"); }
        switch (tag) {
            case NOTICE_TAG:
                params.put("view", "json");
                break;
        }
        return params;
    }

    public Result request(HashMap<String, String> param) {
        if (!Utils.isOnline(mContext)) {
            return new Result(com.torvito.sdk.core.Error.OFFLINE, null, null);
        }
        HashMap<String, String> params = new HashMap<>();
        // app_key is removed from the caller's map because it is passed to Http.request
        // separately. This modifies the caller's HashMap.
        String appKey = param.get("app_key");
        param.remove("app_key");
        params.putAll(getParams(NOTICE_TAG));
        // Caller values are added last, so they override view and dbg.
        params.putAll(param);
        // The app key travels with the Http request itself, not in the posted parameters.
        Result httpResult = Http.request(mContext, appKey)
                .url(baseUrl)
                .post(params)
                .tag(NOTICE_TAG)
                .send();
        if (!httpResult.isSuccess()) {
            return new Result(com.torvito.sdk.core.Error.NETWORK, null, null);
        }
        // A null body makes Gson return null, which is reported as DATA.
        String responseData = (String) httpResult.getResult();
        NoticeResponse objectOuput = null;
        try {
            objectOuput = App.gson().fromJson(responseData, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (objectOuput == null) {
            return new Result(com.torvito.sdk.core.Error.DATA, null, null);
        }
        // Only responses whose credential reports success are cached. Failed ones are still
        // returned to the caller.
        if (objectOuput.credential.success) {
            if (mContext != null) SharedPreferencesUtil.mSharedPreferences = mContext.getSharedPreferences(SharedPreferencesUtil.PREFS_NAME, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk later. A
            // getNoticeResponse that follows reads the new value.
            SharedPreferencesUtil.mSharedPreferences.edit().putString(NOTICE_RESPONSE, responseData).apply();
        }
        return new Result(null, objectOuput);
    }
}
