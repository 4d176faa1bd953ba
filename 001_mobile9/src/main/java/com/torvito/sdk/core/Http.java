package com.torvito.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torvito.sdk.common.SyncCookieHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HTTP client of the SDK. Its cookies live in the WebView cookie store (SyncCookieHandler), so
 * requests and offerwall pages share one session; a copy of each page's cookies is kept per host so
 * it can be put back into the WebView store before a page loads.
 */
public class Http {

    public static final String COOKIE_PREFS = "torvito_cookies";

    /**
     * Built once by init. Every Request shares this client and its cookie jar.
     */
    public static OkHttpClient client;

    /**
     * Synchronized, so concurrent first calls build only one client.
     */
    public static synchronized void init(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new SyncCookieHandler())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
    }

    public static Request request(Context context) {
        return request(context, null);
    }

    /**
     * The base URL of a server that stands in for every host the SDK names (system property
     * "custom.host", the setting the app's Config.getCustomHost() reads too); null when not set.
     */
    public static String getCustomHost() {
        return System.getProperty("custom.host");
    }

    /**
     * With a custom host set, scheme://host/path becomes <custom host>/host/path.
     */
    public static String getCustomUrl(String url) {
        String host = getCustomHost();
        // The URL is returned unchanged when no custom host is set, when it is null, when it is
        // already on the custom host, or when it is not http(s) (case-insensitive).
        if (host == null || url == null || url.startsWith(host) || !url.matches("(?i)https?://.*")) {
            return url;
        }
        return host + "/" + url.substring(url.indexOf("://") + 3);
    }

    public static Request request(Context context, String appKey) {
        init(context);
        return new Request(appKey);
    }

    /**
     * Keeps the cookie string a page ended with, for the host of its URL.
     */
    public static void updateWebViewCookies(Context context, String url, String cookie) {
        // Keyed by host only, so all pages of one host share one entry, and the latest call wins.
        String host = Uri.parse(url).getHost();
        if (host != null) {
            getCookiePrefs(context).edit().putString(host, cookie).apply();
        }
    }

    /**
     * Puts the cookies kept for the host of url back into the WebView cookie store.
     */
    public static void setupWebViewCookies(Context context, String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        String cookies = host != null ? getCookiePrefs(context).getString(host, null) : null;
        if (cookies == null)
            return;

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // setCookie takes one cookie at a time, so the kept string is split on ';'.
        for (String cookie : cookies.split(";")) {
            if (!cookie.trim().isEmpty())
                manager.setCookie(url, cookie.trim());
        }
        // flush persists the store from Lollipop on. Older versions sync through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    private static SharedPreferences getCookiePrefs(Context context) {
        return context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    }

    public static class Request {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        private String url;

        public Request(String appKey) {
            if (appKey != null)
                builder.header("App-Key", appKey);
        }

        public Request url(String url) {
            this.url = url;
            // The original url is kept for the log lines; the rewritten one is what is sent.
            builder.url(getCustomUrl(url));
            return this;
        }

        public Request post(Map<String, String> params) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value is sent as an empty value, so the key is still posted.
                body.add(param.getKey(), param.getValue() != null ? param.getValue() : "");
            }
            builder.post(body.build());
            return this;
        }

        public Request tag(String tag) {
            builder.tag(tag);
            return this;
        }

        /**
         * Runs the request on the calling thread. The body is the result; a failed call or a
         * non-2xx answer gives Error.NETWORK.
         */
        public Result send() {
            // Blocking call, so it must run off the main thread. try-with-resources closes the
            // response on every path.
            try (Response response = client.newCall(builder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // Reads the whole body into memory.
                    return new Result(null, response.body().string());
                }
                Logger.e("Http " + url + ": " + response.code());
            } catch (IOException e) {
                Logger.e("Http " + url + ": " + e.getMessage());
            }
            return new Result(Error.NETWORK, null);
        }
    }
}
