/*
 * Shows a non-cancelable connection-success dialog with two lines of text, and closes it after a
 * delay when the timeout is positive. Texts and timeout travel in the fragment arguments, are read
 * in onCreate, are replaced by saved state in onCreateView, and fall back to string resources when
 * null. A java.util.Timer calls the OnTimeOutListener on its own thread and posts the dismissal to
 * mHandler. While the fragment is paused, isNeedDismiss defers the dismissal until onResume.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link DialogFragment} subclass. Use the
 * {@link ConnectSuccessDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectSuccessDialogFragment extends DialogFragment {
    private static final String TAG = "ConnectSuccessDialogFragment";
    private static final String CONNECT_TEXT_1 = "connect_text_1";
    private static final String CONNECT_TEXT_2 = "connect_text_2";
    private static final String TIMER_OUT = "timer_out";

    private String mConnectTextOne;
    private String mConnectTextTwo;
    private long   mTimeOut; // 自动消失
    /**
     * Created with the fragment, so it posts to the Looper of the constructing thread; the timer
     * task uses it to run the dismissal there.
     */
    Handler mHandler = new Handler();
    private boolean isNeedDismiss = false;

    /**
     * timeOut is the auto-close delay in milliseconds; zero or less keeps the dialog open.
     */
    public static ConnectSuccessDialogFragment newInstance(
            String textOne, String textTwo, long timeOut) {
        ConnectSuccessDialogFragment fragment = new ConnectSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString(CONNECT_TEXT_1, textOne);
        args.putString(CONNECT_TEXT_2, textTwo);
        args.putLong(TIMER_OUT, timeOut);
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectSuccessDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mConnectTextOne = getArguments().getString(CONNECT_TEXT_1);
            mConnectTextTwo = getArguments().getString(CONNECT_TEXT_2);
            mTimeOut        = getArguments().getLong(TIMER_OUT);
        }

        // The user cannot close it through cancel; it closes through the timeout or through code
        // that dismisses it.
        setCancelable(false);
    }

    private Timer timer;

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        // The listener is invoked on the Timer thread, not the thread that owns mHandler.
        mOnTimeOutListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BDLog.i(TAG, "oncreateview");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connect_success_dialog,
                container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);

        // Back Key is over-riddened
        interruptBackKeyEvent();

        mTextViewOne  = (TextView) view.findViewById(R.id.connect_text_1);
        mTextViewTwo  = (TextView) view.findViewById(R.id.connect_text_2);
        ImageView imageView = (ImageView) view.findViewById(R.id.connect_image);

        // Saved state takes precedence over the arguments read in onCreate; on first creation it
        // is null and the argument values stay.
        if (savedInstanceState != null) {
            mConnectTextOne = savedInstanceState.getString(CONNECT_TEXT_1);
            mConnectTextTwo = savedInstanceState.getString(CONNECT_TEXT_2);
            mTimeOut        = savedInstanceState.getLong(TIMER_OUT);
        }

        if (mConnectTextOne == null) {
            mConnectTextOne = getResources().getString(R.string.str_connect_success_1);
        }
        if (mConnectTextTwo == null) {
            mConnectTextTwo = getResources().getString(R.string.str_connect_success_2);
        }

        mTextViewOne.setText(mConnectTextOne);
        mTextViewTwo.setText(mConnectTextTwo);
        // 自动关闭
        if (mTimeOut > 0) {
            // Example: newInstance(a, b, 3000) schedules one run 3000 ms later; a timeout of 0 or
            // less, or a missing argument read as 0, creates no timer.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mOnTimeOutListener != null) {
                        mOnTimeOutListener.onTimeOut();
                    }
                    // handle ui operation
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissal is skipped while paused and the flag lets onResume finish
                            // it; dismissAllowingStateLoss tolerates state that was already saved.
                            if(!mIsPause) {
                                dismissAllowingStateLoss();
                            }
                            else{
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
                // Consumes back key-up without dismissing, so back does not close the dialog here;
                // key-down returns false.
                return ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP));
            }
        });
    }

    private TextView mTextViewOne;
    private TextView mTextViewTwo;
    private boolean mIsPause;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; getString then restores null, and onCreateView falls back to the
        // resource strings.
        outState.putString(CONNECT_TEXT_1, mConnectTextOne);
        outState.putString(CONNECT_TEXT_2, mConnectTextTwo);
        outState.putLong(TIMER_OUT, mTimeOut);
    }

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    private OnTimeOutListener mOnTimeOutListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDLog.i(TAG, "ondestory");
        // The listener is cleared only when a timer exists; cancel stops a task that has not yet
        // run but does not interrupt one already running.
        if (timer != null) {
            mOnTimeOutListener = null;
            timer.cancel();
        }
        // 清空消息
        if(mHandler!=null){
            // A null token removes every pending post, including a queued dismissal.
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
        if(isNeedDismiss){
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Uses commitAllowingStateLoss and catches exceptions, so a call after state save neither
        // throws nor reports failure to the caller.
        FragmentTransaction ft = manager.beginTransaction();
        try {
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
