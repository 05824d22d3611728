/*
 * Caches the display density and screen sizes in static fields, so code without a Context can
 * convert between dp and pixels.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp/px conversion. init() must run before the fields or conversions are read;
 * SIBaseActivity, ScanActivity and GuideFrameView call it.
 */
public class LocalDisplay {
    private static final String TAG = "LocalDisplay";

    public static int SCREEN_HEIGHT_PIXELS;
    public static float SCREEN_WIDTH_DP;

    private static float sDensity;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sDensity = dm.density;
        SCREEN_HEIGHT_PIXELS = dm.heightPixels;
        // Width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp.
        SCREEN_WIDTH_DP = dm.widthPixels / dm.density;
        BDLog.d(TAG, "width %d px, height %d px, density %f", dm.widthPixels, dm.heightPixels, dm.density);
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, plus 0.5 is 28 px. Before init, sDensity is 0, so this returns 0.
        return (int) (dp * sDensity + 0.5f);
    }

    public static float px2dp(float px) {
        return px / sDensity;
    }
}
