package com.torvito.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.util.PreferenceHelper;
import com.google.gson.reflect.TypeToken;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class Offerwall {
    /**
     * These values are the query and extra keys sent to the backend. Renaming them changes the
     * wire format and the stored params.
     */
    public static final String USER_ID = "sub_pubid", APP_KEY = "app_key";
    public static final String APP_ID = "app", APP_VERSION = "ver", MODULE_VERSION = "v", OFFERWALL_CHANNEL = "chn";
    public static final String SUB_ID = "sb", SUB_ID2 = "sb2", SUB_ID3 = "sb3", SUB_ID4 = "sb4", SUB_ID5 = "sb5";
    public static final String PARAMS = "offerwall_params";
    public static final String AZ_SCREENSHOT = "az_screenshot";
    /**
     * Weak reference so the static field does not keep the host Activity alive. show() and
     * getFragmentInstance() need it still to be alive.
     */
    public static WeakReference<Activity> mActivity;
    public static HashMap<String, String> mParams;
    /**
     * Only true after initApp completes without an exception. show() does nothing while it is
     * false.
     */
    public static boolean mIsReady=false;
    public static Class<? extends Activity> sChildClass;
    public static PreferenceHelper mSharedPref;
    public static Bundle mIntentExtras = new Bundle();

    /**
     * Method that initializes the application.
     * @param activity        Application Activity.
     * @param appKey        String, your Torvito app key.
     * @param userId        String, any value. User value that will be associated with the offers user performs.
     */
    public static synchronized void initApp(Activity activity, String appKey, String userId)
    {
        initApp(activity, appKey, userId, null);
    }
    /**
     * Method that initializes the application.
     * @param activity        Application Activity.
     * @param appKey        String, your Torvito app key.
     * @param userId        String, any value. User value that will be associated with the offers user performs.
     * @param paramsMap        HashMap, additional parameters. Optional, pass null if you skip.
     */
    public static synchronized void initApp(Activity activity, String appKey, String userId, HashMap<String, String> paramsMap)
    {
        try {
            Context appContext = activity.getApplicationContext();
            ResourcesUtil.init(appContext);
            Http.init(appContext);
            mActivity = new WeakReference<Activity>(activity);
            mParams = new HashMap<String, String>();
            mSharedPref = new PreferenceHelper(activity);
            if (paramsMap!=null) {
                // Caller params are copied first, so the fixed keys set below overwrite any keys
                // with the same name.
                mParams.putAll(paramsMap);
                // These options are also saved to preferences, so they still apply after process
                // restart even when the in-memory params are gone.
                if (paramsMap.containsKey("dbm")) mSharedPref.putString2("dbm", paramsMap.get("dbm"));
                if (paramsMap.containsKey("az_dbm")) mSharedPref.putString2("az_dbm", paramsMap.get("az_dbm"));
                if (paramsMap.containsKey("moo_dbm")) mSharedPref.putString2("moo_dbm", paramsMap.get("moo_dbm"));
                if (paramsMap.containsKey("force_notification_manufacturer")) mSharedPref.putBoolean2("force_notification_manufacturer", Boolean.parseBoolean(paramsMap.get("force_notification_manufacturer")));
            }
            mParams.put(APP_KEY, appKey);
            mParams.put(USER_ID, userId);
            mParams.put(APP_ID, activity.getApplicationContext().getPackageName());

            String app_ver = null;
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                app_ver = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                // Fallback version sent when the app's own package info cannot be found.
                app_ver = "0.0.1";
            }
            mParams.put(APP_VERSION, app_ver);
            mParams.put(MODULE_VERSION, "1.3.12");
            // Persists params as JSON so getParams can rebuild them after the statics are cleared.
            saveParams(activity.getApplicationContext(), mParams);
            sChildClass = activity.getClass();
            mIsReady=true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure leaves the SDK not ready. Fields set before the failure keep their new
            // values.
            mIsReady=false;
        }
    }
    /**
     * This method opens the Torvito Offerwall SDK.
     */
    public static void show()
    {
        if (mActivity != null && mIsReady) {
            Activity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                // Uses the host Activity as the launch context, so no NEW_TASK flag is needed,
                // unlike onNewIntent.
                Intent intent = new Intent(mActivity.get(), OfferwallActivity.class);
                intent.putExtra(PARAMS, Utils.hashMapToQuery(mParams));
                activity.startActivity(intent);
            }
        }
        else
        if (mActivity == null)
            Log.d("Offerwall", "Activity is null. Please check if you called the initApp before calling show function.");
        else
        if (!mIsReady)
            Log.d("Offerwall", "Offerwall not ready. Please check if you called the initApp before calling show function. ");
    }

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    /**
     * Falls back to the persisted params when the statics are gone. Returns null if nothing was
     * saved.
     */
    public static String getAppKey(Context context) {
        if (mParams == null)
            mParams = getParams(context);
        if (mParams != null && mParams.size()>0)
            return mParams.get(APP_KEY);
        return null;
    }

    public static String getUserId(Context context) {
        if (mParams == null)
            mParams = getParams(context);
        if (mParams != null && mParams.size()>0)
            return mParams.get(USER_ID);
        return null;
    }

    public static HashMap<String, String> getParams(Context context) {
        if (mSharedPref == null)
            mSharedPref = new PreferenceHelper(context);
        String json = mSharedPref.getString(PARAMS, null);
        if(json != null) {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            // Replaces the static params with the stored copy. If nothing is stored, the current
            // value, possibly null, is returned.
            mParams = App.gson().fromJson(json, type);
        }
        return mParams;
    }

    public static void saveParams(Context mContext, HashMap<String, String> params) {
        if (mSharedPref == null)
            mSharedPref = new PreferenceHelper(mContext);
        mSharedPref.putString2(PARAMS, App.gson().toJson(params));
    }

    public static void onNewIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (mSharedPref == null)
            mSharedPref = new PreferenceHelper(context);
        if (mParams == null)
            mParams = getParams(context);
        // Reopens the offerwall only when a gigs link is saved or the intent carries a channel.
        // Other intents are ignored.
        if (extras != null && (mSharedPref.getString("gigs_link", null) != null || extras.getString(OFFERWALL_CHANNEL, null) != null)) {
            if (extras.getString(OFFERWALL_CHANNEL, null) != null)
                GigsApi.setupCategoryUrl(context, extras.getString(OFFERWALL_CHANNEL, null), mParams);

            Intent intent2 = new Intent(context, OfferwallActivity.class);
            intent2.putExtra(PARAMS, Utils.hashMapToQuery(mParams));
            intent2.putExtras(extras);
            // Needed because context may not be an Activity.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
            // Removes the screenshot extra so that handling the same intent again does not pass it
            // twice.
            intent.removeExtra(AZ_SCREENSHOT);
        }
    }

    public static void onNewFragmentIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (mSharedPref == null)
            mSharedPref = new PreferenceHelper(context);
        // Keeps the extras for the next getFragmentInstance call instead of starting an Activity.
        // The gigs_link extra is removed so it is consumed once.
        if (extras != null && mSharedPref.getString("gigs_link", null) != null) {
            mIntentExtras = intent.getExtras();
            intent.removeExtra("gigs_link");
            intent.removeExtra(AZ_SCREENSHOT);
        } else if (extras != null && extras.getString(OFFERWALL_CHANNEL, null) != null) {
            GigsApi.setupCategoryUrl(context, extras.getString(OFFERWALL_CHANNEL, null), mParams);
        }
    }

    public static Fragment getFragmentInstance() {
        // Throws if initApp never set mActivity. Returns null if the Activity has been collected.
        AppCompatActivity activity = (AppCompatActivity)mActivity.get();
        if(activity != null) {
            Bundle bundle = new Bundle();
            if(mIntentExtras != null) {
                bundle.putAll(mIntentExtras);
                // Saved extras are passed to one fragment only. Later fragments get just the
                // params.
                mIntentExtras = null;
            }
            bundle.putString(PARAMS, Utils.hashMapToQuery(mParams));
            return OfferwallFragment.newInstance(bundle);
        }
        return null;
    }
}
