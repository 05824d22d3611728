/*
 * Reads the distribution channel from the application's manifest meta-data, falling back to the
 * default the caller passes.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The distribution channel: the manifest meta-data "CHANNEL" when present, else the default.
 */
public class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String META_CHANNEL = "CHANNEL";

    public static String getChannel(Context context, String defaultChannel) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(META_CHANNEL) != null) {
                // String.valueOf is needed because numeric meta-data is stored as a number, so a
                // channel written as 1001 comes back as an Integer, not a String.
                return String.valueOf(meta.get(META_CHANNEL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and falls through to the default instead of throwing.
            BDLog.w(TAG, "package not found");
        }
        return defaultChannel;
    }
}
