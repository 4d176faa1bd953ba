package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Screenshot of another app for a gig: with the user's screen capture consent it opens the app
 * named in sExtras, shows a capture button over it (or a notification on devices where overlays
 * are not reliable), saves the screen as sScreenshotDir/<file_name>.jpg, and brings the user back
 * to the gig page. The outcome is broadcast locally as "screenshot_respond_receiver".
 */
public class ScreenshotHelper {

    /**
     * Local broadcast that ends every capture session, whatever the outcome. Its boolean extra
     * RESPOND_SUCCESS is true only when the JPEG was written.
     */
    public static final String RESPOND_RECEIVER = "screenshot_respond_receiver";
    public static final String RESPOND_SUCCESS = "screenshot_success_receiver";
    /**
     * The notification's PendingIntent sends this broadcast. setPackage limits it to this app, so
     * only its own receiver fires the capture.
     */
    public static final String CAPTURE_ACTION = "com.screenshot.CAPTURE";
    public static final String CHANNEL_ID = "screenshot";
    /**
     * handleActivityResult ignores every request code except REQUEST_CAPTURE.
     */
    public static final int REQUEST_CAPTURE = 7101;
    public static final int REQUEST_STORAGE = 7102;
    public static final int NOTIFICATION_ID = 7103;

    /**
     * getActivity uses this only when the instance field mActivity is null.
     */
    public static WeakReference<Activity> sActivityRef;
    public static String sScreenshotDir;
    public static Fragment sFragment;
    public static Bundle sExtras;
    /**
     * When true, the notification is used even where overlays are allowed.
     */
    public static boolean sForceNotification;

    /**
     * Static, so a session outlives the helper instance that started it. sResultData holds a
     * consent that has not yet become a projection.
     */
    private static MediaProjection sProjection;
    private static int sResultCode;
    private static Intent sResultData;
    private static View sCaptureButton;
    private static BroadcastReceiver sRespondReceiver;
    private static BroadcastReceiver sCaptureReceiver;
    /**
     * Set before the user leaves for a settings screen or a permission dialog.
     * resumePendingPermission clears it and retries at most once.
     */
    private static boolean sPendingPermission;

    public Activity mActivity;

    public static boolean hasRequiredPermissions(Context context) {
        return canDrawOverlays(context) && hasStorageWritePermission(context);
    }

