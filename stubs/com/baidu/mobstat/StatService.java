// Stand-in for the analytics SDK's entry class (a vendor service not served by any registry).
// Events are logged, not sent. getCuid gives this install's id, made once and kept in the
// app's SharedPreferences.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class StatService {
    private static final String TAG = "StatService";
    private static final String PREFS_NAME = "mobstat";
    private static final String KEY_CUID = "cuid";

    private static final Object sLock = new Object();
    private static String sCuid;
    /** True once sCuid is known to be stored in the preferences. */
    private static boolean sCuidStored;
    private static boolean sDebugOn;
    private static String sChannel;

    private StatService() {
    }

    public static void start(Context context) {
        Log.i(TAG, "start");
        if (context != null) {
            getCuid(context);
        }
    }

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    public static void setAppChannel(Context context, String channel, boolean withChannel) {
        sChannel = channel;
        Log.i(TAG, "channel " + channel + (withChannel ? "" : " (not sent)"));
    }

    /**
     * This only logs, and only with debug on, so no page visit is timed, unlike the SDK, whose
     * onResume and onPause pair measures the time spent on a page.
     */
    public static void onResume(Context context) {
        if (sDebugOn) {
            Log.d(TAG, "onResume " + name(context));
        }
    }

    public static void onPause(Context context) {
        if (sDebugOn) {
            Log.d(TAG, "onPause " + name(context));
        }
    }

    /** Records one event; the context may be null. */
    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + ": " + label);
    }

    /**
     * The id of this install, never null. It is made once (a random UUID) and kept in the app's
     * SharedPreferences. Called without a context before any id is stored, it makes the id in
     * memory and stores it with the next call that has one.
     */
    public static String getCuid(Context context) {
        synchronized (sLock) {
            if (sCuidStored) {
                return sCuid;
            }
            SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                String stored = prefs.getString(KEY_CUID, null);
                if (stored != null && !stored.isEmpty()) {
                    sCuid = stored;
                } else {
                    if (sCuid == null) {
                        sCuid = newCuid();
                    }
                    prefs.edit().putString(KEY_CUID, sCuid).apply();
                }
                sCuidStored = true;
            } else if (sCuid == null) {
                sCuid = newCuid();
            }
            return sCuid;
        }
    }

    private static String newCuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
