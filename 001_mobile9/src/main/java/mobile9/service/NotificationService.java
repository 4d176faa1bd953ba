/*
 * Turns OneSignal push payloads into the app's own notification. onNotificationProcessing checks
 * the payload's additional data for a non-empty title, hands it to NotifyTask on the thread pool
 * and returns true so OneSignal skips its default display; returning false leaves the push to
 * OneSignal. NotifyTask reads the optional keys and builds a MainActivity intent carrying a file
 * or collection id serialized with the shared Gson. It drops pushes whose channel is not a
 * subscribed topic, and posts a notification with an optional big picture fetched through Picasso.
 */
package mobile9.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile9.market.ggs.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.io.IOException;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.common.PushNotification;
import mobile9.common.ScreenSize;
import mobile9.core.App;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends NotificationExtenderService {

    /**
     * Does all of its work off the main thread, which the blocking Picasso get() in doInBackground
     * requires. Fields are set once in the constructor and only read by doInBackground.
     */
    private class NotifyTask extends AsyncTask<Void, Void, Void> {

        public Context context;
        /**
         * Extra intent whose extras are merged in last; onNotificationProcessing passes null, so
         * no merge happens on that path.
         */
        public Intent intent;
        public JSONObject data;
        /**
         * OneSignal notification id; it goes on the tap intent and is also used as the
         * notification channel id and the builder's channel id.
         */
        public String notificationId;

        public NotifyTask(Context context, Intent intent, JSONObject data, String notificationId) {
            this.context = context;
            this.intent = intent;
            this.data = data;
            this.notificationId = notificationId;
        }

        /**
         * Returns null when the key is absent or its value cannot be read as a string; org.json
         * coerces numbers, so {"file_id": 42} yields "42".
         */
        public final String getStringOrNull(JSONObject json, String key) {
            try {
                return json.getString(key);
            } catch (JSONException e) {

            }

            return null;
        }

        @Override
        public Void doInBackground(Void... params) {

            if (data != null) {
                String title = getStringOrNull(data, "title");
                String message = getStringOrNull(data, "message");
                String fileId = null;
                String imageUrl = null;
                String collectionId = null;
                String notificationChannel = null;
                String tab = null;

                // Each optional key stays null when absent, and the later checks treat null the
                // same as not set.
                if (data.has("file_id")) {
                    fileId = getStringOrNull(data, "file_id");
                }

                if (data.has("image")) {
                    imageUrl = getStringOrNull(data, "image");
                }

                if (data.has("collection_id")) {
                    collectionId = getStringOrNull(data, "collection_id");
                }

                if (data.has("channel")) {
                    notificationChannel = getStringOrNull(data, "channel");
                }

                if (data.has("tab")) {
                    tab = getStringOrNull(data, "tab");
                }

                // Tap target; every extra below is added to it before it is wrapped in the
                // PendingIntent.
                Intent mIntent = new Intent(context, MainActivity.class);

                // When both file_id and collection_id are present, file_id wins. A non-numeric id
                // is skipped and no file or collection extra is set.
                try {
                    if (fileId != null) {
                        File file = new File();
                        // Only the id is filled in: file_id "1234" gives a File with id 1234,
                        // serialized to JSON under file_info.
                        file.id = Integer.parseInt(fileId);
                        mIntent.putExtra("file_info", App.getGson().toJson(file, File.class));
                    } else if (collectionId != null) {
                        Collection col = new Collection();
                        col.id = Integer.parseInt(collectionId);
                        mIntent.putExtra("collection_info", App.getGson().toJson(col, Collection.class));
                    }
                } catch (NumberFormatException e) {
                    // not a numeric id
                }

                if (notificationId != null)
                    mIntent.putExtra("one_signal_notification_id", notificationId);

                // Set on every intent built here, whatever the payload held.
                mIntent.putExtra("from_push_notif", true);

                if (tab != null && !tab.isEmpty())
                    mIntent.putExtra("tab", tab);

                // A push tagged with a channel is shown only if that channel is in
                // PushNotification.topics; when the list is null or lacks it, the task ends here
                // and nothing is posted.
                if (notificationChannel != null && !notificationChannel.isEmpty()) {
                    mIntent.putExtra("notif_channel", notificationChannel);

                    List<String> topics = PushNotification.topics;
                    if (topics == null || !topics.contains(notificationChannel))
                        return null;
                }

                // Merged after the push extras, so a key in this intent overwrites the same key
                // set above.
                if (intent != null) {
                    mIntent.putExtras(intent.getExtras());
                }

                // Both title and message must be non-empty; otherwise the intent is built but
                // nothing is posted.
                if (title != null && !title.isEmpty() && message != null && !message.isEmpty()) {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence channelName = ScreenSize.getPackageName() + "_channel";
                        String channelDescription = ScreenSize.getPackageName() + "_syncing_channel";


                        // The channel id is the OneSignal notification id, so each push registers
                        // its own channel, all sharing one name and description derived from the
                        // package name.
                        NotificationChannel notificationChannel2 = new NotificationChannel(notificationId, channelName, importance);
                        notificationChannel2.setDescription(channelDescription);
                        notificationChannel2.enableVibration(true);
                        notificationChannel2.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        notificationManager.createNotificationChannel(notificationChannel2);
                    }

                    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent
                    // made here for MainActivity, so only the newest push carries live extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationId);
                    builder.setSmallIcon(R.mipmap.ic_notification)
                            .setTicker(title)
                            .setWhen(0)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                        try {
                            // Picasso's get() downloads synchronously, which is allowed because
                            // this runs on a worker thread. If loading fails or memory runs out,
                            // the style is still applied with title and summary but no bitmap.
                            bigPictureStyle.bigPicture(App.getPicasso().load(imageUrl).get());
                        } catch (IOException e) {
                            // no image
                        } catch (OutOfMemoryError err) {
                            System.gc();
                        }

                        bigPictureStyle.setBigContentTitle(title);
                        bigPictureStyle.setSummaryText(message);

                        builder.setStyle(bigPictureStyle);
                    }

                    // The fixed id 2 means each new push replaces the one currently shown instead
                    // of stacking.
                    notificationManager.notify(2, builder.build());
                }
            }

            return null;
        }
    }

    @Override
    public boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        // additionalData holds the custom key/value pairs sent with the push; without it this
        // method returns false and OneSignal handles the push itself.
        JSONObject data = notification.payload.additionalData;
        if (data != null) {
            try {
                // A missing title throws JSONException, which is logged, and OneSignal's default
                // handling goes ahead.
                if (data.getString("title") == null)
                    return false;

                // An empty title also returns false, leaving display to OneSignal.
                if (data.getString("title").isEmpty())
                    return false;
            } catch (JSONException exc) {
                exc.printStackTrace();
                return false;
            }

            // The null intent means only payload fields reach the tap intent. The task runs on
            // THREAD_POOL_EXECUTOR, so several pushes can be built at once, and true is returned
            // before the notification is posted.
            NotifyTask notifyTask = new NotifyTask(getApplicationContext(), null,
                    data, notification.payload.notificationID);
            notifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        return false;
    }
}
