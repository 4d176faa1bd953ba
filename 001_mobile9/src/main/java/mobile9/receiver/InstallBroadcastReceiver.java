/*
 * Captures the install referrer string from the Play Store's INSTALL_REFERRER broadcast, decodes
 * it and saves it to shared preferences. getReferrerParams later reads that saved string once,
 * deleting it, and turns it into a File plus a download flag. The receiver must have run before
 * getReferrerParams can return anything.
 */
package mobile9.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.File;

public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String FIELD_ID = "fid";
    private static final String FIELD_ASF_ID = "asf";
    private static final String FIELD_OPERATION = "op";
    private static final String VALUE_DOWNLOAD = "dl";

    /**
     * Returns null when no referrer is stored or no pair names a file; otherwise a map of "f" to
     * the File and "download" to a Boolean. For example "fid=12&op=dl" gives a File with id 12 and
     * download true, while "asf=abc" gives a File with asf_id "abc", family "apps" and download
     * false.
     */
    public static Map<String, Object> getReferrerParams(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String referrer = prefs.getString("referrer", null);

        if (referrer != null) {
            // Removing it first makes the referrer one-shot: later calls return null even when
            // this parse finds no file.
            prefs.edit().remove("referrer").apply();

            String[] params = referrer.split("&");

            File file = null;

            boolean isDownload = false;

            for (String param : params) {
                String[] keyValue = param.split("=");

                // Pieces without exactly two parts are skipped, such as "op", "fid=" (split drops
                // the trailing empty value) or "a=b=c".
                if (keyValue.length != 2)
                    continue;

                // Only the first "fid" or "asf" pair builds the File; any later one is ignored.
                if (file == null) {
                    if (keyValue[0].equals(FIELD_ID)) {
                        file = new File();

                        try {
                            // A non-numeric id still leaves the File in place, with its default
                            // id.
                            file.id = Integer.parseInt(keyValue[1]);
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (keyValue[0].equals(FIELD_ASF_ID)) {
                        file = new File();
                        file.asf_id = keyValue[1];
                        file.family = "apps";
                    }
                }

                if (keyValue[0].equals(FIELD_OPERATION) && keyValue[1].equals(VALUE_DOWNLOAD)) {
                    isDownload = true;
                }
            }

            if (file != null) {
                Map<String, Object> params1 = new HashMap<>();
                params1.put("f", file);
                params1.put("download", isDownload);
                return params1;
            }
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if (referrer != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Uri uri = intent.getData();

            if (uri != null) {
                String path = uri.getPath();

                if (path != null) {
                    // The path of the intent's data URI, when there is one, takes precedence over
                    // the extra.
                    referrer = path;
                }
            }

            // Decode the referrer while keeping literal plus signs intact.
            try {
                referrer = URLDecoder.decode(referrer.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
            } catch (UnsupportedEncodingException ignored) {
            } catch (IllegalArgumentException ignored) {
            }

            // If decoding throws, the assignment never happens, so the raw undecoded value is what
            // gets written back and stored.
            intent.putExtra("referrer", referrer);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored under "referrer" so getReferrerParams can read it later, and in the SDK's
            // file for its install report.
            sharedPreferences.edit().putString("referrer", referrer).apply();
            context.getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
        }
    }
}
