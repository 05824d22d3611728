/*
 * Reads this app's version name from the package manager. It also checks the PC side's version,
 * taken from GlobalData, against a required minimum and shows a toast when that version is too
 * low.
 */
package com.baidu.imesceneinput.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.VersionNum;

public class VersionHelper {
    private static final String TAG = "VersionHelper";

    public static String getAppVersion() {
        try {
            PackageManager manager = SceneInputApp.getApplicationCtx().getPackageManager();
            PackageInfo info = manager.getPackageInfo(SceneInputApp.getApplicationCtx().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BDLog.i(TAG, "get version failed");
            // An empty string, not null, signals that the version could not be read.
            return "";
        }
    }

    public static boolean checkPCVersion(String lowestPCVer){
        String ver = GlobalData.INSTANCE.getPcVersion();
        // A PC version that is not known yet counts as passing the check.
        if(ver == null){
            return true;
        }
        VersionNum pcVersion = new VersionNum(ver);
        // VersionNum decides the ordering. A PC version below the minimum shows a short toast and
        // fails the check; an equal or higher version passes.
        if(pcVersion.compareTo(new VersionNum(lowestPCVer)) < 0) {
            ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "袋鼠电脑端版本太低，请前往\n官网下载最新版本", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
}
