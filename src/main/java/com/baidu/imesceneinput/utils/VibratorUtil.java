/*
 * Vibrates the device through the system Vibrator service for a given number of milliseconds, with
 * a 100 ms shortcut.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
    public static final long LENGTH_SHORT = 100;

    public static void vibrateShort(Context context) {
        vibrate(context, LENGTH_SHORT);
    }

    public static void vibrate(Context context, long milliseconds) {
        // Needs the VIBRATE permission in the manifest, and each call looks the service up again.
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
}
