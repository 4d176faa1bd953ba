/*
 * Receives push broadcasts and ignores them when pushes are disabled or carry no "com.parse.Data"
 * extra. It parses that extra as JSON and passes it to a background task, which builds a
 * MainActivity intent from the payload and shows the notification. A JSONException at either stage
 * ends the work and no notification is shown. Taps on a push reach the base class only when the
 * tapped intent carries the same data extra.
 */
package mobile9.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.parse.ParsePushBroadcastReceiver;

import mobile9.activity.MainActivity;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.common.PushNotification;
import mobile9.core.App;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends ParsePushBroadcastReceiver {

	private static final int RICH_NOTIFICATION_VERSION = 10;

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		if (intent == null || !PushNotification.isEnabled()) {
			return;
		}
		
		String pushData = intent.getStringExtra("com.parse.Data");
		if (pushData == null) {
			return;
		}
		
		try {
			JSONObject json = new JSONObject(pushData);
			NotifyTask task = new NotifyTask(context, intent, json);
			// A value above 10 means API 11 or later, where executeOnExecutor exists and plain
			// execute() would queue the task behind other AsyncTasks.
			if (Build.VERSION.SDK_INT > RICH_NOTIFICATION_VERSION) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} catch (JSONException e) {
		}
	}

	// Builds the intent opened on tap from the push payload and shows the notification off the main thread.
	class NotifyTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private Intent intent;
		private JSONObject payload;

		public NotifyTask(Context context, Intent intent, JSONObject payload) {
			this.context = context;
			this.intent = intent;
			this.payload = payload;
		}

		@Override
		protected Void doInBackground(Void... params) {
			showNotification();
			return null;
		}

		private Void showNotification() {
			try {
				// "data", "title" and "message" are required, and a missing one throws and skips
				// the notification. The other keys are read only if present.
				JSONObject json = payload.getJSONObject("data");
				String title = json.getString("title");
				String alert = json.getString("message");
				String fileId = null, imageUrl = null, collectionId = null, channel = null;
				if (json.has("file_id")) {
					fileId = json.getString("file_id");
				}
				if (json.has("image")) {
					imageUrl = json.getString("image");
				}
				if (json.has("collection_id")) {
					collectionId = json.getString("collection_id");
				}
				if (json.has("channel")) {
					channel = json.getString("channel");
				}
				Intent resultIntent = new Intent(context, MainActivity.class);
				// When both ids are present, file_id wins. Only the id field is set before the
				// object is serialized to JSON with Gson.
				if (fileId != null) {
					File f = new File();
					f.id = Integer.parseInt(fileId);
					resultIntent.putExtra("file_info", App.getGson().toJson(f, File.class));
				} else if (collectionId != null) {
					Collection c = new Collection();
					c.id = Integer.parseInt(collectionId);
					resultIntent.putExtra("collection_info", App.getGson().toJson(c, Collection.class));
				}
				resultIntent.putExtra("from_push_notif", true);
				if (channel != null) {
					resultIntent.putExtra("notif_channel", channel);
				}
				// Added last, so any broadcast extra with the same key overwrites the values set
				// above.
				resultIntent.putExtras(intent.getExtras());
				PushNotification.show(context, title, alert, imageUrl, resultIntent);
			} catch (JSONException e) {
			}
			return null;
		}
	}

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		String pushData = intent.getStringExtra("com.parse.Data");
		// Without the data extra, the tap is ignored and nothing is opened.
		if (pushData != null) {
			super.onPushOpen(context, intent);
		}
	}
}
