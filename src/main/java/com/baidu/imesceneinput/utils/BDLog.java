/*
 * Wraps android.util.Log with a shared tag prefix, a level threshold and an on/off switch. The
 * threshold and switch are static fields, so one setter call changes logging for the whole
 * process. Each of v, d, i, w, e and f comes in a plain form, a printf-style form and a Throwable
 * form, and every form runs the same gate before writing.
 */
package com.baidu.imesceneinput.utils;

import android.util.Log;

public class BDLog {
    /**
     * Levels rise with severity, and a call passes the threshold when sLevel is less than or equal
     * to its constant.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;

    /**
     * Prepended to every tag, so a tag of "Net" is logged as "SILOG:Net" and all output of this
     * class can be filtered by one prefix.
     */
    private static final String PREFIX = "SILOG:";
    /**
     * Starts at verbose, so with the default value every level passes the threshold.
     */
    private static int sLevel = LEVEL_VERBOSE;
    /**
     * Enabled by default, and setLogEnable(false) leaves the level test as the only gate.
     */
    private static boolean sEnable = true;

    public static void setLogLevel(int level){
        sLevel = level;
    }

    private static boolean isLogEnable() {
        return sEnable;
    }

    public static void setLogEnable(boolean isEnable) {
        sEnable = isEnable;
    }

    public static void v(String tag, String msg) {
        // A message is written when the threshold allows this level or when logging is enabled, so
        // either condition alone is enough.
        if (sLevel <= LEVEL_VERBOSE || isLogEnable()) {
            Log.v(PREFIX + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_VERBOSE || isLogEnable()) {
            Log.v(PREFIX + tag, msg, throwable);
        }
    }

    /**
     * A call with only a tag and a message resolves to the two-argument overload, not to this
     * varargs one.
     */
    public static void v(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_VERBOSE || isLogEnable()) {
            // Formatting is skipped when there are no arguments, so a message holding a literal
            // '%' is logged unchanged. With arguments, v(t, "x=%d", 5) logs "x=5".
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.v(PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sLevel <= LEVEL_DEBUG || isLogEnable()) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_DEBUG || isLogEnable()) {
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.d(PREFIX + tag, msg);
        }
    }

    /**
     * When a Throwable is the only extra argument, Java picks this overload over the varargs one,
     * so the stack trace is logged instead of being passed to String.format.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_DEBUG || isLogEnable()) {
            Log.d(PREFIX + tag, msg, throwable);
        }
    }

    public static void i(String tag, String msg) {
        if (sLevel <= LEVEL_INFO || isLogEnable()) {
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_INFO || isLogEnable()) {
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_INFO || isLogEnable()) {
            Log.i(PREFIX + tag, msg, throwable);
        }
    }

    public static void w(String tag, String msg) {
        if (sLevel <= LEVEL_WARNING || isLogEnable()) {
            Log.w(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_WARNING || isLogEnable()) {
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.w(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_WARNING || isLogEnable()) {
            Log.w(PREFIX + tag, msg, throwable);
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel <= LEVEL_ERROR || isLogEnable()) {
            Log.e(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_ERROR || isLogEnable()) {
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.e(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_ERROR || isLogEnable()) {
            Log.e(PREFIX + tag, msg, throwable);
        }
    }

    /**
     * The fatal level maps to Log.wtf rather than to a plain priority level.
     */
    public static void f(String tag, String msg) {
        if (sLevel <= LEVEL_FATAL || isLogEnable()) {
            Log.wtf(PREFIX + tag, msg);
        }
    }

    public static void f(String tag, String msg, Object... args) {
        if (sLevel <= LEVEL_FATAL || isLogEnable()) {
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            Log.wtf(PREFIX + tag, msg);
        }
    }

    public static void f(String tag, String msg, Throwable throwable) {
        if (sLevel <= LEVEL_FATAL || isLogEnable()) {
            Log.wtf(PREFIX + tag, msg, throwable);
        }
    }
}
