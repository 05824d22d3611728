// Stand-in for the crash-reporting SDK's entry class (a vendor service not served by any
// registry). It keeps the settings the app passes and logs the calls; nothing is uploaded.
package com.baidu.crabsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

public final class CrabSDK {
    private static final String TAG = "CrabSDK";

    /**
     * Of these settings only sDebugMode is ever read again, by log; the rest are stored and left
     * unused.
     */
    private static String sAppKey;
    private static String sChannel;
    private static int sBehaviorRecordLimit;
    private static boolean sDebugMode;
    private static boolean sCollectScreenshot;
    private static boolean sUploadCrashOnlyWifi;

    private CrabSDK() {
    }

    /**
     * This only stores the key and logs it, and the context is ignored, whereas the real SDK
     * starts its crash reporting here.
     */
    public static void init(Context context, String appKey) {
        sAppKey = appKey;
        Log.i(TAG, "init, key " + appKey);
    }

    public static void setBehaviorRecordLimit(int limit) {
        sBehaviorRecordLimit = limit;
        log("behavior record limit " + limit);
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
        log("debug mode " + debug);
    }

    public static void setCollectScreenshot(boolean collect) {
        sCollectScreenshot = collect;
        log("collect screenshot " + collect);
    }

    public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
        sUploadCrashOnlyWifi = onlyWifi;
        log("upload crash only on wifi " + onlyWifi);
    }

    public static void setChannel(String channel) {
        sChannel = channel;
        log("channel " + channel);
    }

    public static void onResume(Activity activity) {
        log("onResume " + name(activity));
    }

    public static void onPause(Activity activity) {
        log("onPause " + name(activity));
    }

    /** Sees every touch of an activity; only the first finger going down is logged. */
    public static void dispatchTouchEvent(MotionEvent event, Activity activity) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            log("touch down in " + name(activity) + " at " + event.getX() + "," + event.getY());
        }
    }

    private static String name(Activity activity) {
        return activity == null ? "null" : activity.getClass().getSimpleName();
    }

    /** Debug-level messages show only in debug mode. */
    private static void log(String message) {
        if (sDebugMode) {
            Log.d(TAG, message);
        }
    }
}
