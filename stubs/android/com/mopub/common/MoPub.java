/*
 * Stand-in for the MoPub ad SDK (an ad service, not rebuilt here): the real SDK fetches ads from MoPub's
 * servers. It only tracks the host activity's life cycle calls that the app makes.
 */
package com.mopub.common;

import android.app.Activity;

public final class MoPub {
    private static Activity resumed;

    private MoPub() {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
        resumed = activity;
    }

    public static void onPause(Activity activity) {
        if (resumed == activity) {
            resumed = null;
        }
    }
}
