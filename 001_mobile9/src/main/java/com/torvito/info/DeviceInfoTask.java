package com.torvito.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs on a background thread because the advertising ID lookup blocks. Each field is filled
 * independently, so a failure leaves only that field null.
 */
public class DeviceInfoTask extends AsyncTask<Context, Void, DeviceInfo> {

    @Override
    public DeviceInfo doInBackground(Context... params) {
        // Expects the Context as the first argument. Calling execute() without one throws here.
        final Context appContext = params[0];
        DeviceInfo deviceInfo = new DeviceInfo();

        // Advertising ID
        String aid = null;
        try {
            // Checks that the Play Services class is present before calling it. A missing class or
            // a mismatched method lands in the catch and leaves aid null.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);

            aid = adInfo.getId();
        } catch (NoSuchMethodError | Exception ex) {}
        deviceInfo.aid = aid;

        // OS Version
        try {
            deviceInfo.osVersion = Build.VERSION.RELEASE;
        } catch (Exception ex) {
            deviceInfo.osVersion = null;
        }

        // Package Name
        try {
            deviceInfo.packageName = AdUtils.getPackageName2(appContext);
        } catch (Exception ex) {}

        // IMEI
        try {
            TelephonyManager tManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Throws without the phone-state permission. The catch turns that into a null IMEI.
            deviceInfo.imei = tManager.getDeviceId();
        } catch (Exception ex) {
            deviceInfo.imei = null;
        }

        // Installed Apps
        List<String> apps = new ArrayList<String>();
        try {
            List<ApplicationInfo> appList = appContext.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for(int i=0;i<appList.size();i++)
                apps.add(appList.get(i).packageName);
        } catch (Exception ex) {}
        String packageName = AdUtils.getPackageName2(appContext);
        // Adds the host app to the list if the package query failed or left it out, so the list
        // always holds it when its name is known.
        if (packageName!=null) {
            if(apps.indexOf(packageName)==-1)
                apps.add(packageName);
        }
        deviceInfo.installedApps = apps;

        // Referrer
        final SharedPreferences preferences = appContext.getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE);
        // Defaults to "", so the split below never sees null.
        String referrer = preferences.getString("referrer", "");
        Log.d("[TorviTo.info]" + AdUtils.class.getSimpleName(), "Referrer:"+referrer);
        deviceInfo.referrer = referrer;

        // UDID: taken from the referrer if present, else the Android ID
        {
            String udid = null;
            try {
                udid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
            // Parses "k=v&k=v". Pairs without a value are skipped, and any text after a second "="
            // is dropped. For a duplicated key, the last one wins.
            String[] status_arr = deviceInfo.referrer.split("&");
            Map<String, String> kvMap = new HashMap<String, String>();
            for (String stt : status_arr) {
                String[] kv = stt.split("=");
                if (kv.length > 1) {
                    kvMap.put(kv[0], kv[1]);
                }
            }
            Log.d("Referrer","referrer:udid:"+kvMap.containsKey("udid"));
            // A "udid" in the referrer overrides the Android ID. Otherwise the Android ID, or
            // null, is kept.
            udid = kvMap.containsKey("udid") ? kvMap.get("udid") : udid;
            deviceInfo.udid = udid;
        }

        return deviceInfo;
    }
}
