package com.torvito;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.torvito.tracking.AdTrackingCallback;
import com.torvito.tracking.DeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class TorvitoAdTrackingService$2 extends AsyncTask {

    final TorvitoAdTrackingService service;

    TorvitoAdTrackingService$2(TorvitoAdTrackingService appziloadtrackingservice) {
        super();
        service = appziloadtrackingservice;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return sendTrackingRequest();
    }

    private String sendTrackingRequest() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(TorvitoAdTrackingService.trackingUrl)).openConnection();
            if (Build.VERSION.SDK_INT >= 21)
                connection.setUseCaches(false);

            connection.setRequestProperty("Cookie", service.cookie);
            connection.setRequestProperty("App-Key", service.appKey);
            if (service.debug)
                Log.d("adtracker", (new StringBuilder("app-hash:")).append(service.appHash).toString());

            connection.setRequestProperty("App-Hash", service.appHash);
            connection.setConnectTimeout(10000); //milliseconds
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            OutputStream stream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            DeviceInfo deviceinfo = AdTrackingCallback.deviceInfo;
            StringBuilder stringbuilder = new StringBuilder();
            List paramList = new ArrayList();
            if ("track".equals("ad")) {
                paramList.add((new StringBuilder("udid=")).append(deviceinfo.udid).toString());
                paramList.add((new StringBuilder("aid=")).append(deviceinfo.advertisingId).toString());
                paramList.add((new StringBuilder("app=")).append(deviceinfo.appId).toString());
                paramList.add((new StringBuilder("imei=")).append(deviceinfo.imei).toString());
            } else
            if ("track".equals("track")) {
                paramList.add((new StringBuilder("udid=")).append(deviceinfo.udid).toString());
                paramList.add((new StringBuilder("aid=")).append(deviceinfo.advertisingId).toString());
                paramList.add((new StringBuilder("app=")).append(deviceinfo.appId).toString());
                paramList.add((new StringBuilder("imei=")).append(deviceinfo.imei).toString());
                paramList.add((new StringBuilder("apps=")).append(DeviceInfo.formatApps(deviceinfo.getApps())).toString());
                paramList.add((new StringBuilder("osv=")).append(deviceinfo.osVersion).toString());
                paramList.add((new StringBuilder("referrer=")).append(DeviceInfo.formatReferrer(deviceinfo.referrer)).toString());
            }
            String params1[] = (String[])paramList.toArray(new String[paramList.size()]);
            if(params1 != null){
                int i = 0;
                int j = params1.length;
                for(int k = 0; k < j; k++){
                    String param = params1[k];
                    int next = i + 1;
                    if(i > 0)
                        stringbuilder.append("&");
                    stringbuilder.append(param);
                    i = next;
                }
            }
            String postData = (new StringBuilder()).append(stringbuilder.toString()).append("&").append(service.data).toString();
            Log.d("AdTracker", (new StringBuilder("isDebug:")).append(service.debug).toString());
            if (service.debug) {
                Log.d("AdTracker", (new StringBuilder("url:")).append(TorvitoAdTrackingService.trackingUrl).toString());
                Log.d("AdTracker", stringbuilder.toString());
                TorvitoAdTrackingService.appendLog(postData);
            }
            writer.write(postData);
            writer.flush();
            writer.close();
            stream.close();
            connection.connect();
            Log.d("AdTracker", (new StringBuilder("response code:")).append(connection.getResponseCode()).toString());
            if (connection.getResponseCode() == 200) {
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringbuilder1 = new StringBuilder();
                String line;
                while ((line = bufferedreader.readLine()) != null) {
                    stringbuilder1.append(line);
                }
                Log.d("AdTracker", (new StringBuilder("result:\n")).append(stringbuilder1.toString()).toString());
                if (TorvitoAdTrackingService.listener != null) {
                    TorvitoAdTrackingService.listener.onTorvitoComplete((new StringBuilder("Referral success:")).append(stringbuilder1.toString()).toString());
                }
            } else if (TorvitoAdTrackingService.listener != null) {
                TorvitoAdTrackingService.listener.onTorvitoError((new StringBuilder("Connection problem:")).append(connection.getResponseCode()).toString());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (TorvitoAdTrackingService.listener != null) {
                TorvitoAdTrackingService.listener.onTorvitoError(exception.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        TorvitoAdTrackingService appzilotrackingservice = service;
        appzilotrackingservice.stopSelf(appzilotrackingservice.startId);
    }
}
