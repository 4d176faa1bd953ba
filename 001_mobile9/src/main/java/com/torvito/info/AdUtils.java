package com.torvito.info;

import android.content.Context;

public class AdUtils {

    /**
     * Only set by DeviceInfoCallbackTask.onPostExecute. It stays null until a DeviceInfoTask has
     * finished.
     */
    public static DeviceInfo deviceInfo;

    /**
     * Returns null instead of throwing if the application context or its package name cannot be
     * read.
     */
    public static String getPackageName2(Context context) {
        try {
            return context.getApplicationContext().getPackageName();
        } catch (Exception ex) {
            return null;
        }
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static boolean isDeviceInfoReady() {
        return deviceInfo != null;
    }

    /**
     * Collects the device info in the background; refresh runs once it is stored.
     */
    public void request(Context context) {
        new DeviceInfoCallbackTask(this).execute(context);
    }

    public void refresh() {
        throw null;
    }
}
