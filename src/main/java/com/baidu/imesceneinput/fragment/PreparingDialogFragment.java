/*
 * Shows a popup that cannot be cancelled, with no title bar, a spinning image and two lines of
 * text, and can dismiss itself after a timeout. newInstance puts both texts and the timeout into
 * the arguments. onCreate reads them, and onCreateView builds the view, lets saved state replace
 * them, fills in default strings and starts a java.util.Timer when the timeout is positive. The
 * timer task calls the listener and posts the dismissal through mHandler. A dismissal that arrives
 * while the fragment is paused is held in isNeedDismiss until onResume. onDestroy cancels the
 * timer and clears the listener.
 */
package com.baidu.imesceneinput.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.Timer;
import java.util.TimerTask;

public class PreparingDialogFragment extends DialogFragment {
    private static final String TAG = "PreparingDialogFragment";
    private static final String PREPARING_TEXT_1 = "preparing_text_1";
    private static final String PREPARING_TEXT_2 = "preparing_text_2";
    private static final String TIMER_OUT = "timer_out";
    private String mPreparingTextOne;
    private String mPreparingTextTwo;
    private long mTimeOut;
    private TextView mTextViewOne;
    private TextView mTextViewTwo;

    private boolean mIsPause;
    /**
     * Bound to the looper of the thread that constructs the fragment; the timer task posts the
     * dismissal through it so the dialog is touched on that thread.
     */
    Handler mHandler = new Handler();

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    /**
     * Either text may be null and then gets its own default string. timeOut is in milliseconds,
     * and 0 or less disables self-dismissal. For example, newInstance("A", null, 8000) shows "A"
     * over the second default line and closes after 8 seconds.
     */
    public static PreparingDialogFragment newInstance(String textOne, String textTwo, long timeOut) {
        PreparingDialogFragment fragment = new PreparingDialogFragment();
        Bundle args = new Bundle();
        args.putString(PREPARING_TEXT_1, textOne);
        args.putString(PREPARING_TEXT_2, textTwo);
        args.putLong(TIMER_OUT, timeOut);
        fragment.setArguments(args);
        return fragment;
    }

    private OnTimeOutListener mOnTimeOutListener;
    private Timer timer;
    /**
     * Becomes true only when the timeout fires while paused; onResume then performs the dismissal.
     */
    private boolean isNeedDismiss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPreparingTextOne = getArguments().getString(PREPARING_TEXT_1);
            mPreparingTextTwo = getArguments().getString(PREPARING_TEXT_2);
            mTimeOut = getArguments().getLong(TIMER_OUT);
        }
        // The dialog cannot be closed by back or outside touches through DialogFragment's cancel
        // handling.
        setCancelable(false);
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        mOnTimeOutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "oncreateview");
        View view = inflater.inflate(R.layout.fragment_preparing_dialog, container, false);
        // Requested before DialogFragment sets this view as the dialog content, which happens
        // after onCreateView, because window features must be requested before content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);
        interruptBackKeyEvent();
        mTextViewOne = (TextView) view.findViewById(R.id.preparing_text_1);
        mTextViewTwo = (TextView) view.findViewById(R.id.preparing_text_2);
        ImageView preparing = (ImageView) view.findViewById(R.id.loading_image);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clockwise_infinite);
        preparing.setAnimation(animation);
        animation.startNow();

        // Saved values replace the argument values from onCreate. A saved null text is then
        // replaced by its default below.
        if (savedInstanceState != null) {
            mPreparingTextOne = savedInstanceState.getString(PREPARING_TEXT_1);
            mPreparingTextTwo = savedInstanceState.getString(PREPARING_TEXT_2);
            mTimeOut = savedInstanceState.getLong(TIMER_OUT);
        }

        // The two texts fall back independently, so passing only one keeps the other's default.
        if (mPreparingTextOne == null) {
            mPreparingTextOne = getResources().getString(R.string.str_preparing_1);
        }
        if (mPreparingTextTwo == null) {
            mPreparingTextTwo = getResources().getString(R.string.str_preparing_2);
        }
        mTextViewOne.setText(mPreparingTextOne);
        mTextViewTwo.setText(mPreparingTextTwo);

        // Skipping non-positive values also keeps Timer.schedule from throwing on a negative
        // delay.
        if (mTimeOut > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's background thread, so the listener is called off
                    // the UI thread.
                    // Read once: onDestroy may clear the field on the main thread meanwhile.
                    OnTimeOutListener listener = mOnTimeOutListener;
                    if (listener != null) {
                        listener.onTimeOut();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed only while resumed; otherwise the dismissal
                            // waits for onResume.
                            if (!mIsPause) {
                                dismissAllowingStateLoss();
                            } else {
                                isNeedDismiss = true;
                            }
                        }
                    });
                }
            }, mTimeOut);
        }
        return view;
    }

    /**
     * Swallows only the ACTION_UP of the back key by returning true. The ACTION_DOWN event and
     * other keys return false and continue to normal handling.
     */
    private void interruptBackKeyEvent() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PREPARING_TEXT_1, mPreparingTextOne);
        outState.putString(PREPARING_TEXT_2, mPreparingTextTwo);
        outState.putLong(TIMER_OUT, mTimeOut);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLog.i(TAG, "ondestory");
        // The listener is cleared only when a timer exists. Cancelling stops a task that has not
        // yet run, but a task already running still completes.
        if(timer != null) {
            mOnTimeOutListener = null;
            timer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Finishes a dismissal that the timeout asked for while the fragment was paused.
        if (isNeedDismiss) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        try {
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
