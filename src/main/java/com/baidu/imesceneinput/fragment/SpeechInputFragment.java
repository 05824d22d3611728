/*
 * Drives a speech-input screen: a toggle button starts and stops recording through RooSpeech and
 * tells the peer its state via SpeechCommand, while the delete and enter buttons send single or
 * repeating key commands. Checking the toggle starts listening; unchecking stops recording and
 * runs a two-second ring animation whose end resets the hint and stops the recognizer. The fields
 * isHold and fromUI, together with the speech mode read from GlobalData, decide whether a check
 * change is acted on. Lifecycle hooks, a broadcast receiver and network loss all uncheck the
 * button. EventBus handlers on the main thread update the volume icon, the hint and an error
 * dialog, and a pop-up list picks one of four languages.
 */
package com.baidu.imesceneinput.fragment;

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
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.CircularProgressDrawable;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.events.SpeechEvents;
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

public class SpeechInputFragment extends PluginBaseFragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = "SpeechInputFragment";

    private TextView hint;
    private ToggleButton mainButton;
    private CheckBox mLanguageCheckBox;
    private TextView mLanguageFirst, mLanguageSecond, mLanguageThird;
    private ImageView microphoneIcon;
    private View mDeleteButton, mEnterButton;
    /**
     * Set by a long press on the main button and cleared on the next ACTION_UP; it lets the check
     * listener act in speech mode 1.
     */
    private boolean isHold = false;
    /**
     * True while the fragment is being hidden or stopped, so the check listener stops recording in
     * any mode but skips the recognizing animation and the state message.
     */
    private boolean fromUI = false;

    /**
     * Seven volume frames; handleSpeechRmsEvent picks one of them at random for each event.
     */
    private int[] mVolumeImgIds = {R.mipmap.voice_yinbo_2, R.mipmap.voice_yinbo_3,
            R.mipmap.voice_yinbo_4, R.mipmap.voice_yinbo_5,
            R.mipmap.voice_yinbo_6, R.mipmap.voice_yinbo_7,
            R.mipmap.voice_yinbo_8};
    private final static int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * Indexed by the language value kept in GlobalData, so that value must stay within 0..3.
     */
    private static final String[] LANGUAGES = {"普通话", "粤语", "英语", "四川话"};

    private CircularProgressDrawable drawable;
    private Animator mRecognizingAnimator;

    /**
     * Repeating timers created by long presses; each one is replaced on a new long press and
     * cancelled on release or in onDestroy.
     */
    private Timer mDeleteTimer = null;//长按删除键
    private Timer mEnterTimer = null;
    private MyBroadcastReceiver mReceiver;

    /**
     * Copy of GlobalData's speech mode, refreshed on create, on data change, on resume and when
     * shown again. In mode 1 a check starts recording only after a long press; in mode 0 a long
     * press does not check the button.
     */
    private int mSpeechMode;

    /**
     * The arguments bundle is empty; the fragment reads its settings from GlobalData instead.
     */
    public static SpeechInputFragment newInstance() {
        SpeechInputFragment fragment = new SpeechInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SpeechInputFragment() {
        super(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister calls in onDestroy.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("com.android.deskclock.ALARM_ALERT");
        mReceiver = new MyBroadcastReceiver();
        // Phone-state and alarm broadcasts reach MyBroadcastReceiver, which unchecks the main
        // button.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
        // Cancelling stops any repeating delete or enter commands that would otherwise keep
        // running after the fragment is gone.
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
        final View view = inflater.inflate(R.layout.fragment_speech_input, container, false);
        initView(view);
        setListener();
        mSpeechMode = GlobalData.getInstance().getSpeechMode();
        // The observer keeps mSpeechMode in step when the mode is changed elsewhere; changes to
        // other data names are ignored.
        GlobalData.getInstance().addObserver(new GlobalData.OnGlobalDataChangeListener() {
            @Override
            public void onDataChange(String strName) {
                if (strName.compareTo(GlobalData.SPEECH_MODE) == 0) {
                    mSpeechMode = GlobalData.getInstance().getSpeechMode();

                    BDLog.i(TAG, "mode:%d", mSpeechMode);
                }
            }
        });
        return view;
    }

    private void initView(View view) {
        mainButton = (ToggleButton) view.findViewById(R.id.speech_btn_main);
        microphoneIcon = (ImageView) view.findViewById(R.id.img_speaker);

        mLanguageCheckBox = (CheckBox) view.findViewById(R.id.language_text_selected);
        mLanguageFirst = (TextView) view.findViewById(R.id.language_text1);
        mLanguageSecond = (TextView) view.findViewById(R.id.language_text2);
        mLanguageThird = (TextView) view.findViewById(R.id.language_text3);
        int language = GlobalData.getInstance().getLanguage();
        // The collapsed checkbox shows the current language; the other three are filled in by
        // setLanguageText when the list opens.
        mLanguageCheckBox.setText(LANGUAGES[language]);

        mDeleteButton = view.findViewById(R.id.btn_delete);
        // Tag 0 means no repeat is running; the long-click handler sets it to 1 so the touch
        // listener knows to cancel the timer on release.
        mDeleteButton.setTag(0);
        mEnterButton = view.findViewById(R.id.btn_enter);
        mEnterButton.setTag(0);

        hint = (TextView) view.findViewById(R.id.speech_hint);
        ImageView recognizingImg = (ImageView) view.findViewById(R.id.speech_img_recognizing);
        drawable = new CircularProgressDrawable.Builder()
                .setRingWidth(10)
                .setRingColor(0xFFF6CA26)
                .create();
        drawable.setIndeterminate(true);
        // Must follow the drawable assignment, since prepareAnimation animates the drawable field.
        mRecognizingAnimator = prepareAnimation();
        recognizingImg.setImageDrawable(drawable);

        // Tapping the background reaches onClick, which collapses the language list.
        view.findViewById(R.id.speech_root).setOnClickListener(this);
    }

    private void setListener() {
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Only a release after a long press (tag 1) stops the repeat and reports it; an
                // ordinary tap leaves the timer alone. Returning false keeps the view's own click
                // and long-click handling.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) &&
                        (int)mDeleteButton.getTag() == 1) {
                    mDeleteButton.setTag(0);
                    if (mDeleteTimer != null) {
                        mDeleteTimer.cancel();
                        ReportHelper.reportAudioCtrl(2);
                    }
                }
                return false;
            }
        });
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mDeleteTimer != null) {
                    mDeleteTimer.cancel();
                }
                // Fires sendDelete at once and then every 150 ms on the timer thread until release
                // or destroy.
                mDeleteTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        new SpeechCommand().sendDelete();
                    }
                };
                mDeleteTimer.schedule(timerTask, 0, 150);
                mDeleteButton.setTag(1);
                return false;
            }
        });


        mEnterButton.setOnClickListener(this);
        // Mirrors the delete button: a release after a long press cancels the repeating enter
        // timer and reports control 1 instead of 2.
        mEnterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) &&
                        (int)mEnterButton.getTag() == 1) {
                    mEnterButton.setTag(0);
                    if (mEnterTimer != null) {
                        mEnterTimer.cancel();
                        ReportHelper.reportAudioCtrl(1);
                    }
                }
                return false;
            }
        });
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
                        new SpeechCommand().sendEnter();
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
                // Without a connection the change is ignored, so the button's checked state can
                // differ from the recorder's.
                if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    BDLog.i(TAG, "Not connected, return directly");
                    return;
                }
                if (isChecked) {
                    BDLog.i(TAG, "Mainbtn Checked");

                    // Starts in any mode except 1; in mode 1 only after a long press (isHold) or
                    // while fromUI is set. Example: a plain tap in mode 1 toggles the button to
                    // checked, lands in the else branch and is reverted, and onClick then shows
                    // the toast.
                    if (mSpeechMode != 1 || isHold || fromUI) {
                        // Any running recognizing animation is cancelled before state 1 is sent
                        // and recording starts; the op-type report is 1 for a held press and 2
                        // otherwise.
                        mRecognizingAnimator.cancel();
                        new SpeechCommand().sendState(1);
                        if (isHold) {
                            ReportHelper.reportAudioOpType(1);
                        } else {
                            ReportHelper.reportAudioOpType(2);
                        }
                        RooSpeech.INSTANCE.start();
                        mLanguageCheckBox.setChecked(false);
                        mLanguageCheckBox.setVisibility(View.INVISIBLE);
                        hint.setText(R.string.str_listening);
                    } else {
                        mainButton.setChecked(false);
                    }

                } else {
                    BDLog.i(TAG, "Mainbtn Unchecked");
                    // Same gate as above. When fromUI is set, recording is stopped without the
                    // recognizing animation or state 2, so no wait for a result is shown.
                    if (mSpeechMode != 1 || isHold || fromUI) {
                        if (!fromUI) {
                            // The animation lasts two seconds; its end handler in prepareAnimation
                            // sends state 0 and stops RooSpeech.
                            mRecognizingAnimator.start();
                            new SpeechCommand().sendState(2);
                        }
                        RooSpeech.INSTANCE.stopRecording();
                        hint.setText(R.string.str_recognizing);
                        microphoneIcon.setImageResource(R.mipmap.voice_yinbo_0);
                        mLanguageCheckBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mainButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                if (SINetWorkHelper
                        .getInstance().getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                    BDLog.i(TAG, "Longclick");
                    isHold = true;
                    // In mode 0 the long press only sets isHold and returns false, so the release
                    // is handled as a normal click toggle; in other modes the button is checked
                    // now and the long press is consumed, so no click follows it.
                    if (mSpeechMode != 0) {
                        mainButton.setChecked(true);
                        result = true;
                    }
                }
                return result;
            }
        });
        // Asks for the microphone permission and ends hold-to-talk on release
        mainButton.setOnTouchListener(new MyTouchListener());

        // For a ToggleButton the checked state flips before this click listener runs.
        mainButton.setOnClickListener(this);
        mLanguageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // setLanguageText fills the three entries before they are made visible.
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

    private void setLanguageText() {
        int language = GlobalData.getInstance().getLanguage();
        // Lists the three languages other than the current one, in index order. Example: current 2
        // gives first 0, second 1 (since 2 > 1), third 3; current 0 gives 1, 2, 3.
        int languageIndex = (language == 0) ? 1 : 0;
        mLanguageFirst.setTag(languageIndex);
        mLanguageFirst.setText(LANGUAGES[languageIndex]);
        languageIndex = (language > 1) ? 1 : 2;
        mLanguageSecond.setTag(languageIndex);
        mLanguageSecond.setText(LANGUAGES[languageIndex]);
        languageIndex = (language == 3) ? 2 : 3;
        mLanguageThird.setTag(languageIndex);
        mLanguageThird.setText(LANGUAGES[languageIndex]);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            BDLog.i(TAG, "onHiddenChanged hidden");
            // mainButton is null if the view was never created. Setting fromUI before unchecking
            // makes the check listener stop recording quietly.
            if (mainButton != null) {
                fromUI = true;
                mainButton.setChecked(false);
                mLanguageCheckBox.setChecked(false);
            }

        } else {
            BDLog.i(TAG, "onHiddenChanged not hidden");
            mSpeechMode = GlobalData.getInstance().getSpeechMode();
            fromUI = false;
        }
    }

    @Override
    public void onResume() {
        BDLog.i(TAG, "onResume");
        super.onResume();
        mSpeechMode = GlobalData.getInstance().getSpeechMode();
        if (mainButton != null) {
            // Mode 0 uses its own button background.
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
        // Same quiet stop as when hidden, so recording never continues while the fragment is
        // stopped.
        fromUI = true;
        mainButton.setChecked(false);
        mLanguageCheckBox.setChecked(false);
    }

    @Override
    public int getPid() {
        return CommonDefine.PID_SPEECHINPUT;
    }

    @Override
    public void onPluginMsg(JsonObject data) {

    }

    @Override
    public void onClick(View v) {
        // Any click other than on the checkbox itself collapses the language list.
        if (v != mLanguageCheckBox) {
            mLanguageCheckBox.setChecked(false);
        }
        if (v == mDeleteButton) {
            ReportHelper.reportAudioCtrl(2);
            new SpeechCommand().sendDelete();
        } else if (v == mEnterButton) {
            ReportHelper.reportAudioCtrl(1);
            new SpeechCommand().sendEnter();
        } else if (v == mainButton) {
            // In mode 1 a click arrives only for a tap too short to become a long press; a toast
            // is shown and error state 10 is sent.
            if (mSpeechMode == 1) {
                ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "说话时间太短", Toast.LENGTH_SHORT);
                new SpeechCommand().sendErrorState(10);
            }
        } else if (v == mLanguageFirst || v == mLanguageSecond || v == mLanguageThird) {
            // The tag was set by setLanguageText to an index into LANGUAGES.
            int language = (int) v.getTag();
            GlobalData.getInstance().setLanguage(language);
            mLanguageCheckBox.setText(LANGUAGES[language]);
        }
    }

    @Override
    public void onNetstateChange(boolean isConnected) {
        // The check listener does nothing when the helper reports no connection, so the hint, icon
        // and checkbox are reset here directly.
        if (!isConnected) {
            RooSpeech.INSTANCE.stop();
            mainButton.setChecked(false);
            mLanguageCheckBox.setChecked(false);
            hint.setText(R.string.str_speechhelp);
            microphoneIcon.setImageResource(R.mipmap.voice_yinbo_0);
            mLanguageCheckBox.setVisibility(View.VISIBLE);
        }
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BDLog.i(TAG, "onReceive");
            // Any registered broadcast unchecks the button; the check listener then decides
            // whether recording stops.
            if (mainButton != null) {
                mainButton.setChecked(false);
            }
        }
    }

    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While disconnected every touch is consumed, so the button cannot toggle or
            // long-press. On ACTION_DOWN without record permission the request is made and the
            // touch is consumed, so no toggle begins.
            boolean result = true;
            if (SINetWorkHelper.getInstance()
                    .getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        ContextCompat.checkSelfPermission(SpeechInputFragment.this.getActivity(),
                                Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SpeechInputFragment.this.getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                } else {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Releasing after a hold unchecks the button in modes other than 0;
                            // isHold is cleared on every release. Returning false lets the button
                            // still handle the event.
                            if (mSpeechMode != 0 && isHold) {
                                mainButton.setChecked(false);
                            }
                            isHold = false;
                            break;
                        default:
                            break;
                    }
                    result = false;
                }
            }
            return result;
        }
    }

    private Animator prepareAnimation() {
        AnimatorSet animation = new AnimatorSet();
        // Animates the drawable's progress from 0 to 360 over 2000 ms.
        Animator indeterminateAnimation = ObjectAnimator.ofFloat(
                drawable, "progress",
                0.0f, 360f).setDuration(2000);
        indeterminateAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BDLog.i(TAG, "onAnimationEnd");
                // State 0 is sent only while the fragment is visible; the recognizer is stopped
                // and the ring reset either way.
                if (!isHidden()) {
                    new SpeechCommand().sendState(0);
                }
                RooSpeech.INSTANCE.stop();
                drawable.setProgress(0);
                hint.setText(R.string.str_speechhelp);
            }
        });
        animation.play(indeterminateAnimation);

        return animation;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechErrorEvent(SpeechEvents.SpeechErrorEvent event) {
        // Any error cancels the recognizing animation; only code 9 also resets the button and
        // hint.
        mRecognizingAnimator.cancel();
        if (event.getErrcode() == 9) {
            mainButton.setChecked(false);
            hint.setText(R.string.str_speechhelp);
            // The tag lookup prevents a second dialog from stacking if the error repeats while one
            // is shown.
            if (getChildFragmentManager().findFragmentByTag("nopermission") == null) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(AlertDialogFragment.DIALOG_WARNING);
                alertDialogFragment.setParams("无法使用麦克风", "请在系统设置中允许访问麦克风", "知道了", "");
                alertDialogFragment.show(SpeechInputFragment.this.getChildFragmentManager(),
                        "nopermission");
            } else {
                BDLog.i(TAG, "fragment exists");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechRmsEvent(SpeechEvents.SpeechRmsEvent event) {
        if (mainButton.isChecked()) {
            // Index 0..6 comes from Math.random; the event's level is not read, so the icon just
            // flickers while the button is checked.
            int index = (int) (Math.random() * 7);
            microphoneIcon.setImageResource(mVolumeImgIds[index]);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeechRecognizeFinishEvent(SpeechEvents.SpeechRecognizeFinishEvent event) {
        // A finished recognition returns the hint to the help text.
        hint.setText(R.string.str_speechhelp);
    }
}
