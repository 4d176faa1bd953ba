package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The offerwall's preferences, in the "torvito_offer_wall" file.
 */
public class PreferenceHelper {

    public static final String PREFS_NAME = "torvito_offer_wall";

    public static SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        // The handle is static, so every helper instance shares it and each construction resets
        // it. The file name differs from SharedPreferencesUtil's, so the two never share keys.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        // Removing a key that isn't present changes nothing.
        prefs.edit().remove(key).apply();
    }
}
