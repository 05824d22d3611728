/*
 * Drives a speech-input screen: a main toggle starts and stops recording through RooSpeech, while
 * delete and enter buttons send single or repeating SpeechCommand messages and notify the parent
 * InputFragment. The toggle's checked-change listener is the only place RooSpeech.start and
 * stopRecording are called. Touch, click, long-click, lifecycle, broadcast and network paths
 * mostly just flip the toggle, steered by the shared flags isHold and fromUI and the speech mode
 * read from GlobalData. After recording stops, a two-second ring animation runs, and its end
 * handler closes the session. Disconnect and quit callbacks are re-posted through EventBus so
 * their UI work runs on the main thread.
 */
package com.baidu.imesceneinput.fragment.input;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.CircularProgressDrawable;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.events.SpeechEvents;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.SpeechCommand;
import com.baidu.imesceneinput.speechinput.RooSpeech;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeechInputFragment extends PluginBaseFragment implements View.OnClickListener, INetCallBack{
    public static final String TAG = "SpeechInputFragment";
    /**
     * Request code passed to requestPermissions when the touch listener finds RECORD_AUDIO not
     * granted.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Two-second ring animation started after recording stops. Its end listener closes the speech
     * session, so both finishing and cancelling it have side effects (see prepareAnimation).
     */
    private Animator mRecognizingAnimator;

    private CircularProgressDrawable drawable;
    private TextView hint;
    private ToggleButton mainButton;
    private CheckBox mLanguageCheckBox;
    private TextView mLanguageFirst;
    private TextView mLanguageSecond;
    private TextView mLanguageThird;
    /**
     * True from a long press on the main button until the next ACTION_UP. It lets hold-to-talk
     * pass the start test in mode 1 and selects which op type is reported.
     */
    private boolean isHold = false;
    /**
     * Set true while the fragment is hidden or stopped, so programmatic unchecking skips the
     * recognizing animation and the state-2 command. Cleared on resume or when shown again.
     */
    private boolean fromUI = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    // 当前所选语言,0,普通话,1,广东话,2,英语,3,四川话
    private static final String[] LANGUAGES = {
            "普通话", "粤语", "英语", "四川话"};

    private View mDeleteButton;
    private View mEnterButton;
    /**
     * Copied from GlobalData and refreshed by an observer, onResume and onHiddenChanged. Mode 0 is
     * tap-to-toggle only, because a long press does not check the button. Mode 1 is hold-to-talk
     * only, because a plain tap is undone. Any other value allows both.
     */
    private int mSpeechMode;
    private ImageView microphoneIcon;
    /**
     * Seven volume frames. handleSpeechRmsEvent picks an index from 0 to 6, so its multiplier must
     * match this length.
     */
    private int[] mVolumeImgIds = {R.mipmap.voice_yinbo_2, R.mipmap.voice_yinbo_3,
            R.mipmap.voice_yinbo_4, R.mipmap.voice_yinbo_5,
            R.mipmap.voice_yinbo_6, R.mipmap.voice_yinbo_7,
            R.mipmap.voice_yinbo_8};

    /**
     * Each button gets one repeating Timer while it is held. The old timer is cancelled before a
     * new one is made, and both are cancelled in onDestroy.
     */
    private Timer mDeleteTimer = null;
    private Timer mEnterTimer = null;
    /**
     * Registered on the activity in onCreate and unregistered in onDestroy. The two calls must
     * stay paired, or unregisterReceiver throws.
     */
    private MyBroadcastReceiver mReceiver;

    @Override
    public int getPid() {
        return CommonDefine.PID_SPEECHINPUT;
    }

    public SpeechInputFragment() {
        super(false, true);
    }

    public static SpeechInputFragment newInstance() {
        SpeechInputFragment fragment = new SpeechInputFragment();
        // The bundle stays empty; this class reads no arguments from it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These registrations are undone in onDestroy. Until then the fragment receives network
        // callbacks, EventBus events and broadcasts, even while hidden or stopped.
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        EventBus.getDefault().register(this);
        //Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("com.android.deskclock.ALARM_ALERT");
        mReceiver = new MyBroadcastReceiver();
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistration happens while the activity is still attached. The timers are cancelled
        // last, so no further delete or enter task posts to the UI.
        EventBus.getDefault().unregister(this);
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
        if (mDeleteTimer != null) {
            mDeleteTimer.cancel();
        }
        if (mEnterTimer != null) {
            mEnterTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speech_input, container, false);
        // 初始化界面
        initView(view);

        // 设置监听
        setListener();

        // Read after the views and listeners are set up. The observer updates the mode only when
        // the changed name equals SPEECH_MODE and ignores other names.
        mSpeechMode = GlobalData.INSTANCE.getSpeechMode();
        GlobalData.INSTANCE.addObserver(new GlobalData.OnGlobalDataChangeListener() {
            @Override
            public void onDataChange(String strName) {
                if(strName.compareTo(GlobalData.SPEECH_MODE) == 0){
                    mSpeechMode = GlobalData.INSTANCE.getSpeechMode();
                    BDLog.i(TAG, "mode:%d", mSpeechMode);
                }
            }
        });

        return view;
    }

    /**
     * Shows the not-connected dialog unless one tagged inputfragmentdialog already exists, so
     * repeated touches do not stack dialogs. The sure button carries the cancel label and the
     * cancel button carries the connect label, so onCancel is the path that opens ConnectActivity,
     * while onSure does nothing.
     */
    private void showDisconnectDialog(){
        AlertDialogFragment fragment = (AlertDialogFragment)getChildFragmentManager().findFragmentByTag("inputfragmentdialog");
        if (fragment == null) {
            fragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        @Override
                        public void onCancel() {
                            startActivity(new Intent(getActivity(), ConnectActivity.class));
                        }

                    }).build();
            fragment.showAllowingStateLoss(getChildFragmentManager(), "inputfragmentdialog");
        }
    }

    /**
     * Unlike showDisconnectDialog, an existing fragment with this tag that is no longer added is
     * shown again rather than skipped.
     */
    private void shownetDisconnectDlg() {
        AlertDialogFragment fragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("speechdisconnect");
        if (fragment == null) {
            fragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setTitle("连接中断")
                    .setContent("当前网络发生变化，请检查网络设置后重试")
                    .setSureText("知道了")
                    .build();
            fragment.showAllowingStateLoss(getChildFragmentManager(), "speechdisconnect");
        } else {
            if (!fragment.isAdded()) {
                fragment.showAllowingStateLoss(getChildFragmentManager(), "speechdisconnect");
            }
        }
    }

    /**
     * Must run before setListener. It puts the integer tags the delete and enter touch listeners
     * unbox, and it creates drawable before prepareAnimation targets it.
     */
    private void initView(View view) {
        mainButton = (ToggleButton)view.findViewById(R.id.speech_btn_main);
        microphoneIcon = (ImageView) view.findViewById(R.id.img_speaker);

        mLanguageCheckBox = (CheckBox)view.findViewById(R.id.language_text_selected);
        mLanguageFirst = (TextView)view.findViewById(R.id.language_text1);
        mLanguageSecond = (TextView)view.findViewById(R.id.language_text2);
        mLanguageThird = (TextView)view.findViewById(R.id.language_text3);

        // The stored language indexes LANGUAGES directly, so it must be 0–3. It is reported once
        // for each view creation.
        int language = GlobalData.INSTANCE.getLanguage();
        mLanguageCheckBox.setText(LANGUAGES[language]);
        ReportHelper.reportLanguageSwitch(language);

        mDeleteButton = view.findViewById(R.id.btn_delete);
        mDeleteButton.setTag(0);
        mEnterButton = view.findViewById(R.id.btn_enter);
        mEnterButton.setTag(0);
        hint = (TextView)view.findViewById(R.id.speech_hint);
        ImageView recognizingImg = (ImageView) view.findViewById(R.id.speech_img_recognizing);
        drawable = new CircularProgressDrawable.Builder()
                .setRingWidth(10)
                .setRingColor(0xFFF6CA26)
                .create();
        drawable.setIndeterminate(true);
        mRecognizingAnimator = prepareAnimation();
        recognizingImg.setImageDrawable(drawable);

        // A tap on empty space goes to onClick, whose first step collapses the language list.
        view.findViewById(R.id.speech_root).setOnClickListener(this);



    }
    private void setListener() {
        //删除按钮事件
        mDeleteButton.setOnClickListener(this);
        // Ends auto-repeat on release or cancel. Tag 1 means a long press started the timer;
        // resetting the tag to 0 and cancelling stops the 150 ms sends and reports control type 2
        // once. Returning false leaves the view's own click and long-click handling intact.
        mDeleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputEvent = event.getActionMasked();
                if (inputEvent == MotionEvent.ACTION_UP || inputEvent == MotionEvent.ACTION_CANCEL) {
                    int state = (int) mDeleteButton.getTag();
                    if (state == 1) {
                        mDeleteButton.setTag(0);
                        if (mDeleteTimer != null) {
                            mDeleteTimer.cancel();
                            ReportHelper.reportAudioCtrl(2);
                        }
                    }
                }
                return false;
            }
        });
        // Starts a Timer that fires at once and then every 150 ms. Holding for one second gives
        // ticks at 0, 150, …, 900 ms, which is seven deletes.
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mDeleteTimer != null) {
                    mDeleteTimer.cancel();
                }
                mDeleteTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        SpeechCommand command = new SpeechCommand();
                        command.sendDelete();
                        // The TimerTask runs on the timer's own thread, so the parent fragment is
                        // touched only inside runOnUiThread. The cast requires the parent to be an
                        // InputFragment or null.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InputFragment inputFragment = (InputFragment)getParentFragment();
                                if (inputFragment != null) {
                                    inputFragment.onSpeechDelete();
                                }
                            }
                        });
                    }
                };
                mDeleteTimer.schedule(timerTask, 0, 150);
                // The tag is set after scheduling, and the touch listener cancels only when it
                // sees 1.
                mDeleteButton.setTag(1);
                return false;
            }
        });
        //确认按钮事件
        mEnterButton.setOnClickListener(this);
        // Same release handling as delete, but for the enter timer, reporting control type 1.
        mEnterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputEvent = event.getActionMasked();
                if (inputEvent == MotionEvent.ACTION_UP || inputEvent == MotionEvent.ACTION_CANCEL) {
                    int state = (int) mEnterButton.getTag();
                    if (state == 1) {
                        mEnterButton.setTag(0);
                        if (mEnterTimer != null) {
                            mEnterTimer.cancel();
                            ReportHelper.reportAudioCtrl(1);
                        }
                    }
                }
                return false;
            }
        });
        // Mirrors the delete long press, using sendEnter and onSpeechEnter at the same 150 ms
        // period.
        mEnterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mEnterTimer != null) {
                    mEnterTimer.cancel();
                }
                mEnterTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        SpeechCommand command = new SpeechCommand();
                        command.sendEnter();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InputFragment inputFragment = (InputFragment)getParentFragment();
                                if (inputFragment != null) {
                                    inputFragment.onSpeechEnter();
                                }
                            }
                        });
                    }
                };
                mEnterTimer.schedule(timerTask, 0, 150);
                mEnterButton.setTag(1);
                return false;
            }
        });


        mainButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    BDLog.i(TAG, "Mainbtn Checked");
                    // Without a connection it returns before sending anything or starting
                    // RooSpeech.
                    if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                        showDisconnectDialog();
                        BDLog.i(TAG, "Not connected, return directly");
                        return;
                    }
                    // Recording starts when the mode allows taps (not 1), when the press is a
                    // hold, or when fromUI is set. A tap in mode 1 reaches the else branch and
                    // unchecks, which re-enters this listener on the unchecked side; the same test
                    // fails there, so nothing is stopped.
                    if (mSpeechMode != 1
                            || isHold || fromUI) {
                        // Cancelling a running recognizing animation fires its end listener, which
                        // calls RooSpeech.stop. Doing this before start keeps the previous
                        // session's cleanup from stopping the new one.
                        mRecognizingAnimator.cancel();
                        SpeechCommand command = new SpeechCommand();
                        command.sendState(1);
                        if (isHold) {
                            ReportHelper.reportAudioOpType(1);
                        } else {
                            ReportHelper.reportAudioOpType(2);
                        }
                        RooSpeech.INSTANCE.start();
                        // Collapses the language list and hides the side controls while listening.
                        // The unchecked branch makes the controls visible again.
                        mLanguageCheckBox.setChecked(false);
                        mLanguageCheckBox.setVisibility(View.INVISIBLE);
                        mDeleteButton.setVisibility(View.INVISIBLE);
                        mEnterButton.setVisibility(View.INVISIBLE);
                        hint.setText(R.string.str_listening);
                    }
                    else{
                        mainButton.setChecked(false);
                    }
                } else {
                    BDLog.i(TAG, "Mainbtn Unchecked");
                    if (mSpeechMode != 1
                            || isHold || fromUI) {
                        // When fromUI is set, the animation and the state-2 command are skipped,
                        // but recording is still stopped and the hint updated.
                        if (!fromUI) {
                            mRecognizingAnimator.start();
                            SpeechCommand command = new SpeechCommand();
                            command.sendState(2);
                        }
                        RooSpeech.INSTANCE.stopRecording();
                        hint.setText(R.string.str_recognizing);
                        microphoneIcon.setImageResource(R.mipmap.voice_yinbo_0);
                        mLanguageCheckBox.setVisibility(View.VISIBLE);
                        mDeleteButton.setVisibility(View.VISIBLE);
                        mEnterButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Marks isHold. In mode 0 it returns false, so release still counts as a normal click and
        // toggles. In other modes it checks the button itself and returns true, so release does
        // not toggle a second time.
        mainButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED){
                    showDisconnectDialog();
                    return false;
                }
                BDLog.i(TAG, "Longclick");
                isHold = true;
                if (mSpeechMode != 0) {
                    mainButton.setChecked(true);
                    return true;
                }
                return false;
            }
        });

        mainButton.setOnTouchListener(new MyTouchListener());

        mainButton.setOnClickListener(this);



        // The three option labels are rebuilt before they are shown, so they always reflect the
        // current language.
        mLanguageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setLanguageText();
                    showLanguages();
                } else {
                    hideLanguages();
                }
            }
        });
        mLanguageFirst.setOnClickListener(this);
        mLanguageSecond.setOnClickListener(this);
        mLanguageThird.setOnClickListener(this);
    }

    /**
     * Runs before the toggle's own touch handling. It returns true, consuming the event, when
     * disconnected or on ACTION_DOWN without RECORD_AUDIO; the button's click, toggle and long
     * click then do not see it. While disconnected, each event calls showDisconnectDialog, and the
     * tag check keeps that to one dialog.
     */
    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = true;

            if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED){
                // 网络断开时
                showDisconnectDialog();
            }
            else {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                } else {

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // A hold ends by unchecking, which stops recording. isHold is cleared
                            // only afterwards, because the checked-change listener needs it still
                            // true to pass its test.
                            if (mSpeechMode != 0) {
                                if (isHold) {
                                    mainButton.setChecked(false);
                                }
                            }
                            isHold = false;
                            break;

                    }

                    ret = false;
                }
            }
            return ret;

        }
    }



    private void hideLanguages() {
        mLanguageFirst.setVisibility(View.GONE);
        mLanguageSecond.setVisibility(View.GONE);
        mLanguageThird.setVisibility(View.GONE);
    }

    private void showLanguages() {
        mLanguageFirst.setVisibility(View.VISIBLE);
        mLanguageSecond.setVisibility(View.VISIBLE);
        mLanguageThird.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the three option views with every language except the current one, storing each index
     * as the view's tag for onClick. lan=0 gives 1,2,3; lan=1 gives 0,2,3; lan=2 gives 0,1,3;
     * lan=3 gives 0,1,2.
     */
    private void setLanguageText() {
        int lan = GlobalData.INSTANCE.getLanguage();

        int first = lan == 0 ? 1 : 0;
        mLanguageFirst.setTag(first);
        mLanguageFirst.setText(LANGUAGES[first]);

        int second = lan <= 1 ? 2 : 1;
        mLanguageSecond.setTag(second);
        mLanguageSecond.setText(LANGUAGES[second]);

        int third = lan == 3 ? 2 : 3;
        mLanguageThird.setTag(third);
        mLanguageThird.setText(LANGUAGES[third]);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);



        // RooSpeech is stopped first, then the button is unchecked with fromUI set, so no
        // animation or state command follows. The hint is cleared last, overwriting the
        // recognizing text the listener just set. The null check covers a hide before the view
        // exists.
        if (hidden) {
            BDLog.i(TAG, "onHiddenChanged hidden");
            RooSpeech.INSTANCE.stop();
            if (mainButton != null) {
                fromUI = true;
                mainButton.setChecked(false);
                mLanguageCheckBox.setChecked(false);
                hint.setText("");
            }
        } else {
            BDLog.i(TAG, "onHiddenChanged not hidden");
            mSpeechMode = GlobalData.INSTANCE.getSpeechMode();
            fromUI = false;
        }
    }

    @Override
    public void onResume() {
        BDLog.i(TAG, "onResume");
        super.onResume();

        // Mode 0 gets the speech_btn_main_select_a background and every other mode the plain
        // selector. Clearing fromUI lets user toggles take the normal stop path again.
        mSpeechMode = GlobalData.INSTANCE.getSpeechMode();
        if (mainButton != null) {
            if (mSpeechMode == 0) {
                mainButton.setBackgroundResource(R.drawable.speech_btn_main_select_a);
            } else {
                mainButton.setBackgroundResource(R.drawable.speech_btn_main_select);
            }
        }
        fromUI = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        BDLog.i(TAG, "onStop");
        // fromUI is set before unchecking, so stopping here neither starts the animation nor sends
        // state 2.
        fromUI = true;
        mainButton.setChecked(false);
        mLanguageCheckBox.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        // Any click other than one on the checkbox first unchecks it, which collapses the language
        // list.
        if (v != mLanguageCheckBox) {
            mLanguageCheckBox.setChecked(false);
        }
        if (v == mDeleteButton) {

            // When connected, a single tap reports control type 2, sends one delete and notifies
            // the parent. When disconnected, it only shows the dialog.
            if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED){
                showDisconnectDialog();
            }
            else {
                ReportHelper.reportAudioCtrl(2);

                SpeechCommand command = new SpeechCommand();
                command.sendDelete();
                InputFragment inputFragment = (InputFragment)getParentFragment();
                if (inputFragment != null) {
                    inputFragment.onSpeechDelete();
                }
            }
        } else if (v == mEnterButton) {
            if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED){
                showDisconnectDialog();
            }
            else {
                ReportHelper.reportAudioCtrl(1);
                SpeechCommand command = new SpeechCommand();
                command.sendEnter();
                InputFragment inputFragment = (InputFragment)getParentFragment();
                if (inputFragment != null) {
                    inputFragment.onSpeechEnter();
                }
            }
        } else if (v == mainButton) {
            // In mode 1 a tap never starts recording, so the click shows the too-short toast and
            // sends error state 10. A hold does not get here, because its long click returned
            // true.
            if (mSpeechMode == 1) {
                ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "说话时间太短", Toast.LENGTH_SHORT);
                SpeechCommand command = new SpeechCommand();
                command.sendErrorState(10);
            }
        } else if (v == mLanguageFirst || v == mLanguageSecond || v == mLanguageThird) {
            // The tag is the LANGUAGES index set by setLanguageText. It is reported, saved to
            // GlobalData and shown on the checkbox.
            int tag = (int)v.getTag();
            ReportHelper.reportLanguageSwitch(tag);
            GlobalData.INSTANCE.setLanguage(tag);
            mLanguageCheckBox.setText(LANGUAGES[tag]);
        }
    }

    // 断开连接
    private static class ConnectDisConnectEvent{}

    /**
     * fromUI is not changed here. If the button was checked, unchecking can still start the
     * recognizing animation and send state 2 before the hidden controls are restored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handledConnectEvent(ConnectDisConnectEvent event) {
        RooSpeech.INSTANCE.stop();
        mainButton.setChecked(false);
        mLanguageCheckBox.setChecked(false);
        hint.setText("");

        mLanguageCheckBox.setVisibility(View.VISIBLE);
        mEnterButton.setVisibility(View.VISIBLE);
        mDeleteButton.setVisibility(View.VISIBLE);
    }

    // 客户端退出
    private static class ConnectClientQuitEvent{}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleQuitEvent(ConnectClientQuitEvent event){
        RooSpeech.INSTANCE.stop();
        mainButton.setChecked(false);
        mLanguageCheckBox.setChecked(false);
        hint.setText("");

        mLanguageCheckBox.setVisibility(View.VISIBLE);
        mEnterButton.setVisibility(View.VISIBLE);
        mDeleteButton.setVisibility(View.VISIBLE);
    }



    @Override
    public void onRemoteDisconnect() {
        // Re-posted as a private event so the reset runs on the main thread through
        // ThreadMode.MAIN.
        EventBus.getDefault().post(new SpeechInputFragment.ConnectDisConnectEvent());
    }

    @Override
    public void onQuit() {
        EventBus.getDefault().post(new SpeechInputFragment.ConnectClientQuitEvent());
    }

    @Override
    public void onErrorMsg(String msg) {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onConnectLost() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onNetstateChange(boolean available) {
        // Only loss of network is handled, with the same reset as the disconnect handler, called
        // directly rather than through EventBus.
        if(!available) {
            RooSpeech.INSTANCE.stop();
            mainButton.setChecked(false);
            mLanguageCheckBox.setChecked(false);
            hint.setText("");

            mLanguageCheckBox.setVisibility(View.VISIBLE);
            mEnterButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRemoteMsg(JsonObject msg) {

    }

    /**
     * Builds a set holding one 2000 ms animation of drawable's progress from 0 to 360. Its end
     * listener also runs when a running animation is cancelled. It sends state 0 only while the
     * fragment is not hidden, then stops RooSpeech, resets the progress to 0 and clears the hint.
     */
    private Animator prepareAnimation() {
        AnimatorSet animation = new AnimatorSet();
        ObjectAnimator indeterminateAnimation = ObjectAnimator.ofFloat(drawable,
                "progress", 0, 360f);
        indeterminateAnimation.setDuration(2000);
        indeterminateAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BDLog.i(TAG, "onAnimationEnd");
                if (!isHidden()) {
                    SpeechCommand command = new SpeechCommand();
                    command.sendState(0);
                }
                RooSpeech.INSTANCE.stop();
                drawable.setProgress(0f);
                hint.setText("");
            }
        });
        animation.play(indeterminateAnimation);
        return animation;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechErrorEvent(SpeechEvents.SpeechErrorEvent event) {
        // Any speech error first cancels the animation, which runs its end handler. Only code 9
        // also unchecks, clears the hint and shows the microphone warning once, keyed by the
        // nopermission tag.
        mRecognizingAnimator.cancel();
        if (event.getErrcode() == 9) {
            mainButton.setChecked(false);
            hint.setText("");

            if (getChildFragmentManager().findFragmentByTag("nopermission") == null)  {
                AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                        .setStyle(AlertDialogFragment.DIALOG_WARNING)
                        .setTitle("无法使用麦克风")
                        .setContent("请在系统设置中允许访问麦克风")
                        .setSureText("知道了")
                        .build();
                fragment.showAllowingStateLoss(getChildFragmentManager(), "nopermission");
            } else {
                BDLog.i(TAG, "fragment exists");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechRmsEvent(SpeechEvents.SpeechRmsEvent event) {
        // Only animates while checked, and the frame is random. Math.random()*7 lies in [0,7), so
        // the cast gives 0–6; for example 0.93*7=6.51 gives 6.
        boolean listenState = mainButton.isChecked();
        if (listenState) {
            int index = (int) (Math.random() * 7);
            microphoneIcon.setImageResource(mVolumeImgIds[index]);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechRecognizeFinishEvent(SpeechEvents.SpeechRecognizeFinishEvent event) {
        String sRes = event.getResult();
        int type = event.getType();
        // A result equal to the literal "@error" is not forwarded. Any other result goes to the
        // parent with its type, and the hint is cleared either way.
        if (!"@error".equals(event.getResult())) {
            InputFragment inputFragment = (InputFragment)getParentFragment();
            if (inputFragment != null) {
                inputFragment.onSpeechUpScreem(sRes, type);
            }
        }

        hint.setText("");
    }

    /**
     * A phone-state or alarm broadcast only unchecks the main button. With fromUI unchanged, the
     * listener runs the normal stop path; the null check covers broadcasts before the view exists.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BDLog.i(TAG, "onReceive");
            if (mainButton != null) {
                mainButton.setChecked(false);
            }
        }
    }
}
