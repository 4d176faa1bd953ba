/*
 * Background task that sends one POST request for a TrackInstallService. It sets Cookie, App-Key
 * and App-Hash headers from the service and writes device parameters joined with "&", followed by
 * the service's data. A 200 body is read only to log it. Errors are printed and swallowed, the
 * connection is disconnected in finally, and onPostExecute always stops the service.
 */
package com.torvito;

import com.torvito.sdk.core.Http;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import com.torvito.info.AdUtils;

public class TrackInstallTask extends AsyncTask<String, Void, String> {
    public final TrackInstallService service;

    public TrackInstallTask(final TrackInstallService service) {
        this.service = service;
    }

    @Override
    public String doInBackground(final String... array) {
        HttpURLConnection httpURLConnection = null;
        try {
            final HttpURLConnection httpURLConnection2 = (HttpURLConnection)new URL(Http.getCustomUrl(TrackInstallService.getTrackUrl())).openConnection();
            // Kept outside the try so finally can disconnect even if a later step throws; it stays
            // null if opening the connection fails.
            httpURLConnection = httpURLConnection2;
            // Caches are turned off only on API 21 and later.
            if (Build.VERSION.SDK_INT >= 21) {
                httpURLConnection2.setUseCaches(false);
            }
            httpURLConnection2.setRequestProperty("Cookie", TrackInstallService.getCookie(this.service));
            httpURLConnection2.setRequestProperty("App-Key", TrackInstallService.getAppKey(this.service));
            if (TrackInstallService.isDebug(this.service)) {
                Log.d("tracker", "app-hash:" + TrackInstallService.getAppHash(this.service));
            }
            httpURLConnection2.setRequestProperty("App-Hash", TrackInstallService.getAppHash(this.service));
            // Connect timeout of 10 seconds.
            httpURLConnection2.setConnectTimeout(10000);
            httpURLConnection2.setDoOutput(true);
            httpURLConnection2.setRequestMethod("POST");
            final OutputStream outputStream = httpURLConnection2.getOutputStream();
            final BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            final String[] params = AdUtils.deviceInfo.buildParams("track");
            final StringBuilder sb = new StringBuilder();
            // Joins params with "&", with no separator before the first; e.g. ["a=1","b=2"] plus
            // data "c=3" gives "a=1&b=2&c=3". If params is null the body starts with "&".
            if (params != null) {
                final String[] split = params;
                final int length = split.length;
                int n = 0;
                int n2 = 0;
                while (n < length) {
                    final String s = split[n];
                    if (n2 > 0) {
                        sb.append("&");
                    }
                    sb.append(s);
                    ++n;
                    ++n2;
                }
            }
            final String string = sb.toString() + "&" + TrackInstallService.getData(this.service);
            Log.d("Tracker", "isDebug:" + TrackInstallService.isDebug(this.service));
            // In debug mode the URL and parameter string are logged and the full body goes to the
            // service's log.
            if (TrackInstallService.isDebug(this.service)) {
                Log.d("Tracker", "url:" + TrackInstallService.getTrackUrl());
                Log.d("Tracker", sb.toString());
                this.service.writeLog(string);
            }
            bufferedWriter.write(string);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpURLConnection2.connect();
            Log.d("Tracker", "response code:" + httpURLConnection2.getResponseCode());
            // Only a 200 response has its body read; both branches end in doNothing, so the result
            // is only logged.
            if (httpURLConnection2.getResponseCode() == 200) {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection2.getInputStream()));
                final StringBuilder sb2 = new StringBuilder();
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb2.append(line);
                }
                final String result = sb2.toString();
                Log.d("Tracker", "result:\n" + result);
                TrackInstallService.doNothing();
            }
            else {
                TrackInstallService.doNothing();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            TrackInstallService.doNothing();
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(final String s) {
        // stopSelf(startId) stops the service only if startId is the most recent start, so a newer
        // start keeps it running.
        this.service.stopSelf(this.service.startId);
    }
}
