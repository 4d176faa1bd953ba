/*
 * Stand-in for the Facebook SDK's AppEventsLogger (analytics service, not rebuilt here): it counts the app's
 * activations instead of reporting them to Facebook. Only the members the app calls.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

public final class AppEventsLogger {
    private static int activeCount;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        activeCount++;
    }

    public static synchronized void deactivateApp(Context context) {
        if (activeCount > 0) {
            activeCount--;
        }
    }
}
