package com.torvito.sdk.core;

import android.util.Log;

/**
 * Debug log of the SDK, under one tag.
 */
public class Logger {

    public static final String TAG = "Torvito";

    /**
     * Logs under TAG in every build; nothing here filters by build type.
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
