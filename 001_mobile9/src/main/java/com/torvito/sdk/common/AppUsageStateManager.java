/*
 * Reports how long a given package has been in the foreground since it was first installed, using
 * the system usage-stats service. The constructor stores the context in a static field and creates
 * the shared PreferenceHelper, which the static methods also create on demand. getAppUsageTime
 * only queries when the stored IS_ACTIVITY_FOUND flag is on and the usage-stats app-op is allowed.
 * openAppUsagePermission clears that flag when the settings screen cannot be opened, after which
 * getAppUsageTime returns 0 and checkAppUsagePermission returns true without asking the system.
 * isAllowedGigsAppUsage reads mSharedPref, so on API 21 and above the constructor or one of the
 * other static methods must run first.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.torvito.util.PreferenceHelper;
import com.torvito.sdk.video.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class AppUsageStateManager {
    public static final String IS_ACTIVITY_FOUND = "is_activity_found";

    @SuppressLint("StaticFieldLeak")
    public static Context mContext;

    public static AlertDialog mGigsPermissionDialog;
    public static PreferenceHelper mSharedPref;

    @SuppressLint("WrongConstant")
    public AppUsageStateManager(Context context) {
        mContext = context;

        // On API 21 and above the "usagestats" service is fetched; below that the field stays
        // null, and getAppUsageTime then returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            mUsageStatsManager = (UsageStatsManager) mContext.getSystemService("usagestats");
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mUsageStatsManager = (UsageStatsManager) mContext.getSystemService("usagestats");

        // The helper is created once and kept in a static field, so later instances reuse it.
        if (AppUsageStateManager.mSharedPref == null && AppUsageStateManager.mContext != null)
            AppUsageStateManager.mSharedPref = new PreferenceHelper(AppUsageStateManager.mContext);
    }

    public UsageStatsManager mUsageStatsManager;

    public HashMap<String, UsageStats> mFinalList;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getAppUsageTime(String packageName) {
        long result = 0;

        if (mUsageStatsManager == null)
            return 0;

        if (mContext == null)
            return 0;

        // Both gates must pass; otherwise the result stays 0.
        if (isAllowedGigsAppUsage() && checkAppUsagePermission(mContext)) {
            long appInstalledDate = getAppInstalledTime(mContext, packageName);
            // Zero means the package was not found, so no query is made.
            if (appInstalledDate > 0){
                // The query spans from install time to now, with yearly buckets.
                List<UsageStats> queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, appInstalledDate, System.currentTimeMillis());
                for (UsageStats usageStats: queryUsageStats){
                    // Only buckets used after install count; if several buckets match, the last
                    // one in the list overwrites the earlier ones.
                    if (usageStats.getPackageName().equals(packageName)
                            && usageStats.getLastTimeUsed() > appInstalledDate){
                        result = usageStats.getTotalTimeInForeground();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the package's first install time in epoch milliseconds, or 0 when the package is not
     * installed.
     */
    public long getAppInstalledTime (Context context, String packageName){

        long result = 0;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 16384);
            result = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    @TargetApi(21)
    public static boolean checkAppUsagePermission(Context context){
        boolean result = true;

        if (context == null)
            return result;

        if (mSharedPref == null)
            mSharedPref = new PreferenceHelper(context);

        if (isAllowedGigsAppUsage()) {

            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());

            result = mode == AppOpsManager.MODE_ALLOWED;
        }

        return result;
    }

    public static boolean isUsagePermissionExist(Context context){
        // True only when the manifest requests the permission and the device runs API 21 or above.
        return checkPermissionAdded(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Scans the permissions requested by the package from Utils.getAppId, matching any name that
     * contains PACKAGE_USAGE_STATS; returns false if that package is not found.
     */
    public static boolean checkPermissionAdded(Context context){
        boolean result = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(Utils.getAppId(context), PackageManager.GET_PERMISSIONS);
            String[] requestedPermission = packageInfo.requestedPermissions;
            for (String permission : requestedPermission) {
                if (permission.contains("PACKAGE_USAGE_STATS")) {
                    result = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void openAppUsagePermission(Context context) {
        try {
            Intent intent = new Intent ("android.settings.USAGE_ACCESS_SETTINGS");
            // The new-task flag lets a non-Activity context start the screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ane) {
            // When the screen is missing or not allowed, false is stored under IS_ACTIVITY_FOUND,
            // turning off later usage checks.
            if (context != null) {
                if (mSharedPref == null)
                    mSharedPref = new PreferenceHelper(context);

                mSharedPref.putBoolean2(IS_ACTIVITY_FOUND, false);
            }
        } catch (SecurityException se) {
            if (context != null) {
                if (mSharedPref == null)
                    mSharedPref = new PreferenceHelper(context);

                mSharedPref.putBoolean2(IS_ACTIVITY_FOUND, false);
            }
        }
    }

    /**
     * Returns false below API 21; otherwise defaults to true until openAppUsagePermission stores
     * false.
     */
    public static boolean isAllowedGigsAppUsage() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            result = mSharedPref.getBoolean(IS_ACTIVITY_FOUND, true);

        return result;
    }
}