    public static boolean hasStorageWritePermission(Context context) {
        return !needsStoragePermission(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The app's own external files dir needs no permission from KitKat on; any other dir does.
     */
    public static boolean needsStoragePermission(Context context) {
        // Null when external storage is unavailable. Permission is then treated as needed.
        File own = context.getExternalFilesDir(null);
        // A null sScreenshotDir counts as the app's own dir. For example, <own dir>/Screenshot
        // starts with the own path, so no permission is needed from KitKat on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || own == null
                || (sScreenshotDir != null && !sScreenshotDir.startsWith(own.getAbsolutePath()));
    }

    /**
     * Only a running projection counts here. A kept consent alone does not.
     */
    public static boolean isCaptureReady(Context context) {
        return sProjection != null;
    }

    /**
     * The capture button needs the overlay permission, unless the notification is used instead.
     */
    public static boolean hasScreenshotPermission(Activity activity) {
        return sForceNotification || canDrawOverlays(activity);
    }

    public static boolean hasCapturePermission(Activity activity) {
        // A kept consent counts too, so requestScreenshotPermissions starts the capture instead of
        // asking again.
        return sProjection != null || sResultData != null;
    }

    private static boolean canDrawOverlays(Context context) {
        // Before Marshmallow the overlay permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Starts the capture session with the kept consent, shows the capture button and opens the app
     * to capture.
     */
    public static void startCapture(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The kept consent is consumed here. After stopCapture, a new session needs new consent.
        if (sProjection == null && sResultData != null) {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            sProjection = manager.getMediaProjection(sResultCode, sResultData);
            // A consent result starts one projection only
            sResultData = null;
        }
        if (sProjection == null) {
            return;
        }
        // The trigger goes up before the target app opens, so it is already on screen over it.
        showCaptureTrigger(context);
        openTargetApp(context);
    }

    private static void openTargetApp(Context context) {
        if (sExtras == null) {
            return;
        }
        String openedApp = sExtras.getString("opened_app");
        String topMostApp = sExtras.getString("top_most_app");
        Intent intent;
        // Opens a URL directly. Otherwise opens the Play Store details page when the top app is
        // the store, else the package's launcher.
        if (URLUtil.isValidUrl(openedApp)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openedApp));
        } else if ("com.android.vending".equals(topMostApp)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + openedApp));
        } else {
            // Null when the package is absent or has no launcher activity. Nothing is opened then.
            intent = openedApp != null ? context.getPackageManager().getLaunchIntentForPackage(openedApp) : null;
        }
        if (intent == null) {
            return;
        }
        // Needed because context may be the application context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void showCaptureTrigger(final Context context) {
        // Removing first keeps at most one button or receiver alive when this is called again.
        removeCaptureTrigger(context);
        if (!sForceNotification && canDrawOverlays(context)) {
            Button button = new Button(context);
            button.setText(R.string.screenshot_capture);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capture(context);
                }
            });
            // FLAG_NOT_FOCUSABLE lets input reach the app underneath. TYPE_APPLICATION_OVERLAY is
            // required from O on; TYPE_PHONE is used before.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(button, params);
            sCaptureButton = button;
        } else {
            // capture gets the same context the receiver was registered on. unregisterReceiver in
            // removeCaptureTrigger needs that same context.
            sCaptureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    capture(context);
                }
            };
            context.registerReceiver(sCaptureReceiver, new IntentFilter(CAPTURE_ACTION));

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Required from O on. Creating it again with the same id is harmless.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.screenshot_capture), NotificationManager.IMPORTANCE_HIGH));
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across sessions.
            PendingIntent captureIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(CAPTURE_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            // Ongoing keeps the notification from being swiped away without capturing.
            // removeCaptureTrigger cancels it either way.
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle(context.getString(R.string.screenshot_capture))
                    .setContentIntent(captureIntent)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build());
        }
    }

    private static void removeCaptureTrigger(Context context) {
        if (sCaptureButton != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(sCaptureButton);
            sCaptureButton = null;
        }
        // The notification exists only on the receiver path, so it is cancelled only here.
        if (sCaptureReceiver != null) {
            context.unregisterReceiver(sCaptureReceiver);
            sCaptureReceiver = null;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    private static void capture(final Context context) {
        removeCaptureTrigger(context);
        // The button or the notification shade must be gone from the screen first
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                grabScreen(context);
            }
        }, 500);
    }

    private static void grabScreen(final Context context) {
        if (sProjection == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Mirrors the display at its pixel size and density. Two buffers let acquireLatestImage
        // always get the newest frame.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        final VirtualDisplay display = sProjection.createVirtualDisplay("screenshot", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                // Rows can be padded. For example, width 1080, pixel stride 4 and row stride 4352
                // give 32 bytes of padding, a 1088-wide bitmap, then a crop to 1080.
                int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(plane.getBuffer());
                image.close();
                // The listener is removed and the display released after the first frame, so one
                // capture writes one file.
                imageReader.setOnImageAvailableListener(null, null);
                display.release();
                imageReader.close();

                boolean saved = save(Bitmap.createBitmap(bitmap, 0, 0, width, height));
                Intent intent = new Intent(RESPOND_RECEIVER);
                intent.putExtra(RESPOND_SUCCESS, saved);
                // Sent on failure too, so the receiver still stops the session.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static boolean save(Bitmap bitmap) {
        // Without a dir or a file name nothing is written, and failure is reported.
        if (sScreenshotDir == null || sExtras == null || sExtras.getString("file_name") == null) {
            return false;
        }
        File dir = new File(sScreenshotDir);
        if (!dir.exists()) {
            // The mkdirs result is ignored. A missing dir surfaces as an IOException when the file
            // is opened below.
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // An existing file of the same name is overwritten. findScreenshotFile finds it only
            // when file_name equals the gig id.
            out = new FileOutputStream(new File(dir, sExtras.getString("file_name") + ".jpg"));
            // compress returning false is reported as not saved.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Ends the capture session: button or notification removed, projection stopped.
     */
    private static void stopCapture(Context context) {
        removeCaptureTrigger(context);
        if (sProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sProjection.stop();
        }
        // Cleared so isCaptureReady turns false.
        sProjection = null;
    }

    /**
     * Back to the host app, which reopens the offerwall on the gig page through
     * Offerwall.onNewIntent and the "gigs_link" preference.
     */
    private static void returnToApp(Context context) {
        if (sExtras != null && sExtras.getString("gig_link") != null) {
            // Stored before the host starts, so it is there when the host reads it.
            new PreferenceHelper(context).putString2("gigs_link", sExtras.getString("gig_link"));
        }
        Class<? extends Activity> host = Offerwall.getChildClass();
        // Without a registered host class, the app's launcher activity is used.
        Intent intent = host != null ? new Intent(context, host)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.putExtra(Offerwall.AZ_SCREENSHOT, true);
        // CLEAR_TOP with SINGLE_TOP reuses a running host instance, which receives the intent in
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public String findScreenshotFile(String gigId) {
        String dir = sScreenshotDir;
        // Without sScreenshotDir, this looks in <external files dir>/Screenshot.
        if (dir == null && mActivity != null && mActivity.getExternalFilesDir(null) != null) {
            dir = new File(mActivity.getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath(), "Screenshot").getAbsolutePath();
        }
        if (dir == null || gigId == null) {
            return null;
        }
        File file = new File(dir, gigId + ".jpg");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * One receiver for the whole app: a capture outcome, or the offerwall closing (failure), ends
     * the session; a saved screenshot also brings the user back.
     */
    public void registerReceivers(Activity activity) {
        mActivity = activity;
        // Registered once per process on the application context, so it outlives the activity.
        // Later calls only update mActivity.
        if (sRespondReceiver == null && activity != null) {
            sRespondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopCapture(context);
                    if (intent.getBooleanExtra(RESPOND_SUCCESS, false)) {
                        returnToApp(context);
                    }
                }
            };
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(sRespondReceiver, new IntentFilter(RESPOND_RECEIVER));
        }
    }

    /**
     * Back from the overlay settings or the storage permission dialog: goes on with the request once
     * both are granted.
     */
    public void resumePendingPermission(Context context) {
        if (!sPendingPermission) {
            return;
        }
        // Cleared before checking, so a denied permission does not retry forever. The user must
        // start again.
        sPendingPermission = false;
        Activity activity = getActivity();
        if (activity != null && hasScreenshotPermission(activity) && hasStorageWritePermission(context)) {
            requestScreenshotPermissions();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (requestCode != REQUEST_CAPTURE || activity == null) {
            return;
        }
        // A cancelled consent stores nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            sResultCode = resultCode;
            sResultData = data;
            // The application context keeps the overlay and receiver alive after the activity
            // goes.
            startCapture(activity.getApplicationContext());
        }
    }

    /**
     * Asks for the first missing piece (overlay, storage, capture consent); with all of them the
     * capture starts.
     */
    public void requestScreenshotPermissions() {
        Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Asks in this order: overlay, storage, capture consent. The consent comes back through
        // handleActivityResult rather than sPendingPermission.
        if (!hasScreenshotPermission(activity)) {
            sPendingPermission = true;
            // Reached only from Marshmallow on; below it hasScreenshotPermission is always true.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } else if (!hasStorageWritePermission(activity)) {
            requestStoragePermission();
        } else if (!hasCapturePermission(activity)) {
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Through the fragment, so its onActivityResult hands the consent to handleActivityResult
            if (sFragment != null && sFragment.isAdded()) {
                sFragment.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
            } else {
                activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
            }
        } else {
            startCapture(activity.getApplicationContext());
        }
    }

    public void requestStoragePermission() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        sPendingPermission = true;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Through the fragment, so its onRequestPermissionsResult gets the answer.
        if (sFragment != null && sFragment.isAdded()) {
            sFragment.requestPermissions(permissions, REQUEST_STORAGE);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE);
        }
    }

    private Activity getActivity() {
        if (mActivity != null) {
            return mActivity;
        }
        return sActivityRef != null ? sActivityRef.get() : null;
    }
}
