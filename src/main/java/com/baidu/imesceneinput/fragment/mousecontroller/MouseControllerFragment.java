/*
 * Turns a touchpad area and two buttons into remote mouse commands, and hosts a player control
 * view whose state follows incoming plugin messages. Clicks and touch gestures are forwarded only
 * while the network is connected and the session type is not MQTT. Under a connected MQTT session
 * a dismissable banner is shown instead; detectBanner re-checks this on view creation, resume,
 * unhide and network change. Touch handling keeps finger counts and the last position in fields
 * across the events of one gesture, maps one-, two- and three-finger drags to different move
 * commands, and passes each accepted event to a GestureDetector for taps. A GlobalData observer
 * and the lifecycle callbacks show or hide the mouse-button row according to the show-mouse-button
 * setting.
 */
package com.baidu.imesceneinput.fragment.mousecontroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.customerview.PlayerControllerView;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.MouseCommand;
import com.baidu.imesceneinput.net.command.PlayerCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.mobstat.StatService;
import com.google.gson.JsonObject;

/**
 * Pc控
 */
@Deprecated
public class MouseControllerFragment extends PluginBaseFragment {

    public static final String TAG = "MouseControllerFragment";

    private final static String ARG_PARAM1 = "param1";
    private final static String ARG_PARAM2 = "param2";

    private Context mContext;
    private ImageButton mCannotUseBtn;
    private FrameLayout mCanNotUseMouse;
    private View mMouseButtons;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private View mTouchpad;
    private GestureDetector mDetector;

    /**
     * The position where the last accepted move happened. Deltas are measured from here, and it
     * only advances when a move passes the threshold, so slow drags add up until they count.
     */
    private float mPriorX;
    private float mPriorY;
    private boolean mMoved;
    /**
     * mFingers is the number of pointers down now, and mMaxFingers is the most seen in the current
     * gesture. Each drag mode needs both to match, so a gesture that drops from three fingers to
     * two does not turn into a two-finger move.
     */
    private int mFingers;
    private int mMaxFingers;

    private PlayerControllerView mPlayerControllerView;
    private RadioGroup mDots;
    private ViewPager viewPager;
    private LinearLayout mCanNotUsePlayer;
    private Button mCanNotUsePlayerBtn;

    /**
     * Set when the MQTT banner's close button is pressed, so detectBanner keeps the banner hidden.
     * It is cleared on disconnect, so the banner shows again on the next MQTT connection.
     */
    private boolean hadClickCanNotUseMouse = false;

    public static MouseControllerFragment newInstance() {
        MouseControllerFragment fragment = new MouseControllerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MouseControllerFragment() {
        super(false, false);
        BDLog.i(TAG, "new mouseControllerFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayerControllerView != null) {
            mPlayerControllerView.onDestroy();
        }
    }

    /**
     * True only when the launch count is 1. The first touch-down in a UDP session reports the
     * mouse help tab once and then clears it.
     */
    private boolean isFirstUse = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BDLog.i(TAG, "on create");
        if (savedInstanceState == null) {
            BDLog.i(TAG, "saved instance is null");
        } else {
            BDLog.i(TAG, "saved instance is not null");
        }
        mContext = getContext();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "on create view");
        if (savedInstanceState == null) {
            BDLog.i(TAG, "saved instance is null");
        } else {
            BDLog.i(TAG, "saved instance is not null");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mouse_controller, container, false);
        BDLog.i(TAG, "LaunchTimes:%d", GlobalData.INSTANCE.getLaunchTimes());
        if (GlobalData.INSTANCE.getLaunchTimes() == 1) {
            BDLog.i(TAG, "firstLaunch");
            isFirstUse = true;
        }

        // initView must run first, because setListener dereferences mLeftButton, mRightButton and
        // mTouchpad, which initView assigns.
        initView(view);
        setListener();

        //监听数据的变化
        GlobalData.INSTANCE.addObserver(new GlobalData.OnGlobalDataChangeListener() {
            @Override
            public void onDataChange(String strName) {
                // Only a change of the SHOW_MOUSE_BTN entry is handled; compareTo returning 0
                // means the names are equal. The null check covers the case where the row was not
                // found in the layout.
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
        });
        return view;
    }

    @Override
    public int getPid() {
        return CommonDefine.PID_MOUSECONTROL;
    }

