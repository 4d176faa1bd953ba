package com.torvito.info;

import android.util.Log;

public class DeviceInfoCallbackTask extends DeviceInfoTask {

    public final AdUtils adUtils;

    public DeviceInfoCallbackTask(AdUtils adUtils) {
        this.adUtils = adUtils;
    }

    @Override
    public void onPostExecute(DeviceInfo deviceInfo) {
        Log.d("[TorviTo.info]" + AdUtils.class.getSimpleName(), "onPostExecute, deviceInfo");
        // The result is stored statically before refresh runs, so refresh and any later reader see
        // the new DeviceInfo.
        AdUtils.deviceInfo = deviceInfo;
        adUtils.refresh();
    }
}
