/*
 * Holds global flags and a shared Gson, and init passes the context and its resources to
 * ResourcesUtil and then initializes Http.
 */
package com.torvito.sdk.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torvito.sdk.video.utils.ResourcesUtil;

public class App {

    public static final boolean isLive = true;
    public static boolean isDebug;
    public static Gson sGson;

    /**
     * The Gson is created on first use and reused afterwards.
     */
    public static Gson gson() {
        if (sGson == null)
            sGson = new GsonBuilder().create();

        return sGson;
    }

    public static boolean getIsLive() {
        return isLive;
    }

    /**
     * Call this before any code that uses ResourcesUtil or Http.
     */
    public static void init(Context context){
        ResourcesUtil.context = context;
        ResourcesUtil.resources = context.getResources();
        Http.init(context);
    }
}
