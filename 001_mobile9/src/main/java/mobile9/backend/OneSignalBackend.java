/*
 * Tells the OneSignal REST API that a notification was opened, by sending a PUT with a JSON body
 * that sets opened to true to the notifications endpoint for the given id. The raw response text
 * is stored in lastResult and then parsed into a OneSignalClick. The returned Result carries that
 * object only when its success flag is true. Otherwise it carries an OFFLINE, NETWORK or DATA
 * error.
 */
package mobile9.backend;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import mobile9.backend.model.OneSignalClick;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Error;
import mobile9.core.Result;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OneSignalBackend
 */
public class OneSignalBackend {

    /**
     * Raw outcome of the latest call: the unparsed response text, or a NETWORK error. Every call
     * that passes the connectivity check overwrites it.
     */
    public Result lastResult;

    public Result markNotificationOpened(String onesignaldid) {
        Result res = null;
        // Without a connection no request is made, and lastResult keeps its previous value.
        if(!ScreenSize.isNetworkConnected())
        {
            res = new Result(Error.OFFLINE, null, null);
            return res;
        }
        // A new client is built on every call, with connect and read timeouts of 120 seconds each.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(Config.getCustomUrl("https://onesignal.com/api/v1/notifications/" + onesignaldid));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, "{\"opened\":true, \"app_id\":\"YOUR_ONESIGNAL_APP_ID\"}");

        reqBuilder.addHeader("Content-Type", "application/json");
        reqBuilder.put(body);
        String json = null;
        BufferedInputStream in = null;
        try {
            Response response = client.newCall(reqBuilder.build()).execute();
            // A non-2xx status leaves json null, so it is reported the same way as an IOException:
            // as a NETWORK error.
            if (response.isSuccessful()) {
                in = new BufferedInputStream(response.body().byteStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder buffer = new StringBuilder();
                // readLine drops line breaks, so the whole body ends up on one line before
                // parsing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                json = buffer.toString();
            }
        } catch (IOException e) {
            json = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }


        if (json != null) {
            lastResult = new Result(null, json);
        } else {
            lastResult = new Result(Error.NETWORK, null, null);
        }

        if (lastResult.isSuccess())
        {
            String serial = (String)lastResult.data;
            OneSignalClick clicked = null;
            try
            {
                // Malformed JSON is swallowed and leaves clicked null, which leads to the DATA
                // error below.
                clicked = App.getGson().fromJson(serial, OneSignalClick.class);
            }catch(JsonSyntaxException ex){}

            if(clicked!=null && clicked.success)
            {
                res = new Result(null, clicked);
            }
            else
            {
                res = new Result(Error.DATA, null, null);
            }

        }
        else
        {
            res = new Result(Error.NETWORK, null, null);
        }
        return res;
    }
}
