/*
 * Turns the screen into a remote mouse by sending MouseCommand calls while SINetWorkHelper reports
 * a connected, non-SESSION_MQTT session. Taps on the four buttons become single clicks or scroll
 * steps, and holding the up or down button starts a background thread that repeats the scroll
 * until the finger lifts. Touchpad events go through MyTouchListener, which counts fingers for
 * moves, two-finger drags, three-finger drags and two-finger taps, then passes each event to a
 * GestureDetector for single and double taps. Network callbacks may arrive off the main thread, so
 * the ones that touch the UI post private event classes to EventBus and handle them on the main
 * thread, where a loading dialog or a quit dialog is shown or the activity finishes.
 */
package com.baidu.imesceneinput.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.MouseCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.mobstat.StatService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 鼠标控制界面
 */
public final class MouseControllerActivity extends SIBaseActivity implements INetCallBack,
        LoadingDialogFragment.OnTimeOutListener {

    private final static String TAG = "MouseControllerActivity";

    /**
     * Set to false after the first touchpad press in a SESSION_UDP session, so the help-tab report
     * is sent at most once per activity instance.
     */
    private boolean isFirstUse = true;

    /**
     * 鼠标按钮区域
     */
    private View mMouseButtons;

    /**
     * 左键
     */
    private ImageButton mLeftButton;

    /**
     * 右键
     */
    private ImageButton mRightButton;

    /**
     * 上滑
     */
    private ImageButton mUpButton;

    /**
     * 下滑
     */
    private ImageButton mDownButton;

    /**
     * 触摸板
     */
    private View mTouchpad;
    /**
     * 触摸板手势监听类
     */
    private GestureDetector mDetector;

    /**
     * Written on the main thread by onTouchListener and read by the repeat thread, so volatile
     * makes the thread see the release promptly.
     */
    private volatile boolean mIsUpLongClick = false;

    private volatile boolean mIsDownLongClick = false;

    /**
     * 顶部栏
     */
    private TextView mToolBarTextView;
    private TextView mTitle;

    /**
     * Set in onResume and read in onPause to report how long the screen stayed in front.
     */
    private long mEnterTime;

    /**
     * Last touchpad position that produced a move. It is only updated once a step passes the dp
     * threshold, so smaller steps add up until they cross it.
     */
    private float mPriorX;
    private float mPriorY;
    /**
     * Fingers down right now; mMaxFingers is the most seen since the first finger touched, and
     * together they pick the gesture type.
     */
    private int mFingers;
    private int mMaxFingers;
    /**
     * Set by any move past the threshold; a two-finger lift counts as a right click only while
     * this stays false.
     */
    private boolean mMoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 设置屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        super.onCreate(savedInstanceState);
        BDLog.i(mTag, "onCreate");
        if (savedInstanceState == null) {
            BDLog.i(TAG, "saved instance is null");
        } else {
            BDLog.i(TAG, "saved instance is not null");
        }

        setContentView(R.layout.activity_mouse_controller);

        // initView must run first: setListener and initToolbar use the views it looks up.
        initView();
        setListener();
        initToolbar();

        // Registers this activity for connection callbacks; onDestroy removes it again.
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        // EventBus throws if the same subscriber registers twice, so registration is guarded; the
        // subscriber methods below handle the events posted from network callbacks.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initView() {
        mToolBarTextView = (TextView) findViewById(R.id.text_center);
        mMouseButtons = findViewById(R.id.zone_mouse_buttons_new);
        // The initial visibility comes from GlobalData; later changes arrive through
        // mGlobalDataListener.
        mMouseButtons.setVisibility(GlobalData.INSTANCE.getIsShowMouseBtn() ? View.VISIBLE : View.GONE);
        mLeftButton = (ImageButton) findViewById(R.id.btn_mouse_left_new);
        mRightButton = (ImageButton) findViewById(R.id.btn_mouse_right_new);
        mUpButton = (ImageButton) findViewById(R.id.btn_mouse_up_new);
        mDownButton = (ImageButton) findViewById(R.id.btn_mouse_down_new);
        mTouchpad = findViewById(R.id.zone_mouse_touchpad_new);
    }

    private void setListener() {
        mDetector = new GestureDetector(this, new MyGestureListener());

        // Each button handler sends its command only while connected and the session is not
        // SESSION_MQTT; in any other state a tap does nothing.
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(21)
            public void onClick(View v) {
                if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                        SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                    BDLog.i(TAG, "Left");
                    // The key sound plays only for left and right clicks, and only when GlobalData
                    // has it turned on.
                    if (GlobalData.INSTANCE.getIsMouseClickPromote()) {
                        KeySoundManager.INSTANCE.play(0);
                    }
                    StatService.onEvent(MouseControllerActivity.this, "leftclick", "leftclick");
                    new MouseCommand().leftClick();
                }
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                        SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                    BDLog.i(TAG, "Right");
                    if (GlobalData.INSTANCE.getIsMouseClickPromote()) {
                        KeySoundManager.INSTANCE.play(0);
                    }
                    StatService.onEvent(MouseControllerActivity.this, "rightclick", "rightclick");
                    new MouseCommand().rightClick();
                }
            }
        });

        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                        SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                    BDLog.i(TAG, "up");
                    StatService.onEvent(MouseControllerActivity.this, "upclick", "upclick");
                    new MouseCommand().upClick();
                }
            }
        });

        mDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                        SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                    BDLog.i(TAG, "down");
                    StatService.onEvent(MouseControllerActivity.this, "downclick", "downclick");
                    new MouseCommand().downClick();
                }
            }
        });

        // The up and down buttons have both a click listener and this touch listener. Because
        // onTouch returns false, a short press still sends one scroll step through onClick as well
        // as starting the repeat thread.
        mUpButton.setOnTouchListener(onTouchListener);
        mDownButton.setOnTouchListener(onTouchListener);
        mTouchpad.setOnTouchListener(new MyTouchListener());

    }

    private void initToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(getString(R.string.str_return));
        mToolBarTextView.setText("鼠标控制");
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_left);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setBackgroundColor(this.getResources().getColor(R.color.colorTitle));
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The back arrow pops a fragment from the back stack if there is one and only finishes the
        // activity when the stack is empty. The title text below always finishes.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getSupportFragmentManager().popBackStack();
                        } else {
                            finish();
                        }
                    }
                }
        );

        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showClientQuitDlg() {
        // A local name that shadows the class TAG. It is used as the fragment tag, so the quit
        // dialog is found again instead of being built twice.
        final String TAG = "mouse_clientquit";
        AlertDialogFragment oldFragment = (AlertDialogFragment) getSupportFragmentManager().
                findFragmentByTag(TAG);
        if (oldFragment == null) {
            oldFragment = new AlertDialogFragment.Builder()
                    .setStyle(2)
                    .setTitle("已断开连接")
                    .setContent("您的电脑上已关闭袋鼠输入客户端")
                    .setSureText("知道了")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    })
                    .build();
            oldFragment.show(getSupportFragmentManager(), TAG);
        } else if (!oldFragment.isAdded()) {
            oldFragment.show(getSupportFragmentManager(), TAG);
        }
    }

    private static class ConnectQuitEvent {
    }

    /**
     * Runs on the main thread because onQuit may be called from a network thread and the dialog
     * needs the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleQuitEvent(ConnectQuitEvent event) {
        showClientQuitDlg();
    }

    @Override
    public void onConnecting() {
        BDLog.i(TAG, "onConnecting");
        // Posted rather than calling showLoading directly, so the dialog is created on the main
        // thread by handleConnectingEvent.
        EventBus.getDefault().post(new ConnectingEvent());
    }

    private static class ConnectingEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectingEvent(ConnectingEvent event) {
        showLoading();
    }

    @Override
    public void onDisconnect() {
        BDLog.i(TAG, "onDisconnect");
    }

    @Override
    public void onRemoteMsg(JsonObject msg) {
        BDLog.i(TAG, "onRemoteMsg");
    }

    @Override
    public void onConnectFailed() {
        BDLog.i(TAG, "onConnectFailed");
        // A failed connection or a remote disconnect closes the screen at once; onDisconnect and
        // onConnectLost only log.
        finish();
    }

    @Override
    public void onConnectLost() {
        BDLog.i(TAG, "onConnectLost");
    }

    @Override
    public void onConnectSuccess() {
        BDLog.i(TAG, "onConnectSuccess");
        // A connection that turns out to be SESSION_MQTT closes the screen, just as the button and
        // touchpad handlers ignore input in that session.
        if (SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_MQTT) {
            // mqtt 暂不支持鼠标
            BDLog.i(TAG, "mqtt 连接，退出");
            finish();
        }
    }

    @Override
    public void onRemoteDisconnect() {
        BDLog.i(TAG, "onRemoteDisconnect");
        finish();
    }

    @Override
    public void onErrorMsg(String msg) {
        BDLog.i(TAG, "onConnecting");
    }

    @Override
    public void onQuit() {
        BDLog.i(TAG, "onQuit");
        // The quit dialog is not shown here but through handleQuitEvent on the main thread.
        EventBus.getDefault().post(new ConnectQuitEvent());
    }

    private Runnable mUpButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs on its own thread and sends an upClick every 200 ms. It stops once
            // ACTION_UP or ACTION_CANCEL clears the flag, the connection is no longer connected,
            // or the session type becomes 3.
            while (mIsUpLongClick && SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                BDLog.i(TAG, "longup");
                new MouseCommand().upClick();
                // An interrupt is only printed and the loop goes on; the loop ends only when its
                // condition turns false.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private Runnable mDownButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Same loop as mUpButtonRunnable, driven by mIsDownLongClick and sending downClick.
            while (mIsDownLongClick && SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                BDLog.i(TAG, "longdown");
                new MouseCommand().downClick();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN starts a fresh repeat thread on every press. ACTION_UP or ACTION_CANCEL
            // clears the flag.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.getId() == R.id.btn_mouse_up_new) {
                    mIsUpLongClick = true;
                    new Thread(mUpButtonRunnable).start();
                } else if (v.getId() == R.id.btn_mouse_down_new) {
                    mIsDownLongClick = true;
                    new Thread(mDownButtonRunnable).start();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Clearing the flag ends the running loop after its current sleep, so at most one
                // more step may be sent after the finger lifts.
                if (v.getId() == R.id.btn_mouse_up_new) {
                    mIsUpLongClick = false;
                } else if (v.getId() == R.id.btn_mouse_down_new) {
                    mIsDownLongClick = false;
                }
            }
            return false;
        }
    };

    /**
     * Gets touchpad events from MyTouchListener after the finger counting is done. A confirmed
     * single tap sends leftClick and a double tap sends doubleClick, both only while connected and
     * not SESSION_MQTT.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                new MouseCommand().doubleClick();
                return super.onDoubleTap(e);
            } else {
                return false;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                new MouseCommand().leftClick();
                return super.onSingleTapConfirmed(e);
            } else {
                return false;
            }
        }
    }

    class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Outside a connected, non-SESSION_MQTT session the listener returns false and neither
            // the finger counts nor the GestureDetector see the event.
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        // A new gesture starts here: both counters go back to one, so what was
                        // counted in a previous gesture has no effect.
                        mFingers = 1;
                        mMaxFingers = 1;
                        mPriorX = event.getX();
                        mPriorY = event.getY();
                        mMoved = false;
                        if (isFirstUse &&
                                SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP) {
                            ReportHelper.reportMouseHelpTab(0);
                            isFirstUse = false;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mFingers++;
                        mMaxFingers++;
                        // tripleMoveStart is sent only when the third finger arrives without any
                        // finger having lifted before; for example, going 2 to 1 to 2 to 3 fingers
                        // gives mMaxFingers 4 and no start.
                        if (mFingers == 3 && mMaxFingers == 3) {
                            new MouseCommand().tripleMoveStart();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Only mFingers drops, so mMaxFingers still records the widest grip of the
                        // gesture; after a three-finger drag loses one finger, the 2 and 3 pair
                        // matches no move branch.
                        mFingers--;
                        break;
                    case MotionEvent.ACTION_UP:
                        mFingers = 0;
                        mPriorX = 0;
                        mPriorY = 0;
                        // A two-finger tap with no move past the threshold becomes rightClick.
                        // Every other lift, including one-finger taps and drags, sends
                        // tripleMoveEnd.
                        if (!mMoved && mMaxFingers == 2) {
                            new MouseCommand().rightClick();
                        } else {
                            new MouseCommand().tripleMoveEnd();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dX = event.getX() - mPriorX;
                        float dY = event.getY() - mPriorY;
                        // Two-finger gestures need 2 dp of movement before counting as moved, so a
                        // two-finger tap is less likely to be lost to finger jitter; all others
                        // need 1 dp.
                        int threshold = (mMaxFingers == 2) ? 2 : 1;
                        if (Math.abs(LocalDisplay.px2dp(dX)) >= threshold
                                || Math.abs(LocalDisplay.px2dp(dY)) >= threshold) {
                            mMoved = true;
                            mPriorX = event.getX();
                            mPriorY = event.getY();
                            if (mFingers == 1 && mMaxFingers == 1) {
                                // The cast binds before the division, so dX 10.7 becomes 10 and
                                // then 5, and dX -3.5 becomes -3 and then -1 because integer
                                // division truncates toward zero. Two-finger moves are sent
                                // unscaled, and three-finger moves are doubled after truncation
                                // (10.7 gives 20).
                                new MouseCommand().mouseMove((int) dX / 2, (int) dY / 2);
                            } else if (mFingers == 2 && mMaxFingers == 2) {
                                new MouseCommand().doubleMove((int) dX, (int) dY);
                            } else if (mFingers == 3 && mMaxFingers == 3) {
                                new MouseCommand().tripleMove((int) dX * 2, (int) dY * 2);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The detector sees every event, including those already used for moves, so taps
                // are found by its own timing rules alongside the finger counting above.
                mDetector.onTouchEvent(event);
                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            } else {
                return false;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate and onResume, so callbacks and events stop
        // reaching this activity once it is destroyed.
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
        GlobalData.INSTANCE.removeObserver(mGlobalDataListener);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

        mUpButtonRunnable = null;
        mDownButtonRunnable = null;
    }

    @Override
    protected void onPause() {
        SINetWorkHelper.INSTANCE.onPause();
        super.onPause();
        // Reports the time from the last onResume to this pause, in milliseconds from
        // System.currentTimeMillis.
        ReportHelper.reportMouseTabUseTime(System.currentTimeMillis() - mEnterTime);
    }

    /**
     * Only touches mMouseButtons when the changed key is "SHOW_MOUSE_BTN". GlobalData holds it
     * weakly, so this field keeps it; being one object, a later resume adds it no more, and
     * onDestroy removes it.
     */
    private final GlobalData.OnGlobalDataChangeListener mGlobalDataListener = new GlobalData.OnGlobalDataChangeListener() {
        @Override
        public void onDataChange(String strName) {
            if (strName.compareTo(GlobalData.SHOW_MOUSE_BTN) == 0) {
                BDLog.i(TAG, "Config SHOW_MOUSE_BTN changed");
                if (mMouseButtons != null) {
                    if (GlobalData.INSTANCE.getIsShowMouseBtn()) {
                        mMouseButtons.setVisibility(View.VISIBLE);
                    } else {
                        mMouseButtons.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // Joins the observer list and then checks the connection. While connecting, the loading
        // dialog is shown; a connected state shows nothing; any other state finishes the activity.
        SINetWorkHelper.INSTANCE.onResume();
        GlobalData.INSTANCE.addObserver(mGlobalDataListener);
        SINetWorkHelper.INSTANCE.onResume();
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTING) {
            showLoading();
        } else if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finish();
        }
        super.onResume();
        // The start time is taken on each resume, so every onPause reports only the latest visible
        // stretch.
        mEnterTime = System.currentTimeMillis();
    }

    private static class LoadingTimeoutEvent {

    }

    /**
     * The loading dialog calls this; the event moves the work to the main thread.
     */
    @Override
    public void onTimeOut() {
        EventBus.getDefault().post(new LoadingTimeoutEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoadingTimeoutEvent(LoadingTimeoutEvent event) {
        // After the timeout the dialog is closed, and the activity stays open only if the
        // connection is up and the session is not SESSION_MQTT.
        dismissLoading();
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            if (SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_MQTT) {
                BDLog.i(TAG, "TimeOut,发现已连接，但类型是 mqtt 退出");
                finish();
            }
        } else {
            finish();
        }
    }

    private void dismissLoading() {
        // Uses the same "connect" tag as showLoading. dismissAllowingStateLoss avoids the
        // exception a plain dismiss throws after the state has been saved.
        LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().
                findFragmentByTag("connect");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }

    private void showLoading() {
        BDLog.i(mTag, "showloading");
        // Nothing is shown while paused; onResume checks the state again and shows the dialog then
        // if still connecting.
        if (!isPause()) {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                BDLog.i(mTag, "had connected, so do show loading");
            } else {
                LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().
                        findFragmentByTag("connect");
                if (oldFragment == null) {
                    oldFragment = LoadingDialogFragment.newInstance(getResources().getString(R.string.str_connecting), 15000);
                    // The activity is the timeout listener, so onTimeOut runs when the dialog
                    // gives up.
                    oldFragment.setOnTimeOutListener(this);
                    oldFragment.show(getSupportFragmentManager(), "connect");
                } else if (!oldFragment.isAdded()) {
                    oldFragment.show(getSupportFragmentManager(), "connect");
                }
            }
        }
    }
}
