/*
 * Keeps one screen-bright wake lock for the process, created from the application context on first
 * use of INSTANCE. It acquires or releases the lock with guards that only log when calls are
 * mismatched.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.os.PowerManager;

import com.baidu.imesceneinput.application.SceneInputApp;

public enum WakeLockManager {
    INSTANCE;

    private static final String TAG = "WakeLockManager";
    private final PowerManager.WakeLock mWakeLock;

    WakeLockManager() {
        PowerManager pm = (PowerManager) SceneInputApp.getApplicationCtx().getSystemService (Context.POWER_SERVICE);
        // While the lock is held, the screen stays on at full brightness. ON_AFTER_RELEASE keeps
        // the screen on a little longer after release.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);
    }

    public void acquireWakeLock() {
        if (mWakeLock != null) {
            // Wake locks are reference counted by default, so a second acquire would then need two
            // releases. Skipping it keeps at most one hold.
            if (mWakeLock.isHeld()) {
                BDLog.w(TAG, "Try acquire WakeLock when already held!");
            } else {
                mWakeLock.acquire();
            }
        } else {
            BDLog.e(TAG, "WakeLock is null!");
        }
    }

    public void releaseWakeLock() {
        if (mWakeLock != null) {
            // Releasing a lock that is not held throws, so this check turns that case into a
            // warning.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            } else {
                BDLog.w(TAG, "Try release WakeLock when not held!");
            }
        } else {
            BDLog.e(TAG, "WakeLock is null!");
        }
    }
}
