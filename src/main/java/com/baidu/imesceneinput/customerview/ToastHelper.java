/*
 * Two static helpers that build a toast with Toast.makeText and show it at once; they differ only
 * in gravity.
 */
package com.baidu.imesceneinput.customerview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts of the app: showToast puts the toast in the middle of the screen, showToastSysPosition
 * leaves it where the system puts it.
 */
public class ToastHelper {

    public static void showToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // The zero offsets keep the toast exactly at the centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastSysPosition(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
