/*
 * Shows two lines of warning text in a dialog that the user cannot close and that can close itself
 * after a timeout. newInstance puts the texts and timeout in the arguments, onCreate reads them,
 * and onCreateView lets saved state override them, fills the views and, for a positive timeout,
 * schedules a Timer task. That task calls the timeout listener on the timer thread and then posts
 * the dismissal to mHandler; if the fragment is paused at that moment, isNeedDismiss defers the
 * dismissal until onResume. onDestroy cancels the timer, drops the listener and removes any posted
 * dismissal.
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
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.Timer;
import java.util.TimerTask;

public class WarningDialogFragment extends DialogFragment {
    private static final String WARNING_TEXT_1 = "warning_text1";
    private static final String WARNING_TEXT_2 = "warning_text2";
    private static final String TIMER_OUT = "timer_out";
    private String mWarningText1;
    private String mWarningText2;
    private TextView mTextView1;
    private TextView mTextView2;
    /**
     * Delay in milliseconds passed to Timer.schedule; zero or a negative value means the dialog
     * never closes by itself.
     */
    private long mTimeOut;
    private Timer timer;
    private boolean mIsPause;
    private static final String TAG = "WarningDialogFragment";
    private OnTimeOutListener mOnTimeOutListener;
    /**
     * Bound to the looper of the thread that creates the fragment; the timer task posts through it
     * so the dismissal leaves the timer thread.
     */
    Handler mHandler = new Handler();
    /**
     * Set when the timeout fires while paused and checked in onResume, so a dismissal that could
     * not run is not lost.
     */
    private boolean isNeedDismiss = false;
    public WarningDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment WarningDialogFragment.
     */

    public static WarningDialogFragment newInstance(String warningText1, String warningText2,
                                                    long timerOut) {
        WarningDialogFragment fragment = new WarningDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WARNING_TEXT_1, warningText1);
        bundle.putString(WARNING_TEXT_2, warningText2);
        bundle.putLong(TIMER_OUT, timerOut);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWarningText1 = getArguments().getString(WARNING_TEXT_1);
            mWarningText2 = getArguments().getString(WARNING_TEXT_2);
            mTimeOut = getArguments().getLong(TIMER_OUT);
        }
        // Not cancelable, so back and outside touches do not close the dialog; closing happens
        // only through the timeout or calls from outside this class.
        setCancelable(false);
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        this.mOnTimeOutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        BDLog.i(TAG, "oncreateview");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_warning_dialog,
                container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog window's decor view gets the popup drawable as its background.
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_video_popup);
        interruptBackKeyEvent();
        mTextView1 = (TextView) view.findViewById(R.id.warning_text1);
        mTextView2 = (TextView) view.findViewById(R.id.warning_text2);
        // Saved state takes precedence over the arguments; the saved timeout is the original full
        // value, so after recreation the countdown starts again from the beginning.
        if (savedInstanceState != null) {
            mWarningText1 = savedInstanceState.getString(WARNING_TEXT_1);
            mWarningText2 = savedInstanceState.getString(WARNING_TEXT_2);
            mTimeOut = savedInstanceState.getLong(TIMER_OUT);
        }
        mTextView1.setText(mWarningText1);
        mTextView2.setText(mWarningText2);
        // For example a timeout of 3000 schedules the task 3 seconds after the view is created;
        // with 0 no timer exists and onDestroy skips the cancel.
        if (mTimeOut > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the main thread. Listeners must
                    // not touch views directly.
                    // Read once: onDestroy may clear the field on the main thread meanwhile.
                    OnTimeOutListener listener = mOnTimeOutListener;
                    if (listener != null) {
                        listener.onTimeOut();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismissAllowingStateLoss is used because the fragment's state may
                            // already be saved; while paused the flag is set instead and onResume
                            // performs the dismissal.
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

    private void interruptBackKeyEvent() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the back key-up and nothing else, so back never closes this dialog.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WARNING_TEXT_1, mWarningText1);
        outState.putString(WARNING_TEXT_2, mWarningText2);
        outState.putLong(TIMER_OUT, mTimeOut);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLog.i(TAG, "ondestory");
        // The listener is cleared before the cancel so a task that is already running reads null
        // if it has not yet taken the listener; the handler purge then drops a dismissal it has
        // already posted.
        if (timer != null) {
            mOnTimeOutListener = null;
            timer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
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
        // Performs the dismissal that the timer task deferred while the fragment was paused.
        if (isNeedDismiss) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment in a transaction committed with state loss allowed, so showing works
        // even after the host has saved its state; any exception is printed and the dialog is not
        // shown.
        FragmentTransaction ft = manager.beginTransaction();
        try {
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Timer's background thread, as noted in the task, before the dialog is
     * dismissed.
     */
    public interface OnTimeOutListener {
        void onTimeOut();
    }
}
