/*
 * Reports an app install to a tracking endpoint once per app data store, as a started Android
 * service. onStartCommand reads the intent extras, may switch to the debug URL, and hands control
 * to AdUtils; when its refresh callback fires, onInstall checks a shared-preference flag and, if
 * the flag is unset, posts device parameters and the extra data with the cookie from a background
 * task. A 200 response sets the flag, so later starts stop at once. Outcomes go to a static
 * listener when one is set, and the service stops itself with its latest start id.
 */
package com.torvito;

import com.torvito.sdk.core.Http;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {

	private final static String TAG = "Torvito";
	private final static String TRACK_KEY = "TORVITO_INSTALLED";
	/**
	 * Static, so once a debug start replaces it, later starts in the same process keep the debug
	 * URL.
	 */
	private static String mTrackUrl  = "https://www.tracking.example/track_install/?os=android";
	private static final boolean IS_TEST = false;

	/**
	 * Passed to stopSelf(int), which stops the service only if no newer start has arrived since.
	 */
	private int mStartId;
	private String mExtraData;
    private String mCookie;
    private boolean mIsDebug;

    private StringBuilder logger;

	/**
	 * Shared by every instance and set through setServiceListener; each notification first checks
	 * it for null.
	 */
	private static Listener mListener;
	
    public TorvitoAdTrackingService() {
        super();
    }
    
    /**
     * Appends the text as one line to a file at a relative path, creating the file first; IO
     * failures are printed, not thrown.
     */
    public void appendLog(String text) {
    	File logFile = new File("sdcard/log.file");
    	if (!logFile.exists()) {
    		try {
    			logFile.createNewFile();
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	try {
    		BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
    		buf.append(text);
    		buf.newLine();
    		buf.close();
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
    	// Returning null means the service can only be started, not bound.
    	return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	mStartId = startId;
    	// A missing extra leaves the field null, and string concatenation later adds the text
    	// "null" to the query.
    	mExtraData = intent.getStringExtra("moolocker_data");
        mCookie = intent.getStringExtra("moolocker_cookie");
        mIsDebug = intent.getBooleanExtra("moolocker_debug", false);

        if (mIsDebug) {
        	mTrackUrl = "https://debug.tracking.example/?act=track_install&os=android";
        }

        // onInstall runs only when AdUtils calls refresh on this subclass.
        AdUtils utils = new AdUtils() {

			@Override
			public void refresh() {
				onInstall();
			}
    		
    	};
    	utils.request(this);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the extras are read again.
        return START_REDELIVER_INTENT;
    }

    // Reports the install once; a successful report is remembered in shared preferences.
    private void onInstall() {
        SharedPreferences sharedPref = getSharedPreferences("TorvitoAdFile", MODE_PRIVATE);
        boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);

        // A stored success makes every later start report an error and stop without any network
        // call.
        if (alreadyTrack) {
            if (mListener != null) {
                mListener.onTorvitoError("Before that already successfully get referral.");
            }
            close();
            return ;
        }

        // The request runs off the main thread, since Android rejects network calls made on it.
        AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... args) {

                HttpURLConnection http = null;
                try {

                    URL url = new URL(Http.getCustomUrl(mTrackUrl + ""));
                    http = (HttpURLConnection)url.openConnection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        http.setUseCaches(false);
                    }
                    http.setRequestProperty("Cookie", mCookie);
                    http.setConnectTimeout(10000);
                    http.setDoOutput(true);
                    http.setRequestMethod("POST");

                    OutputStream os = http.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    DeviceInfo info = AdUtils.getDeviceInfo();
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    String[] params = info.buildParams("track");

                    // Parameters are joined with '&', so ["a=1","b=2"] becomes "a=1&b=2" and the
                    // extra data follows after one more '&'; null params leave a query that starts
                    // with '&'.
                    if (params != null) {
                        int total_apps = 0;
                        for (String s : params) {
                            if (count++ > 0) {
                                sb.append("&");
                            }
                            sb.append(s);
                        }
                    }
                	String query = sb.toString() + "&" + mExtraData;


                	Log.d(TAG, "isDebug:" + mIsDebug);
                	if (mIsDebug) {
                		Log.d(TAG, "url:" + mTrackUrl);
                		Log.d(TAG, sb.toString());
                		appendLog(query);
                	}
                	
                	writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // getOutputStream already opened the connection, so this call has no further
                    // effect.
                    http.connect();
                    // Only status 200 counts as success; commit writes the flag synchronously
                    // before the listener hears of it.
                    if (http.getResponseCode() == 200) {
                    	Log.d(TAG, sb.toString());
                    	SharedPreferences.Editor editor = sharedPref.edit();
                    	editor.putBoolean(TRACK_KEY, true);
                    	editor.commit();

                        if (mListener != null) {
                            mListener.onTorvitoComplete("Referral success");
                        }

                    } else {
                        if (mListener != null) {
                            mListener.onTorvitoError("Connection problem:" + http.getResponseCode());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onTorvitoError(e.getMessage());
                    }
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(String feed) {
                close();
            }
        };

        async.execute();
    }

    public static void setServiceListener(Listener listener) {
        mListener = listener;
    }
    
    public void close() {
        stopSelf(mStartId);
    }

    public interface Listener {
        void onTorvitoComplete(String theId);
        void onTorvitoError(String error);
    }
}
