package com.torvito.sdk.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video part's preferences ("TORVITO"). The static instance is shared, so the last context
 * given decides which preferences are read.
 */
public class SharedPreferencesUtil {

    public static final String PREFS_NAME = "TORVITO";

    public static SharedPreferences mSharedPreferences;

    public SharedPreferencesUtil(Context context) {
        // Each construction replaces the static instance that every SharedPreferencesUtil reads.
        // Writes made with apply() are visible to reads at once but reach disk asynchronously.
        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public void putBooleanValue(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
