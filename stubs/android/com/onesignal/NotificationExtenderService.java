/*
 * Stand-in for the OneSignal push SDK's NotificationExtenderService (a push service, not rebuilt here). The
 * real one is a JobIntentService that OneSignal starts for each push received from FCM; this one is a plain
 * service started with the push as OneSignal hands it on (extra "json_payload": {"title", "alert",
 * "custom": {"i": id, "a": additional data}}). It asks the app's onNotificationProcessing; when the app does
 * not display the push itself, it shows a plain notification whose tap comes back here (extra "opened")
 * and reaches OneSignal's opened handler.
 */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent != null ? intent.getStringExtra("json_payload") : null;
        if (json != null) {
            try {
                OSNotificationPayload payload = new OSNotificationPayload(new JSONObject(json));
                if (intent.getBooleanExtra("opened", false)) {
                    OneSignal.handleNotificationOpen(payload);
                } else {
                    OSNotificationReceivedResult result = new OSNotificationReceivedResult();
                    result.payload = payload;
                    if (!onNotificationProcessing(result)) {
                        display(payload, json, startId);
                    }
                }
            } catch (JSONException e) {
                OneSignal.log(OneSignal.LOG_LEVEL.ERROR, "json_payload is not JSON: " + e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void display(OSNotificationPayload payload, String json, int startId) {
        if (payload.body == null || payload.body.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "fcm_fallback_notification_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, getClass()).putExtra("json_payload", json).putExtra("opened", true);
        PendingIntent pendingIntent = PendingIntent.getService(this, startId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(startId, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
