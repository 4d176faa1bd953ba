/*
 * Stand-in for the OneSignal push SDK's OSNotificationPayload (a push service, not rebuilt here): read from
 * the push as OneSignal delivers it ({"title", "alert", "custom": {"i": id, "a": additional data}}). Only
 * the fields the app and the stand-in use.
 */
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;

    public OSNotificationPayload() {
    }

    public OSNotificationPayload(JSONObject json) {
        title = json.optString("title", null);
        body = json.optString("alert", null);
        JSONObject custom;
        try {
            // FCM hands "custom" over as a string; a JSON object reads the same way.
            custom = new JSONObject(json.optString("custom", "{}"));
        } catch (JSONException e) {
            custom = new JSONObject();
        }
        notificationID = custom.optString("i", null);
        additionalData = custom.optJSONObject("a");
    }
}
