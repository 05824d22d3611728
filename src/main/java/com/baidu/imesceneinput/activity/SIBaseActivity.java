/*
 * Base for the app's activities. onCreate sets up LocalDisplay, tints the status bar in portrait,
 * makes the volume keys adjust media volume and stores the class name in mTag. Resume and pause
 * are forwarded to CrabSDK and StatService, and isPause exposes whether the activity is currently
 * paused. Every touch is also passed to CrabSDK before normal dispatch.
 */
package com.baidu.imesceneinput.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.mobstat.StatService;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/*package*/ class SIBaseActivity extends AppCompatActivity {

    protected String mTag;

    private int mTintColor = R.color.colorTitle;

    public int getTintColor() { return mTintColor; }

    /**
     * initSystemBar reads this value during onCreate, so a change made later does not change the
     * status bar already set up.
     */
    public void setTintColor(int tintColor) { mTintColor = tintColor; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalDisplay.init(this);
        initSystemBar();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // mTag is set after super.onCreate, so a subclass that logs with mTag after calling
        // super.onCreate gets the local class name.
        mTag = getLocalClassName();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        BDLog.i("BaseActivity", "onResume");
        super.onResume();
        // The flag is cleared after super.onResume and set before super.onPause, so isPause
        // reports true in the paused stretch that subclasses such as MouseControllerActivity
        // check.
        mIsPause = false;
        CrabSDK.onResume(this);
        StatService.onResume(this);
    }

    private boolean mIsPause;
    @Override
    protected void onPause() {
        BDLog.i("BaseActivity", "onPause");
        CrabSDK.onPause(this);
        StatService.onPause(this);
        mIsPause = true;
        super.onPause();
    }

    public boolean isPause() {
        return mIsPause;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        CrabSDK.dispatchTouchEvent(ev, this);
        return super.dispatchTouchEvent(ev);
    }

    private void initSystemBar() {
        // In landscape the status bar is left as it is: no translucency and no tint.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;
        // The translucent status flag is available only from KitKat (API 19) on; the tint manager
        // runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(SIBaseActivity.this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(mTintColor);
        tintManager.setStatusBarTintResource(mTintColor);
        tintManager.setStatusBarAlpha(1);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears just the translucent status bit and leaves the other window flags
        // unchanged.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
