package com.torvito.sdk.video.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Static context and resources of the SDK, set by init() before the getters are used.
 */
public class ResourcesUtil {

    public static Context context;
    public static Resources resources;

    /**
     * Keeps the application context rather than the caller's, so the static field doesn't hold an
     * activity. Until this runs, the getters throw NullPointerException.
     */
    public static void init(Context context) {
        ResourcesUtil.context = context.getApplicationContext();
        ResourcesUtil.resources = context.getResources();
    }

    public static String getString(int id) {
        return resources.getString(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
