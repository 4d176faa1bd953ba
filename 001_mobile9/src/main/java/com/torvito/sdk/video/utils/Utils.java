package com.torvito.sdk.video.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the offerwall and the video parts of the SDK.
 */
public class Utils {

    /**
     * Builds "k1=v1&k2=v2" with URL-encoded keys and values.
     */
    public static String hashMapToQuery(HashMap<String, String> params) {
        // Pairs follow HashMap iteration order, so their order isn't fixed, and an empty map gives
        // "". A null key or value is encoded as empty, e.g. {a=null} gives "a=".
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0)
                query.append('&');
            query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return query.toString();
    }

    /**
     * Reads a query built by hashMapToQuery back into a map.
     */
    public static HashMap<String, String> queryToHashMap(String query) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (query == null)
            return params;

        // Empty pairs such as the one in "a=1&&b=2" are skipped, and a pair without "=" maps to
        // "". Only the first "=" separates key from value, so "k=a=b" gives k -> "a=b". A repeated
        // key keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int index = pair.indexOf('=');
            if (index < 0)
                params.put(decode(pair), "");
            else
                params.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
        }
        return params;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Returns "vpn" while a tunnel interface (tun, ppp, pptp) is up, else "none".
     */
    public static String getVpnStatus() {
        try {
            // Interfaces are matched by name substring, so e.g. "tun0" counts. A null enumeration
            // makes Collections.list throw the NullPointerException caught below, and any failure
            // reports "none".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && (name.contains("tun") || name.contains("ppp") || name.contains("pptp")))
                    return "vpn";
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return "none";
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.1";
        }
    }

    public static void openBrowser(Activity activity, String url) {
        // When no app can handle the URL, nothing opens and only the stack trace is printed.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display density. E.g. 10 dp at density 2.75 is 27.5, which rounds to 28
        // px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static String encode(String value) {
        try {
            // Spaces become "+" and a null value becomes "".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            // A malformed escape such as "%zz" throws IllegalArgumentException, and the raw text
            // is then kept.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
