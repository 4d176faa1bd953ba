/*
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in and analytics service, not rebuilt here): the real
 * SDK needs an app id of the maker's and Facebook's servers. Only the member the app calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
