/*
 * Runs an Android background service that reads tracking parameters from the Intent that starts it
 * and picks an endpoint URL. It then gathers device information on a background task.
 * onStartCommand stores the Intent extras in instance fields and hands the service to a
 * TrackInstallCallback, so later steps read them through the static accessors. runTrackTask and
 * startTrackTask launch TrackInstallTask for this service.
 */
package com.torvito;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import com.torvito.info.DeviceInfoCallbackTask;

public class TrackInstallService extends Service
{
    /**
     * Static, so it is shared across every start in the process: after one debug start selects the
     * staging URL, later non-debug starts keep it, because nothing restores the default.
     */
    public static String trackUrl;
    public String appHash;
    public String appKey;
    public boolean debugMode;
    public String cookie;
    public String data;
    public int startId;
    
    static {
        TrackInstallService.trackUrl = "https://www.tracking.example/track_install/?os=android";
    }
    
    public static void runTrackTask(final TrackInstallService trackInstallService) {
        trackInstallService.startTrackTask();
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int startId) {
        this.startId = startId;
        // Missing extras leave these fields null, and a missing debug flag reads as false.
        this.data = intent.getStringExtra("moolocker_data");
        this.cookie = intent.getStringExtra("moolocker_cookie");
        this.appHash = intent.getStringExtra("moolocker_app_hash");
        this.appKey = intent.getStringExtra("moolocker_app_key");
        this.debugMode = intent.getBooleanExtra("moolocker_debug", false);
        if (this.debugMode) {
            TrackInstallService.trackUrl = "https://www.staging.example/tracker/?act=track_install&os=android";
        }
        // The device info is collected asynchronously, and the callback keeps a reference to this
        // service for the next step.
        new DeviceInfoCallbackTask(new TrackInstallCallback(this)).execute(new Context[] { this });
        // If the process is killed, the system restarts the service and delivers this same Intent
        // again, so the extras are read anew.
        return Service.START_REDELIVER_INTENT;
    }
    
    public final void startTrackTask() {
        new TrackInstallTask(this).execute(new String[0]);
    }
    
    /**
     * Appends each message as its own line, creating the file first if needed; I/O failures are
     * only printed, never rethrown.
     */
    public void writeLog(final String str) {
        final File file = new File("sdcard/log.file");
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            final BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
            out.append(str);
            out.newLine();
            out.close();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }
    
    public static String getTrackUrl() {
        return TrackInstallService.trackUrl;
    }
    
    public static void doNothing() {
    }
    
    /**
     * These static accessors expose the per-start instance fields to other classes.
     */
    public static String getCookie(final TrackInstallService trackInstallService) {
        return trackInstallService.cookie;
    }
    
    public static String getAppKey(final TrackInstallService trackInstallService) {
        return trackInstallService.appKey;
    }
    
    public static boolean isDebug(final TrackInstallService trackInstallService) {
        return trackInstallService.debugMode;
    }
    
    public static String getAppHash(final TrackInstallService trackInstallService) {
        return trackInstallService.appHash;
    }
    
    public static String getData(final TrackInstallService trackInstallService) {
        return trackInstallService.data;
    }
}
