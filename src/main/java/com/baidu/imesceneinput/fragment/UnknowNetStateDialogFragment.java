/*
 * Shows a popup that cannot be cancelled, with no title bar and one line of text for an unknown
 * network state, and can dismiss itself after a timeout. newInstance stores the text and timeout
 * as arguments, onCreate reads them, and onCreateView builds the view, applies saved values and
 * defaults and starts a java.util.Timer. The timer task calls a listener whose type is
 * LoadingDialogFragment.OnTimeOutListener, then posts the dismissal through mHandler. While the
 * fragment is paused, the dismissal is deferred to onResume through isNeedDismiss. onDestroy
 * cancels the timer, drops the listener and removes pending posts.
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

/**
 * 未知网络状态弹窗
 */
public class UnknowNetStateDialogFragment extends DialogFragment {
    private static final String TAG = "UnknowNetStateDialogFragment";
    private static final String UNKNOWNET_TEXT = "unknownet_text";
    private static final String TIMER_OUT = "timer_out"; //超时时间
    private String mUnknowNetText;
    private long mTimeOut;
    private TextView mTextView;

    private boolean mIsPause;
    /**
     * Bound to the looper of the constructing thread, so the dismissal posted from the timer
     * thread runs on that thread.
     */
    Handler mHandler = new Handler();

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    /**
     * A null text falls back to the unknown-network-state string. timeOut is in milliseconds, and
     * 0 or less means no self-dismissal. For example, newInstance(null, 3000) shows the default
     * text and closes after 3 seconds.
     */
    public static UnknowNetStateDialogFragment newInstance(String text, long timeOut) {
        UnknowNetStateDialogFragment fragment = new UnknowNetStateDialogFragment();
        Bundle args = new Bundle();
        args.putString(UNKNOWNET_TEXT, text);
        args.putLong(TIMER_OUT, timeOut);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Typed with LoadingDialogFragment's listener interface, so callers pass that type to
     * setOnTimeOutListener.
     */
    private LoadingDialogFragment.OnTimeOutListener mOnTimeOutListener;
    private Timer timer;
    /**
     * Records a timeout that fired while paused, so onResume can complete the dismissal.
     */
    private boolean isNeedDismiss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUnknowNetText = getArguments().getString(UNKNOWNET_TEXT);
            mTimeOut = getArguments().getLong(TIMER_OUT);
        }
        // Back presses and outside touches cannot close the dialog through DialogFragment's cancel
        // handling.
        setCancelable(false);
    }

    public void setOnTimeOutListener(LoadingDialogFragment.OnTimeOutListener listener) {
        mOnTimeOutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "oncreateview");
        View view = inflater.inflate(R.layout.fragment_unknow_netstate_dialog, container, false);
        // Requested here because window features must be set before content, and DialogFragment
        // attaches this view as content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);
        interruptBackKeyEvent();
        mTextView = (TextView) view.findViewById(R.id.unknow_netstate_text);

        // Saved values replace those from the arguments.
        if (savedInstanceState != null) {
            mUnknowNetText = savedInstanceState.getString(UNKNOWNET_TEXT);
            mTimeOut = savedInstanceState.getLong(TIMER_OUT);
        }

        if (mUnknowNetText == null) {
            mUnknowNetText = getResources().getString(R.string.str_unknow_netstate);
        }
        mTextView.setText(mUnknowNetText);

        // A timeout of 0 or less starts no timer, and the dialog stays until something else
        // dismisses it.
        if (mTimeOut > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's background thread, so the listener is called off
                    // the UI thread.
                    // Read once: onDestroy may clear the field on the main thread meanwhile.
                    LoadingDialogFragment.OnTimeOutListener listener = mOnTimeOutListener;
                    if (listener != null) {
                        listener.onTimeOut();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissal happens only while resumed; if paused, the flag holds it
                            // until onResume.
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
     * Consumes only the back key's ACTION_UP. The ACTION_DOWN event and all other keys return
     * false.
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
        outState.putString(UNKNOWNET_TEXT, mUnknowNetText);
        outState.putLong(TIMER_OUT, mTimeOut);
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
        // Performs a dismissal deferred because the timeout arrived while paused.
        if (isNeedDismiss) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLog.i(TAG, "ondestory");
        // The listener is dropped only when a timer was created.
        if(timer != null) {
            mOnTimeOutListener = null;
            timer.cancel();
        }
        if (mHandler != null) {
            // Clears any dismissal runnable already posted by the timer, so it does not run on a
            // destroyed fragment.
            mHandler.removeCallbacksAndMessages(null);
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
