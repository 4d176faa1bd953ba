package mobile9.common;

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
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobile9.backend.OneSignalBackend;
import mobile9.core.App;

/**
 * OneSignal push state: the subscription switch, the member's tags (a push whose channel is not
 * among them is dropped), tags sent before the state is known, and the notification of the older
 * Parse push.
 */
public class PushNotification {
    public static boolean initialized;
    public static boolean initDone;
    public static boolean enabled;
    /**
     * Tags sent before the subscribed tags are known; they go out once they are.
     */
    public static List<String> items = new ArrayList<>();
    public static Collection<String> subscribedTags;
    public static List<String> topics;
    public static String pendingNotificationId;
    public static Listener listener;

    public interface Listener {
        void onEnabledChanged(boolean enabled);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void sendTag(String tag) {
        // subscribedTags stays null until onTags first runs; tags sent before that are queued in
        // items.
        if (subscribedTags == null) {
            if (items != null) {
                items.add(tag);
            }
            return;
        }
        // Every tag goes out with the value "1". A tag already held is sent again but not added
        // twice.
        OneSignal.sendTag(tag, "1");
        if (!subscribedTags.contains(tag)) {
            // Copied and replaced rather than changed in place, so subscribedTags and topics
            // always point at the same new list.
            List<String> tags = new ArrayList<>(subscribedTags);
            tags.add(tag);
            subscribedTags = tags;
            topics = tags;
        }
    }

    public static void refreshTags() {
        OneSignal.getTags(new PushNotification$1());
    }

    /**
     * Called by PushNotification$1 with the tags OneSignal holds for this device.
     */
    static void onTags(List<String> tags) {
        // Set before the flush; otherwise each sendTag below would queue its tag again instead of
        // sending it.
        subscribedTags = tags;
        topics = tags;
        if (items != null) {
            // Copied and cleared first, so the loop does not iterate the list it empties.
            List<String> pending = new ArrayList<>(items);
            items.clear();
            for (String tag : pending) {
                sendTag(tag);
            }
        }
    }

    /**
     * Shows a push as notification id 2 (replacing the one before), with a big picture when imageUrl
     * loads. Runs off the main thread.
     */
    public static void show(Context context, String title, String message, String imageUrl, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = ScreenSize.getPackageName() + "_channel";
        // Channels exist only from API 26. Creating an existing channel again does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(ScreenSize.getPackageName() + "_syncing_channel");
            notificationManager.createNotificationChannel(channel);
        }

        // FLAG_CANCEL_CURRENT replaces the pending intent from the last show, which fits the
        // single notification id below.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_notification)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (imageUrl != null && !imageUrl.isEmpty()) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            try {
                // Picasso's get() blocks and may not run on the main thread, which is why show
                // must run off it.
                style.bigPicture(App.getPicasso().load(imageUrl).get());
            } catch (IOException e) {
                // no image
            }
            // The big-picture style is set even when the image fails to load, leaving it with no
            // picture.
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            builder.setStyle(style);
        }

        // The fixed id 2 means each push replaces the one before.
        notificationManager.notify(2, builder.build());
    }

    /**
     * Reads the subscription switch (the tags come through PushNotification$1).
     */
    public static class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // When state is null, enabled keeps its previous value.
            OSPermissionSubscriptionState state = OneSignal.getPermissionSubscriptionState();
            if (state != null) {
                enabled = state.getSubscriptionStatus().getUserSubscriptionSetting();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // initDone is set on the main thread before the listener hears the current switch.
            initDone = true;
            if (listener != null) {
                listener.onEnabledChanged(enabled);
            }
        }
    }

    /**
     * Marks the notification in pendingNotificationId as opened.
     */
    public static class ClickTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Read and cleared before the network call, so a later ClickTask finds nothing unless
            // a new id has been set.
            String notificationId = pendingNotificationId;
            pendingNotificationId = null;
            if (notificationId != null) {
                new OneSignalBackend().markNotificationOpened(notificationId);
            }
            return null;
        }
    }

    public static class EnableTask extends AsyncTask<Void, Void, Void> {
        public final boolean enable;

        public EnableTask(boolean enable) {
            this.enable = enable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // enabled is written on the worker thread; the listener hears it on the main thread in
            // onPostExecute.
            OneSignal.setSubscription(enable);
            enabled = enable;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onEnabledChanged(enabled);
            }
        }
    }
}
