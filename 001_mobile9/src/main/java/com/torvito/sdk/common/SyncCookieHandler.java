/*
 * Lets OkHttp requests share cookies with WebView by using the WebView CookieManager as the cookie
 * store. Cookies from responses are written in their string form under the response URL. Before
 * each request, the stored cookie string for that URL is split and parsed back into OkHttp
 * cookies.
 */
package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {

    /**
     * The CookieManager singleton is shared with every WebView in the process.
     */
    public CookieManager webviewCookieManager = CookieManager.getInstance();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookiesString = null;
        try {
            cookiesString = webviewCookieManager.getCookie(urlString);
        } catch (IllegalStateException ignored) {
        }
        if (cookiesString != null && !cookiesString.isEmpty()) {
            //We can split on the ; char as the cookie manager only returns cookies
            //that match the url and haven't expired, so the cookie attributes aren't included
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                // Cookie.parse returns null for a piece it cannot parse, and that piece is then
                // dropped.
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null && cookie.value() != null && cookie.name() != null) {
                    cookies.add(cookie);
                }
            }

            return cookies;
        }
        // A null or empty cookie string gives an empty list.
        return Collections.emptyList();
    }
}
