/*
 * Handles a tap on a OneSignal push notification by opening MainActivity in a fresh task, passing
 * along an optional "chn" string from the notification's additional data; nothing opens when the
 * payload or its data is missing.
 */
package mobile9.receiver;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import mobile9.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

    public final Context context;

    public NotificationOpenHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationPayload payload = result.notification.payload;
        if (payload != null) {
            JSONObject data = payload.additionalData;
            if (data != null) {
                Intent intent = new Intent(context, MainActivity.class);
                // If "chn" is absent or cannot be read as a string, the activity still starts,
                // just without that extra.
                if (data.has("chn")) {
                    try {
                        intent.putExtra("chn", data.getString("chn"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // NEW_TASK is required to start an activity from a non-activity context;
                // CLEAR_TASK drops any activities already in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }
}
