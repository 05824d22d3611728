/*
 * Shows a popup that cannot be cancelled, with no title bar, a spinning image and one line of
 * text, and can dismiss itself after a timeout. newInstance stores the text and timeout as
 * arguments, onCreate reads them, and onCreateView builds the view, applies any saved copies and
 * starts a java.util.Timer. When the timer fires, the listener runs on the timer's thread and the
 * dismissal is posted through mHandler. If the fragment is paused at that moment, the dismissal
 * waits for onResume through isNeedDismiss. onDestroy cancels the timer, drops the listener and
 * clears pending posts.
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

public class LoadingDialogFragment extends DialogFragment {
    private static final String TAG = "LoadingDialogFragment";
    private static final String LOADING_TEXT = "loading_text";
    private static final String TIMER_OUT = "timer_out";
    private String mLoadingText;
    private long mTimeOut;
    private TextView mTextView;

    private boolean mIsPause;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the timer task can hand
     * the dismissal back to that thread instead of touching the dialog from the timer thread.
     */
    Handler mHandler = new Handler();

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    /**
     * text may be null, in which case onCreateView falls back to the connecting string. timeOut is
     * in milliseconds, and 0 or less means the dialog never dismisses itself. For example,
     * newInstance(null, 5000) shows the default text and closes after 5 seconds.
     */
    public static LoadingDialogFragment newInstance(String text, long timeOut) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(LOADING_TEXT, text);
        args.putLong(TIMER_OUT, timeOut);
        fragment.setArguments(args);

        return fragment;
    }

    private OnTimeOutListener mOnTimeOutListener;
    private Timer timer;
    /**
     * Set by the timer's posted runnable when the timeout lands while the fragment is paused, and
     * acted on in onResume.
     */
    private boolean isNeedDismiss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLoadingText = getArguments().getString(LOADING_TEXT);
            mTimeOut = getArguments().getLong(TIMER_OUT);
        }
        // Stops back presses and outside touches from closing the dialog through DialogFragment's
        // cancel handling.
        setCancelable(false);
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        mOnTimeOutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "oncreateview");
        View view = inflater.inflate(R.layout.fragment_loading_dialog, container, false);
        // Done here because window features must be requested before content is set, and
        // DialogFragment sets this view as the dialog's content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);
        interruptBackKeyEvent();
        mTextView = (TextView) view.findViewById(R.id.loading_text);
        ImageView loading = (ImageView) view.findViewById(R.id.loading_image);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clockwise_infinite);
        loading.setAnimation(animation);
        animation.startNow();

        // Values saved by onSaveInstanceState replace the ones read from the arguments in
        // onCreate.
        if (savedInstanceState != null) {
            mLoadingText = savedInstanceState.getString(LOADING_TEXT);
            mTimeOut = savedInstanceState.getLong(TIMER_OUT);
        }

        if (mLoadingText == null) {
            mLoadingText = getResources().getString(R.string.str_connecting);
        }
        mTextView.setText(mLoadingText);
        // Guard needed because Timer.schedule rejects a negative delay. Each call to onCreateView
        // with a positive timeout creates a new Timer.
        if (mTimeOut > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Called on the Timer thread, not the UI thread, before the dismissal is
                    // posted.
                    if (mOnTimeOutListener != null) {
                        mOnTimeOutListener.onTimeOut();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing is only attempted while resumed; otherwise the flag
                            // defers it to onResume.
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
     * Consumes only the ACTION_UP of the back key. The ACTION_DOWN event and every other key
     * return false and are passed on.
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
        outState.putString(LOADING_TEXT, mLoadingText);
        outState.putLong(TIMER_OUT, mTimeOut);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLog.i(TAG, "ondestory");
        // The listener is cleared only when a timer was created, so a fragment with no timeout
        // keeps its listener reference.
        if(timer != null) {
            mOnTimeOutListener = null;
            timer.cancel();
        }
        if (mHandler != null) {
            // Removes a dismissal runnable that the timer may already have posted, so it does not
            // run after the fragment is destroyed.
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
        // Completes a dismissal that was deferred because the timeout fired while paused.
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
