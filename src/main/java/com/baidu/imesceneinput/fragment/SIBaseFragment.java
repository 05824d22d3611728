/*
 * Base fragment that keeps the screen awake through WakeLockManager while it is visible, if it was
 * built with the lock-screen-light flag. Showing the fragment or calling resume() acquires the
 * lock; hiding it releases the lock, and pause() always does.
 */
package com.baidu.imesceneinput.fragment;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.WakeLockManager;

public class SIBaseFragment extends Fragment {
    private static final String TAG = "SIBaseFragment";
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it false.
     */
    boolean mIsLockScreenLight = false;

    public SIBaseFragment() {
    }

    @SuppressLint("ValidFragment")
    public SIBaseFragment(boolean bLockScreenLight) {
        mIsLockScreenLight = bLockScreenLight;
    }
    @Override
    public void onResume() {
        super.onResume();
        BDLog.i(TAG, "onResume");

    }

    @Override
    public void onPause() {
        BDLog.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * 隐藏或显示切换时,按需保持或释放屏幕常亮
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (mIsLockScreenLight) {
            if (!hidden) {
                WakeLockManager.INSTANCE.acquireWakeLock();
            } else {
                WakeLockManager.INSTANCE.releaseWakeLock();
            }
        }
    }

    /**
     * resume() and pause() are plain methods, not lifecycle callbacks.
     */
    public void resume() {
        if (mIsLockScreenLight) {
            if (!isHidden()) {
                WakeLockManager.INSTANCE.acquireWakeLock();
            }
        }
    }

    public void pause() {
        // Releases the lock even when the flag is false.
        WakeLockManager.INSTANCE.releaseWakeLock();
    }
}