    @Override
    public void onPluginMsg(JsonObject jsonObject) {
        //设置播放器参数
        try {
            // A "vediostate" value of 1 marks the PC player as ready and hides the
            // can't-use-player panel. Any other value only updates the view. If a key is missing
            // or not a number, the exception is caught below and the message is dropped.
            if (jsonObject.get("msg").getAsString().compareTo("vediostate") == 0 &&
                    mPlayerControllerView != null) {
                int vedio = jsonObject.get("vediostate").getAsInt();
                mPlayerControllerView.setPcPlayerOk(vedio == 1);

                if (vedio == 1) {
                    onHiddenCanNotUseView(true);
                }

            }
            // "demovedio" only updates the radio state of the player view; 1 means ok and any
            // other value means not ok.
            if (jsonObject.get("msg").getAsString().compareTo("demovedio") == 0 &&
                    mPlayerControllerView != null) {
                int vedio = jsonObject.get("demovedio").getAsInt();
                BDLog.i(TAG, "DemoState :%d", vedio);
                mPlayerControllerView.setPcRadioOk(vedio == 1 ? true : false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initView(View view) {
        mMouseButtons = view.findViewById(R.id.zone_mouse_buttons);
        mCanNotUseMouse = (FrameLayout) view.findViewById(R.id.can_not_use_mouse);
        mCannotUseBtn = (ImageButton) view.findViewById(R.id.can_not_use_nouse_close);
        mCannotUseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the banner's layout space, while detectBanner uses GONE. The
                // flag stops later detectBanner calls from showing the banner again.
                mCanNotUseMouse.setVisibility(View.INVISIBLE);
                hadClickCanNotUseMouse = true;
            }
        });
        //进入不能使用鼠标
        detectBanner();

        mLeftButton = (ImageButton) view.findViewById(R.id.btn_mouse_left);
        mRightButton = (ImageButton) view.findViewById(R.id.btn_mouse_right);
        mTouchpad = view.findViewById(R.id.zone_mouse_touchpad);

        // The player view gets the child fragment manager and a reference to this fragment. The
        // close button below hides the can't-use-player panel in the same way a ready video state
        // does.
        mPlayerControllerView = (PlayerControllerView) view.findViewById(R.id.player);
        mPlayerControllerView.setFragmentManager(getChildFragmentManager());
        mPlayerControllerView.setFatherFragment(this);

        mCanNotUsePlayer = (LinearLayout) view.findViewById(R.id.can_not_use_player);
        mCanNotUsePlayerBtn = (Button) view.findViewById(R.id.can_not_use_player_close);
        mCanNotUsePlayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHiddenCanNotUseView(true);
            }
        });


    }

    /**
     * true sets the panel INVISIBLE and false sets it VISIBLE. It is called from the close button,
     * from a ready video state and on disconnect.
     */
    public void onHiddenCanNotUseView(boolean hidden) {
        if (hidden) mCanNotUsePlayer.setVisibility(View.INVISIBLE);
        else {
            mCanNotUsePlayer.setVisibility(View.VISIBLE);
        }
    }


    private void setListener() {
        // The detector only sees events that MyTouchListener accepts, so taps are also limited to
        // a connected, non-MQTT session.
        mDetector = new GestureDetector(getActivity(), new MyGestureListener());

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // Same gate as the touchpad. The click sound plays only when the click-prompt
                // setting is on, and the event is also logged to the statistics service.
                if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                        SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                    BDLog.i(TAG, "Left");
                    if (GlobalData.INSTANCE.getIsMouseClickPromote()) {
                        KeySoundManager.INSTANCE.play(0);
                    }
                    StatService.onEvent(mContext, "leftclick", "leftclick");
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
                    StatService.onEvent(null, "rightclick", "rightclick");
                    new MouseCommand().rightClick();
                }
            }
        });
        mTouchpad.setOnTouchListener(new MyTouchListener());
    }

    /**
     * Re-applies the banner and button-row visibility, because the network or settings may have
     * changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        detectBanner();
        if (mMouseButtons != null) {
            if (GlobalData.INSTANCE.getIsShowMouseBtn()) {
                mMouseButtons.setVisibility(View.VISIBLE);
            } else {
                mMouseButtons.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, it asks for the video state again and re-applies the
        // button-row and banner visibility.
        if (!hidden) {
            new PlayerCommand().queryVideoState();
            if (mMouseButtons != null) {
                if (GlobalData.INSTANCE.getIsShowMouseBtn()) {
                    mMouseButtons.setVisibility(View.VISIBLE);
                } else {
                    mMouseButtons.setVisibility(View.GONE);
                }
            }
            detectBanner();
        }
    }

    private void detectBanner() {
        // The banner shows only when all three hold: MQTT session, connected, and not closed by
        // the user. For example, a connected UDP session or a disconnected MQTT one both give
        // GONE.
        if (SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_MQTT && !hadClickCanNotUseMouse &&
                SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            mCanNotUseMouse.setVisibility(View.VISIBLE);
        } else {
            mCanNotUseMouse.setVisibility(View.GONE);

        }
    }

    @Override
    public void onNetstateChange(boolean isConnect) {
        if (isConnect) {
            // On connect, the video state is queried only while the VIDEO_MASK bit of the guide
            // mask is clear.
            if ((GlobalData.INSTANCE.getShowGuidMask() & GlobalData.VIDEO_MASK) == 0) {
                new PlayerCommand().queryVideoState();
            }
        } else {
            // On disconnect, the banner is re-armed, any open "showguidevideo" dialog is
            // dismissed, and the can't-use-player panel is hidden.
            hadClickCanNotUseMouse = false;

            AlertDialogFragment oldFragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("showguidevideo");
            if (oldFragment != null && oldFragment.isAdded()) {
                // dismissAllowingStateLoss lets the dismiss go ahead even if this callback arrives
                // after the state was saved. Clearing only the VIDEO_MASK bit leaves the other
                // guide bits untouched, and lets the next connect query the video state again.
                oldFragment.dismissAllowingStateLoss();

                int mask = GlobalData.INSTANCE.getShowGuidMask();
                GlobalData.INSTANCE.setShowGuidMask(mask & (~GlobalData.VIDEO_MASK));
            }

            onHiddenCanNotUseView(true);
        }

        // Runs after both branches, so the banner follows the new connection state either way.
        detectBanner();
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only for a single tap that is not part of a double tap, and sends a left
            // click. Returning false when the gate fails has no effect, because onTouch ignores
            // the detector's result.
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                new MouseCommand().leftClick();
                return super.onSingleTapConfirmed(e);
            } else {
                return false;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                // A double tap sends one doubleClick command, not two left clicks.
                new MouseCommand().doubleClick();
                return super.onDoubleTap(e);
            } else {
                return false;
            }
        }
    }

    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                    SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
                // getActionMasked separates extra fingers going down or up from the first finger's
                // down and up.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN starts a new gesture, so the counts, the last position and
                        // the moved flag are reset.
                        mFingers = 1;
                        mMaxFingers = 1;
                        mPriorX = event.getX();
                        mPriorY = event.getY();
                        mMoved = false;
                        if (isFirstUse && SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP) {
                            ReportHelper.reportMouseHelpTab(0);
                            isFirstUse = false;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        mFingers++;
                        mMaxFingers = Math.max(mMaxFingers, mFingers);
                        // The three-finger drag starts only on the down that brings the count to
                        // exactly three, with no more fingers seen before in this gesture.
                        if (mFingers == 3 && mMaxFingers == 3) {
                            new MouseCommand().tripleMoveStart();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The delta uses the first pointer's coordinates, measured from the last
                        // accepted position.
                        float x = event.getX() - mPriorX;
                        float y = event.getY() - mPriorY;
                        // The threshold is 1 dp, or 2 dp for two-finger gestures. A move below it
                        // on both axes is skipped without updating the last position. For example,
                        // a one-finger delta of 0.6 dp by 0.4 dp is ignored, and a later total of
                        // 1.2 dp passes.
                        int pxRange = 1;
                        if (mMaxFingers == 2) {
                            pxRange = 2;
                        }
                        // ignore movements below the threshold
                        if (Math.abs(LocalDisplay.px2dp(x)) < pxRange && Math.abs(LocalDisplay.px2dp(y)) < pxRange) {
                            break;
                        }
                        mMoved = true;
                        mPriorX = event.getX();
                        mPriorY = event.getY();
                        if (mFingers == 1 && mMaxFingers == 1) {
                            // The cast binds before the division, so x = 5.8 px becomes 5 and then
                            // 2. One finger sends half the delta, two send the raw delta, and
                            // three send double. Mixed counts still set mMoved and advance the
                            // position, but send nothing.
                            new MouseCommand().mouseMove((int) x / 2, (int) y / 2);
                        } else if (mFingers == 2 && mMaxFingers == 2) {
                            new MouseCommand().doubleMove((int) x, (int) y);
                        } else if (mFingers == 3 && mMaxFingers == 3) {
                            new MouseCommand().tripleMove((int) x * 2, (int) y * 2);
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // mMaxFingers is not lowered here, so the gesture keeps its highest finger
                        // count until the next ACTION_DOWN.
                        mFingers--;
                        break;

                    case MotionEvent.ACTION_UP:
                        mFingers = 0;
                        mPriorX = 0;
                        mPriorY = 0;
                        // A two-finger touch that never passed the threshold becomes a right
                        // click. Every other gesture, including one-finger taps, sends
                        // tripleMoveEnd.
                        if (!mMoved && mMaxFingers == 2) {
                            new MouseCommand().rightClick();
                        } else {
                            new MouseCommand().tripleMoveEnd();
                        }
                        break;
                }

                // The detector runs after the custom handling. Returning true keeps the rest of
                // the gesture coming to this view, while returning false on ACTION_DOWN makes
                // Android stop delivering that gesture here.
                mDetector.onTouchEvent(event);
                return true;
            } else {
                return false;
            }

        }
    }
}
