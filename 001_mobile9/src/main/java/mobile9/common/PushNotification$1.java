package mobile9.common;

import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the tags OneSignal holds for this device and passes their names to PushNotification.
 */
public class PushNotification$1 implements OneSignal.GetTagsHandler {

    @Override
    public void tagsAvailable(JSONObject tags) {
        List<String> names = new ArrayList<>();
        // Null tags count as none, so onTags still runs and the queued tags are sent.
        if (tags != null) {
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
        }
        PushNotification.onTags(names);
    }
}
