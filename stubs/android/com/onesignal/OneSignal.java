/*
 * Stand-in for the OneSignal push SDK's OneSignal (a push service, not rebuilt here): the real SDK registers
 * the device with OneSignal's servers, which cannot be reached here. This one keeps the device's tags and
 * its subscription switch in the app's preferences, with no network, and hands a tapped notification that
 * it displayed to the opened handler. Only the members the app calls.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public enum LOG_LEVEL {
        NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
            notificationOpenedHandler = openedHandler;
            inFocusDisplayOption = displayOption;
        }
    }

    static Context appContext;
    static NotificationOpenedHandler notificationOpenedHandler;
    static OSInFocusDisplayOption inFocusDisplayOption;
    private static LOG_LEVEL logCatLevel = LOG_LEVEL.WARN;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * The visual level is ignored here; the real SDK shows messages at that level as on-screen
     * alert dialogs.
     */
    public static void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) {
        logCatLevel = logCat;
    }

    static void log(LOG_LEVEL level, String message) {
        if (level.compareTo(logCatLevel) <= 0) {
            Log.println(level == LOG_LEVEL.ERROR || level == LOG_LEVEL.FATAL ? Log.ERROR : Log.WARN, "OneSignal", message);
        }
    }

    private static SharedPreferences prefs(String method) {
        if (appContext == null) {
            log(LOG_LEVEL.ERROR, "OneSignal." + method + "() called before OneSignal init");
            return null;
        }
        return appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }

    private static JSONObject readTags(SharedPreferences prefs) {
        try {
            return new JSONObject(prefs.getString("tags", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void sendTag(String key, String value) {
        SharedPreferences prefs = prefs("sendTag");
        if (prefs != null) {
            JSONObject tags = readTags(prefs);
            try {
                tags.put(key, value);
            } catch (JSONException e) {
                log(LOG_LEVEL.ERROR, "sendTag: " + e);
            }
            prefs.edit().putString("tags", tags.toString()).apply();
        }
    }

    public static void deleteTag(String key) {
        SharedPreferences prefs = prefs("deleteTag");
        if (prefs != null) {
            JSONObject tags = readTags(prefs);
            tags.remove(key);
            prefs.edit().putString("tags", tags.toString()).apply();
        }
    }

    /** The tags arrive later, as from the server, on the main thread. */
    public static void getTags(final GetTagsHandler handler) {
        SharedPreferences prefs = prefs("getTags");
        if (prefs != null) {
            final JSONObject tags = readTags(prefs);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.tagsAvailable(tags);
                }
            });
        }
    }

    public static void setSubscription(boolean enable) {
        SharedPreferences prefs = prefs("setSubscription");
        if (prefs != null) {
            prefs.edit().putBoolean("subscription", enable).apply();
        }
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        SharedPreferences prefs = prefs("getPermissionSubscriptionState");
        if (prefs == null) {
            return null;
        }
        return new OSPermissionSubscriptionState(new OSSubscriptionState(prefs.getBoolean("subscription", true)));
    }

    /** A notification that this stand-in displayed was tapped. */
    static void handleNotificationOpen(OSNotificationPayload payload) {
        if (notificationOpenedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = new OSNotification();
            result.notification.payload = payload;
            notificationOpenedHandler.notificationOpened(result);
        }
    }
}
