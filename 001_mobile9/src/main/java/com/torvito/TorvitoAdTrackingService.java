package com.torvito;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torvito.tracking.AdTrackingCallback;
import com.torvito.tracking.AdTrackingCallback$1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TorvitoAdTrackingService extends Service {

    boolean debug;
    String data;
    String cookie;
    String appKey;
    String appHash;
    int startId;
    static TrackingListener listener;
    static String trackingUrl = "https://www.tracking-host.example/track_install/?os=android";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void appendLog(String text) {
        File logFile = new File("sdcard/log.file");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // true opens the file in append mode
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface TrackingListener {
        void onTorvitoComplete(String message);

        void onTorvitoError(String error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        data = intent.getStringExtra("moolocker_data");
        cookie = intent.getStringExtra("moolocker_cookie");
        appHash = intent.getStringExtra("moolocker_app_hash");
        appKey = intent.getStringExtra("moolocker_app_key");
        debug = intent.getBooleanExtra("moolocker_debug", false);
        if (debug) {
            trackingUrl = "https://www.staging-host.example/tracker/?act=track_install&os=android";
        }
        AdTrackingCallback adTrackingCallback = new AdTrackingCallback() {
            @Override
            public final void onReady() {
                new TorvitoAdTrackingService$2(TorvitoAdTrackingService.this).execute(new String[0]);
            }
        };

        new AdTrackingCallback$1(adTrackingCallback).execute(new Context[]{this});
        return Service.START_REDELIVER_INTENT;
    }
}
