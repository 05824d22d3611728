/*
 * Records once whether the app was built debuggable, reading the flag from its ApplicationInfo
 * into a static field that other code can test.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtil {

    private static final String TAG = "DebugUtil";

    /**
     * Stays false until init runs.
     */
    public static boolean APP_DBG = false;

    public static void init(Context ctx) {
        APP_DBG = isDebugMode(ctx);
    }

    public static boolean isDebugMode(Context ctx) {
        boolean mode = false;
        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            // FLAG_DEBUGGABLE is a single bit, so other bits set in flags do not affect the
            // result.
            mode = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // Any failure is logged and leaves the result false.
            BDLog.e(TAG, e.toString());
        }
        return mode;
    }
}
