/*
 * Runs the combined speech and handwriting input screen. One container holds six child pages, and
 * they are switched by hiding and showing them. Handwriting candidates and focus reports arrive
 * through onPluginMsg. They are turned into handler messages, so that list and view updates happen
 * on the thread that created the handler in onCreateView. Typed text goes two ways: it is sent to
 * the remote side through HandInputCommand, and it is mirrored locally in the pending frame, the
 * voice text view and mInputText. Both speech and handwriting paths read and write these.
 * onCreateView must run first, because it builds the children, views and handler that every other
 * method assumes.
 */
package com.baidu.imesceneinput.fragment.input;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.activity.MouseControllerActivity;
import com.baidu.imesceneinput.customerview.HandInputSurface;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.Candidate;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.GsonIns;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.net.command.HandInputCommand;
import com.baidu.imesceneinput.speechinput.RooSpeech;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets keyboard callbacks from the child pages, write start and end events from the drawing
 * surface, and clicks from the three mode buttons in the root layout.
 */
public class InputFragment extends PluginBaseFragment  implements
        KBInterface , HandInputSurface.WriteListener , View.OnClickListener{
    public static final String TAG = "InputFragment";
    /**
     * Sentinel index for onCandidateClick that means "commit the current hint" instead of a
     * numbered candidate. It is checked before the index < 1 test, so it never reaches
     * sendCandidate.
     */
    public static final int AUTO_INDEX = 99999;

    /**
     * Holds the type of the last word in the latest recoresult message, because the loop in
     * onPluginMsg overwrites it per word, skipped words included. A value of 1 makes the handler
     * show the first candidate as an underlined hint.
     */
    private int candidateType;
    /**
     * Message codes for UiHandler. Timer and plugin callbacks post these codes instead of touching
     * views directly.
     */
    private static final int WM_CANDIDATE = 301;
    private static final int WM_DELETE_CHARACTER = 302;
    private static final int WM_NO_FOCUS = 303;
    private static final int WM_GET_FOCUS = 304;

    private UiHandler mUiHandler;
    /**
     * Holds the fragment only weakly, so queued messages do not keep a discarded fragment
     * reachable. Messages that arrive after it is collected are dropped.
     */
    private static class UiHandler extends Handler {

        private final WeakReference<InputFragment> mFragmentWeakReference;

        private UiHandler(InputFragment fragment) {
            mFragmentWeakReference = new WeakReference<InputFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            InputFragment fragment = mFragmentWeakReference.get();
            if (fragment != null) {
                // While the speech page is shown, every message is discarded rather than deferred,
                // focus changes included. Candidates already stored in mCandidates remain until
                // the next clear or refill.
                if (fragment.mCurFragment == fragment.mSpeechFragment) {
                    //语音输入界面，什么都不干
                    return;
                }
                switch (msg.what) {
                    case WM_CANDIDATE:    //候选词
                        // Same lock onPluginMsg holds while refilling the list, so both child
                        // pages receive a complete list, never a half-filled one.
                        synchronized (fragment.mCandidatesLock) {
                            Log.d(TAG, "新候选词");
                            fragment.mNavigationFragment.setCandidates(fragment.mCandidates);
                            fragment.mCandidateFragment.setCandidates(fragment.mCandidates);
                            // From the letter, number or punctuation pages, new candidates force a
                            // switch back to navigation so they become visible.
                            if (fragment.mCurFragment == fragment.mNavigationFragment ||
                                    fragment.mCurFragment == fragment.mCandidateFragment) {
                            } else {
                                fragment.showFragment(fragment.mNavigationFragment);
                            }
                            // appendHintText removes any earlier hint first, so successive results
                            // replace the hint instead of stacking. Example: frame "ab" with hint
                            // "x", then a new first candidate "y", gives "aby".
                            if (fragment.mCandidates.size() > 0 && fragment.candidateType == 1) {
                                fragment.appendHintText(fragment.mCandidates.get(0).getCandidate());
                            }
                        }
                        break;
                    case WM_DELETE_CHARACTER:    //删除字符
                        fragment.onDelete();
                        break;
                    case WM_NO_FOCUS:
                        fragment.showNoFocus();
                        break;
                    case WM_GET_FOCUS:
                        fragment.dismissNoFocus();
                        break;
                    default:
                        BDLog.e("uimsg", "default msg!!");
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Created in initFragment and compared by identity everywhere. mCurFragment is the one
     * currently shown.
     */
    KBNavigationFragment mNavigationFragment;
    KBCandidateFragment mCandidateFragment;
    KBLetterFragment mLetterFragment;
    KBNumberFragment mNumberFragment;
    KBPunctuationFragment mPunctuationFragment;
    SpeechInputFragment mSpeechFragment;
    private Fragment mCurFragment;
    FragmentManager mFragmentManager;

    /**
     * Bundle key written in onSaveInstanceState. onCreateView rebuilds the children and opens the
     * speech page no matter what was saved.
     */
    private static final String CUR_FRAGMENT = "sub_cur_fragment";
    /**
     * Guarded by mCandidatesLock and recreated in each onCreateView. Candidate indexes are 1-based
     * positions in the server's word list, so they can have gaps.
     */
    private LinkedList<Candidate> mCandidates;
    private final Object mCandidatesLock = new Object();
    /**
     * Holds committed handwriting text, optionally followed by an unsent hint whose length is
     * mStrHintText.length().
     */
    private TextView mCandidateFrame;     //待上屏框
    private HandInputSurface mSurface;
    private View mRootView;
    /**
     * Used only by scrollToBottom to defer scrolling until after the posted text change.
     */
    Handler handler = new Handler();
    /**
     * Shared by both modes. For speech it is the base text that partial results are appended to;
     * handwriting appendText also extends it, so handwritten text appears in the voice view after
     * switching.
     */
    private String mInputText;
    private ScrollView mVoiceScrollView;
    private TextView mVoiceTextview;
    private View mWarningView;
    private HorizontalScrollView mCandidateTextScroll;

    public InputFragment() {
        super(false, true);
        BDLog.i(TAG, "new InputFragment");
        mNeedCandidate = true;
    }
    public static InputFragment newInstance() {
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up an existing dialog by tag first, so repeated calls while it is open do not stack
     * dialogs. The button labelled as sure only closes it, and the cancel button opens
     * ConnectActivity. Showing it allowing state loss lets it appear even after state has been
     * saved.
     */
    private void showDisconnectDialog() {
        AlertDialogFragment dialog = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("inputfragmentdialog");
        if (dialog == null) {
            dialog = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT).setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能").setSureText("取消")
                    .setCancelText("连接电脑").setListener(new AlertDialogFragment.OnDialogClickListener() {

                        @Override
                        public void onSure() {
                        }

                        @Override
                        public void onCancel() {
                            startActivity(new Intent(getActivity(), ConnectActivity.class));
                        }
                    }).build();
            dialog.showAllowingStateLoss(getChildFragmentManager(), "inputfragmentdialog");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreateView having already called showFragment, which leaves mCurFragment
        // non-null.
        outState.putString(CUR_FRAGMENT, mCurFragment.getTag());
    }

    /**
     * After recreation the child manager can still hold children from before, and they would sit
     * beside the new ones in the same container. They are removed by the same tags initFragment
     * uses, all in one transaction.
     */
    private void removeOldFragment() {
        FragmentTransaction transaction = mFragmentManager
                .beginTransaction();

        Fragment fragment = mFragmentManager.findFragmentByTag("KBNavigationFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        fragment = mFragmentManager.findFragmentByTag("KBCandidateFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        fragment = mFragmentManager.findFragmentByTag("KBLetterFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        fragment = mFragmentManager.findFragmentByTag("KBNumberFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        fragment = mFragmentManager.findFragmentByTag("KBPunctuationFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        fragment = mFragmentManager.findFragmentByTag("SpeechInputFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        transaction.commitAllowingStateLoss();
    }
    /**
     * Adds all six pages hidden in one transaction, and showFragment later picks the visible one.
     * Transactions commit in order, so the show that follows applies after these adds.
     */
    private void initFragment() {

        mFragmentManager = getChildFragmentManager();
        removeOldFragment();

        FragmentTransaction transaction = mFragmentManager
                .beginTransaction();

        mNavigationFragment = KBNavigationFragment.newInstance(null, null);
        transaction.add(R.id.input_fragment_content,
                mNavigationFragment, "KBNavigationFragment").hide(mNavigationFragment);

        mCandidateFragment = KBCandidateFragment.newInstance(null, null);
        transaction.add(R.id.input_fragment_content,
                mCandidateFragment, "KBCandidateFragment").hide(mCandidateFragment);

        mLetterFragment = KBLetterFragment.newInstance(null, null);
        transaction.add(R.id.input_fragment_content,
                mLetterFragment, "KBLetterFragment").hide(mLetterFragment);

        mNumberFragment = KBNumberFragment.newInstance(null, null);
        transaction.add(R.id.input_fragment_content,
                mNumberFragment, "KBNumberFragment").hide(mNumberFragment);

        mPunctuationFragment = KBPunctuationFragment.newInstance(null, null);
        transaction.add(R.id.input_fragment_content,
                mPunctuationFragment, "KBPunctuationFragment").hide(mPunctuationFragment);

        mSpeechFragment = SpeechInputFragment.newInstance();
        transaction.add(R.id.input_fragment_content,
                mSpeechFragment, "SpeechInputFragment").hide(mSpeechFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The last keyboard page shown before switching to speech; the handwriting button returns to
     * it. onCreateView resets it to the navigation page.
     */
    private Fragment mPreHandShuruFragment;
    /**
     * Hides the old page and shows the new one in one transaction. Switching between two keyboard
     * pages (bKbFragmentChange true) leaves the mode buttons, backgrounds and text views
     * untouched. Only switches into speech, or into handwriting from speech or from nothing,
     * update them. With mCurFragment null and a keyboard page requested, the handwriting branch
     * runs.
     */
    private void showFragment(Fragment fragment) {
        mFragmentManager = getChildFragmentManager();
        // Posted messages can reach here late. Nothing is changed once the child manager is
        // destroyed.
        if (mFragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mCurFragment != null && mCurFragment != fragment) {
            if (mCurFragment == mSpeechFragment) {
                // Keeps the voice text, including any partial result, so entering speech again can
                // restore it.
                mInputText = mVoiceTextview.getText().toString();
            }
            transaction.hide(mCurFragment);
        }
        if(fragment == mSpeechFragment && mCurFragment != mSpeechFragment) {
            if (mCurFragment != null)
                mPreHandShuruFragment = mCurFragment;
        }
        boolean bKbFragmentChange = false;  //表示后台纯手写，不是语音键盘的切换。
        if (fragment != mSpeechFragment && mCurFragment != mSpeechFragment) {
            if (mCurFragment != null)
                bKbFragmentChange = true;
        }
        mCurFragment = fragment;
        if (mCurFragment == mSpeechFragment) {
            ((RadioButton)mRootView.findViewById(R.id.voice_btn_mouse)).setChecked(true);
            mRootView.findViewById(R.id.voice_input_background).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.hand_input_background).setVisibility(View.INVISIBLE);
            if (mSurface != null) {
                mSurface.setVisibility(View.INVISIBLE);
            }

            //语音界面，先还原界面显示
            if (mVoiceTextview != null && mCandidateFrame != null) {
                mVoiceTextview.setText(mInputText);
                scrollToBottom(mVoiceScrollView, mVoiceTextview);
            }
        } else if (!bKbFragmentChange) {
            ((RadioButton)mRootView.findViewById(R.id.handinput_btn_mouse)).setChecked(true);
            mRootView.findViewById(R.id.voice_input_background).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.hand_input_background).setVisibility(View.VISIBLE);
            if (mSurface != null) {
                mSurface.setVisibility(View.VISIBLE);
            }
            // 手写界面，待输入框中。现显示语音界面没有上屏的文字。
            if(mVoiceTextview != null && mCandidateFrame != null) {
                // The frame's text is replaced below, so no hint stays at its end.
                mStrHintText = "";
                // getLayout is null before the first layout pass, and in that case the frame is
                // simply emptied. Otherwise only the last visual line is copied. Example: voice
                // text "ab\ncd" gives frame "cd".
                if (!mVoiceTextview.getText().toString().isEmpty() && mVoiceTextview.getLayout() != null) {
                    int start = mVoiceTextview.getLayout().getLineStart(mVoiceTextview.getLineCount() - 1);
                    int end = mVoiceTextview.getLayout().getLineEnd(mVoiceTextview.getLineCount() - 1);
                    // When the text ends with a newline, the last line starts at the text length.
                    // Example: for "ab\n", start is 3 and the length is 3, so the whole mInputText
                    // is used instead.
                    if (start < mVoiceTextview.getText().toString().length()) {
                        String lastLine = mVoiceTextview.getText().toString().substring(start, end);
                        mCandidateFrame.setText(lastLine);
                    } else {
                        mCandidateFrame.setText(mInputText);
                    }
                } else {
                    mCandidateFrame.setText("");
                }
                scrollToBottom(mVoiceScrollView, mVoiceTextview);
            }
        }

        // The show comes after the hide in the same transaction, so only the new page ends up
        // visible.
        transaction.show(mCurFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Posted so it runs after the text change has been measured. The offset is content height
     * minus viewport height, clamped at 0. Example: content 800 and viewport 500 scroll to 300;
     * content 300 stays at 0.
     */
    private void scrollToBottom(final ScrollView scrollView, final View view){
        handler.post(new Runnable() {
            public void run() {
                if (scrollView != null && view != null) {
                    int off = view.getMeasuredHeight() - scrollView.getMeasuredHeight();
                    scrollView.scrollTo(0, off<0 ?0 :off);
                }
            }
        });
    }
    /**
     * The root view is kept across view recreation. It is detached from its old parent before
     * being returned, because a view can have only one parent. The text mirror, candidate list and
     * handler are reset on every call. initFragment must come before showFragment, and the first
     * page is always speech.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView ==null) {
            mRootView = inflater.inflate(R.layout.fragment_input, container, false);
        }
        ViewGroup parentGroup = (ViewGroup)mRootView.getParent();
        if (parentGroup != null) {
            parentGroup.removeView(mRootView);
        }

        mInputText = "";
        mCandidates = new LinkedList<Candidate>();
        mUiHandler = new UiHandler(this);

        mFragmentManager = getChildFragmentManager();
        if(mSurface == null) {
            mSurface = (HandInputSurface) mRootView.findViewById(R.id.hand_input_surface);
        }
        initFragment();
        showFragment(mSpeechFragment);
        ReportHelper.reportNavigationClick(3);
        mSurface.setHandInputFragment(this);

        mCandidateFrame = (TextView) mRootView.findViewById(R.id.hand_inputed_frame);
        mCandidateTextScroll = (HorizontalScrollView) mRootView.findViewById(R.id.candidate_textscroll);
        // Set after the showFragment call, so returning from speech first opens the navigation
        // page.
        mPreHandShuruFragment = mNavigationFragment;
        mWarningView = mRootView.findViewById(R.id.tv_warning_tips);

        mRootView.findViewById(R.id.voice_btn_mouse).setOnClickListener(this);
        mRootView.findViewById(R.id.handinput_btn_mouse).setOnClickListener(this);
        mRootView.findViewById(R.id.input_btn_mouse).setOnClickListener(this);
        mVoiceTextview  = (TextView) mRootView.findViewById(R.id.voice_inputed_frame);
        mVoiceTextview.setHint(VOICEDEFAULT_TEXT);
        mVoiceScrollView = (ScrollView) mRootView.findViewById(R.id.voice_inputed_scrollView);
        // The default prompt is both hint and text, while mInputText stays empty. The first final
        // speech result therefore replaces the prompt instead of following it.
        mVoiceTextview.setText(VOICEDEFAULT_TEXT);
        mVoiceTextview.setMovementMethod(ScrollingMovementMethod.getInstance());
        return mRootView;
    }
    public static final String VOICEDEFAULT_TEXT = "使用输入功能时，请在电脑上将光标放在输入窗口";
    /**
     * Voice and handwriting clicks also record the current page id globally and tell the remote
     * side which id is being left and which is entered. onNetstateChange reads that stored id. The
     * mouse button needs a connected UDP session; otherwise it shows the dialog or a toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.voice_btn_mouse) {
            showFragment(mSpeechFragment);
            ReportHelper.reportNavigationClick(3);
            GlobalData.INSTANCE.setCurrentFragmentPid(mSpeechFragment.getPid());
            new CommonCommand().switchPid(CommonDefine.PID_HAND_INPUT, CommonDefine.PID_SPEECHINPUT);
        } else if (v.getId() == R.id.handinput_btn_mouse){
            // Speech recognition is stopped before the text is captured, so no later result is
            // lost between capture and switch.
            RooSpeech.INSTANCE.stop();
            mInputText = mVoiceTextview.getText().toString();
            showFragment(mPreHandShuruFragment);
            GlobalData.INSTANCE.setCurrentFragmentPid(CommonDefine.PID_HAND_INPUT);
            new CommonCommand().switchPid(CommonDefine.PID_SPEECHINPUT, CommonDefine.PID_HAND_INPUT);
            ReportHelper.reportNavigationClick(4);
        } else if (v.getId() == R.id.input_btn_mouse) {
            if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                showDisconnectDialog();
                return;
            } else if( SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_UDP) {
                ToastHelper.showToast(getContext(), getResources()
                        .getString(R.string.str_mousectrlnote), 0);
                return;
            }
            startActivity(new Intent(getActivity(), MouseControllerActivity.class));
        }
    }

    /**
     * Letter, number and punctuation switches first commit any pending hint as real text, then
     * clear the drawn strokes.
     */
    @Override
    public void onPunctuationClick() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        autoUpScreem();
        showFragment(mPunctuationFragment);
        mSurface.clearLines();
    }

    @Override
    public void onLetterClick() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        autoUpScreem();
        showFragment(mLetterFragment);
        mSurface.clearLines();
    }

    @Override
    public void onNumberClick() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        autoUpScreem();
        showFragment(mNumberFragment);
        mSurface.clearLines();
    }

    /**
     * Removes at most one thing per press, in this order: a pending hint, then the candidate list,
     * then one real character via a remote backspace. Example: frame "abc" with no hint and no
     * candidates sends backspace and leaves "ab". A hint was never sent, so removing it sends
     * nothing.
     */
    @Override
    public void onDelete() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        if(deleteHintText()) {
            clearAllCandidate();
            showFragment(mNavigationFragment);
        } else {
            synchronized (mCandidatesLock){
                if(mCandidates.size() > 0) {
                    clearAllCandidate();
                    autoScrollCandidateFrame();
                    return;
                }
            }
            new HandInputCommand().sendText("backspace");
            mSurface.clearLines();
            String strNow = mCandidateFrame.getText().toString();
            if (strNow.length() != 0) {
                mCandidateFrame.setText(strNow.substring(0, strNow.length() - 1));
                if (!mInputText.isEmpty()) {
                    mInputText = mInputText.substring(0, mInputText.length() - 1);
                }
                clearAllCandidate();
                autoScrollCandidateFrame();
            }
        }
    }

    /**
     * mDeleteTimer repeats deletion while the delete key is held; mFocusStateTimer polls the
     * remote focus state while the page is visible.
     */
    private Timer mDeleteTimer;
    private Timer mFocusStateTimer;

    /**
     * Any earlier repeat timer is cancelled, so only one runs. Ticks start immediately and then
     * come every 150 ms. Each tick posts WM_DELETE_CHARACTER, so onDelete runs on the handler's
     * thread and checks the network each time.
     */
    @Override
    public void onLongDelete() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        if (mDeleteTimer != null)
            mDeleteTimer.cancel();
        mDeleteTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Message msg = mUiHandler.obtainMessage();
                msg.what = WM_DELETE_CHARACTER;
                msg.sendToTarget();
            }
        };
        mDeleteTimer.schedule(task, 0, 150);
    }

    @Override
    public void onLongDeleteEnd() {
        if (mDeleteTimer != null)
            mDeleteTimer.cancel();
    }



    /**
     * Posted so the scroll uses the width after the text change, keeping the end of the frame
     * visible.
     */
    private void autoScrollCandidateFrame() {
        mCandidateTextScroll.post(new Runnable() {
            public void run() {
                mCandidateTextScroll.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
    }


    /**
     * Space commits a pending hint instead of typing a space. Example: with hint "ab" the remote
     * gets "ab" and no space; without a hint it gets "space" and the frame gains " ".
     */
    @Override
    public void onSpace() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        boolean bAutoCadidate = autoUpScreem();
       if(!bAutoCadidate) {
            new HandInputCommand().sendText("space");
           appendText(" ");
       }
        mSurface.clearLines();
        clearAllCandidate();
    }

    /**
     * The hint is committed before enter so the remote gets them in that order. The local frame
     * does not receive a newline.
     */
    @Override
    public void onReturn() {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }

        autoUpScreem();
        new HandInputCommand().sendText("enter");
        mSurface.clearLines();
        clearAllCandidate();
        autoScrollCandidateFrame();
    }

    @Override
    public void onBack() {
        showFragment(mNavigationFragment);
    }

    @Override
    public void onCandidate() {
        showFragment(mCandidateFragment);
    }

    /**
     * The hint is committed first, so the remote side and the frame both get hint then text in the
     * same order.
     */
    @Override
    public void onTextClick(String text) {
        if ( SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showDisconnectDialog();
            return;
        }
        autoUpScreem();
        new HandInputCommand().sendText(text);
        mSurface.clearLines();
        appendText(text);
    }

    /**
     * Returns true only when a numbered candidate was found and committed. AUTO_INDEX, indexes
     * below 1 and unknown numbers all return false. The bNeedCandidate argument is stored in
     * mNeedCandidate before the index is validated.
     */
    @Override
    public boolean onCandidateClick(int index, boolean bNeedCandidate) {
        boolean bResult = false;
        if (index == AUTO_INDEX) {
            autoUpScreem();
        } else {
            mNeedCandidate = bNeedCandidate;
            if (index < 1) {
                BDLog.e(TAG, "onCandidateClick index error : %d", index);
            } else {
                new HandInputCommand().sendCandidate(index);
                mSurface.clearLines();
                synchronized (mCandidatesLock) {
                    // The command and the line clearing have already happened here. A number not in
                    // the local list returns false without updating the frame.
                    Candidate chosen = null;
                    // Matches on the stored index, not the list position, because skipped words
                    // leave gaps. Example: words 1 and 3 kept with 2 skipped means index 3 is the
                    // second element. If numbers repeat, the last match wins.
                    for (Candidate candidate : mCandidates) {
                        if (candidate.getIndex() == index) {
                            chosen = candidate;
                        }
                    }
                    if (chosen == null)
                        return bResult;
                    appendText(chosen.getCandidate());  //上屏字符。
                    clearAllCandidateWithOutShowHint(); //不然显示出提示字符
                }
                // clearAllCandidateWithOutShowHint only clears the navigation page. This call also
                // pushes the empty list to the candidate page.
                if (!bNeedCandidate) {
                    clearAllCandidate();
                }
                autoScrollCandidateFrame();     //上屏滚动到最后。
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Type 0 shows a final result after the base and makes the shown text the new base. Type 1
     * shows a partial result after the base without changing it. For example, base "ab" with
     * partials "c" then "cd" shows "abc", then "abcd".
     */
    public void onSpeechUpScreem(String sRes, int nType) {
        if (nType == 0) {
            mVoiceTextview.setText(mInputText + sRes);
            mInputText = mVoiceTextview.getText().toString();
        } else if(nType == 1){
            String strText = mInputText + sRes;
            mVoiceTextview.setText(strText);
        }
        // Scrolling is posted, so it uses the height after the new text has been laid out.
        scrollToBottom(mVoiceScrollView, mVoiceTextview);
    }

    /**
     * Deletes only when the base text is non-empty. It trims the last character of whatever is
     * displayed, including a partial result, and then makes that the new base.
     */
    public void onSpeechDelete() {
        mSurface.clearLines();
        if(mVoiceTextview != null &&!mInputText.isEmpty()) {
            String strNow = mVoiceTextview.getText().toString();
            if (strNow.length() != 0) {
                int nLength = strNow.length()-1;
                mVoiceTextview.setText(strNow.substring(0, nLength));
                mInputText = mVoiceTextview.getText().toString();
            }
        }
    }

    /**
     * The newline is added to the view and to the base, so later partial results follow it. It
     * does nothing while the base is empty.
     */
    public void onSpeechEnter() {
        if(mVoiceTextview != null &&!mInputText.isEmpty()) {
            mVoiceTextview.append("\n");
            mInputText = mVoiceTextview.getText().toString();
        }
    }

    /**
     * Text of the unsent hint at the end of mCandidateFrame, or empty when there is none. Its
     * length is how much deleteHintText cuts off.
     */
    private String mStrHintText = "";
    @Override
    public boolean autoUpScreem() {
        boolean bAuto = false;
        if (mStrHintText.length() > 0) {
            new HandInputCommand().sendText(mStrHintText);
            mSurface.clearLines();
            appendText(mStrHintText);
            bAuto = true;
        }
        deleteHintText();
        clearAllCandidate();
        mNeedCandidate = false;
        return bAuto;
    }

    /**
     * Drops the hint first so committed text goes where the hint stood. The frame and mInputText
     * grow together.
     */
    private void appendText(String text) {
        deleteHintText();
        mCandidateFrame.append(text);
        mInputText += text;
        autoScrollCandidateFrame();
    }
    /**
     * Styles only the appended part, from the old length to the new end. Example: frame "ab" plus
     * hint "cd" colours and underlines characters 2 to 4. Setting the styled copy replaces the
     * frame's previous contents.
     */
    private void appendHintText(String text) {
        deleteHintText();
        mStrHintText = text;

        int srcLength = mCandidateFrame.length();

        mCandidateFrame.append(text);

        String str = mCandidateFrame.getText().toString();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int f_start = srcLength;
        int f_end = str.length();
        style.setSpan(new ForegroundColorSpan(Color.rgb(51 , 51 , 51)),
                f_start, f_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new UnderlineSpan(), f_start, f_end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mCandidateFrame.setText(style);
        autoScrollCandidateFrame();
    }
    /**
     * Cuts exactly the hint's length from the end. Example: "abcd" with hint "cd" becomes "ab". It
     * returns true whenever a hint was recorded, even if the frame was already empty.
     */
    private boolean deleteHintText() {
        boolean deleted = false;
        if (mStrHintText.length() != 0) {
            String strNow = mCandidateFrame.getText().toString();
            if (strNow.length() != 0) {
                mCandidateFrame.setText(strNow.substring(0, strNow.length() - mStrHintText.length()));
            }
            mStrHintText ="";
            autoScrollCandidateFrame();
            deleted = true;
        }
        return  deleted;
    }

    /**
     * Reports the speech id before any page is shown, the speech child's id on the speech page,
     * and the hand input id on every keyboard page.
     */
    @Override
    public int getPid() {
        return mCurFragment == null ? CommonDefine.PID_SPEECHINPUT
                : (mCurFragment == mSpeechFragment ? mSpeechFragment.getPid() : CommonDefine.PID_HAND_INPUT);
    }

    /**
     * Static, so the timer does not hold the fragment. Each run asks for the focus state only
     * while connected, and the reply comes back as a "focus" message in onPluginMsg.
     */
    static private class FocusStateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                new HandInputCommand().getFocus();
            }
        }
    }
    private FocusStateTimerTask mFocusStateTimerTask = null;
    /**
     * Set true when a stroke begins and false when it ends, after an automatic commit, or from a
     * candidate click.
     */
    private boolean mNeedCandidate;
    /**
     * A "focus" message posts WM_NO_FOCUS for -1 and WM_GET_FOCUS for any other value. A
     * "handinput" message always empties the list, refills it only for recoresult, and posts
     * WM_CANDIDATE either way, so other names clear the shown candidates. Missing fields or parse
     * errors are caught and printed, and in that case no message is posted.
     */
    @Override
    public void onPluginMsg(JsonObject jsonObject) {
        BDLog.w(TAG, "on Plugin Msg " + jsonObject.toString());
        try {
            if (jsonObject.get("msg") != null) {
                String msg = jsonObject.get("msg").getAsString();
                if (msg.compareTo("focus") == 0) {
                    int focus_status = jsonObject.get("focus").getAsInt();

                    Message uimsg;
                    uimsg = mUiHandler.obtainMessage();
                    if (focus_status == -1) {
                        uimsg.what = WM_NO_FOCUS;
                    } else {
                        uimsg.what = WM_GET_FOCUS;
                    }
                    uimsg.sendToTarget();
                } else if (msg.compareTo("handinput") == 0) {
                    Pojo.HandInputJsonMsgPojo obj = GsonIns.INS.getGson().
                            fromJson(jsonObject, Pojo.HandInputJsonMsgPojo.class);
                    synchronized (mCandidatesLock) {
                        mCandidates.clear();
                        if (obj.json != null && obj.json.name.compareTo("recoresult") == 0) {
                            List<Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo.Word> words= obj.json.args.words;
                            int size = 0;
                            if (words != null) {
                                size = words.size();
                            }
                            for (int i=0;i<size; i++){
                                String strText = words.get(i).text;
                                candidateType = words.get(i).type;
                                String strUrlEncode = URLEncoder.encode(strText, "utf-8");
                                // Words whose URL-encoded UTF-8 form begins with either prefix are
                                // skipped. Their position number is not reused, so the kept
                                // indexes stay aligned with the server's numbering.
                                if (strUrlEncode.indexOf("%EE%A0") == 0 || strUrlEncode.indexOf("%EE%A1") == 0) {
                                    BDLog.w(TAG, "有字体库不支持的字儿");
                                    continue;
                                }
                                mCandidates.add(new Candidate(i + 1, words.get(i).text));
                                BDLog.i(TAG, strText);
                                BDLog.i(TAG, strUrlEncode);
                            }
                        }
                        BDLog.i(TAG, "ready send candidate to target");
                        Message uimsg;
                        uimsg = mUiHandler.obtainMessage();
                        uimsg.what = WM_CANDIDATE;
                        uimsg.sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding stops focus polling, fades the strokes, forwards the change to the speech child, and
     * wipes both text views and the candidates. Showing starts a new timer that polls focus
     * immediately and then every 1000 ms.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (mFocusStateTimerTask != null) {
                mFocusStateTimer.cancel();
                mFocusStateTimer = null;
            }
            if (mSurface != null)  mSurface.forceFadeAllStrokes();
            if (mSpeechFragment != null)  mSpeechFragment.onHiddenChanged(hidden);

            clearCandidateFrame();
            clearAllCandidate();
        } else {
            // if plugin fragment is hiding, don't start the timer
            mFocusStateTimer = new Timer();
            if(mFocusStateTimerTask != null)
                mFocusStateTimerTask.cancel();
            mFocusStateTimerTask = new FocusStateTimerTask();
            mFocusStateTimer.schedule(mFocusStateTimerTask, 0, 1000);
        }
    }

    /**
     * mCandidateFrame is non-null only after onCreateView, which also sets the voice view. The
     * check therefore covers both, and the frame is scrolled back to its start.
     */
    public void clearCandidateFrame() {
        if (mCandidateFrame != null){
            mVoiceTextview.setText("");
            mInputText = "";
            mCandidateFrame.setText("");
            mStrHintText = "";
            mCandidateTextScroll.post(new Runnable() {
                public void run() {
                    mCandidateTextScroll.fullScroll(ScrollView.FOCUS_LEFT);
                }
            });
        }
    }

    /**
     * The isAdded check keeps detached child pages from being touched. Both pages get the same
     * emptied list instance.
     */
    public void clearAllCandidate() {
        synchronized (mCandidatesLock) {
            if (mCandidates != null && isAdded()) {
                mCandidates.clear();
                mNavigationFragment.setCandidates(mCandidates);
                mCandidateFragment.setCandidates(mCandidates);
            }
        }
    }
    /**
     * There is no isAdded check here, and only the navigation page is told. The candidate page
     * keeps its last list until the next setCandidates.
     */
    public void clearAllCandidateWithOutShowHint() {
        synchronized (mCandidatesLock) {
            if (mCandidates != null) {
                mCandidates.clear();
                mNavigationFragment.clearCandidate();
            }
        }
    }

    /**
     * Uses reflection to clear the support Fragment's private child manager field, so a later
     * attach builds a new child manager instead of reusing this one. Failures to find or set the
     * field are only printed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentMangaer = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentMangaer.setAccessible(true);
            childFragmentMangaer.set(this,null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops both timers and drops every queued message. After mUiHandler is set to null, message
     * posting by timer tasks and onPluginMsg is no longer possible.
     */
    @Override
    public void onDestroy() {
        BDLog.i(TAG, "onDestroy");
        super.onDestroy();
        if (mFocusStateTimer != null) {
            mFocusStateTimer.cancel();
        }
        onLongDeleteEnd();
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
    }

    @Override
    public void onBeginWrite() {
        mNeedCandidate = true;
    }

    @Override
    public void onEndWrite() {
        mNeedCandidate = false;
    }

    /**
     * Shows the warning and disables the root view while the remote side reports no focused input
     * field.
     */
    private void showNoFocus() {
        mWarningView.setVisibility(View.VISIBLE);
        if(getView()!=null)
            getView().setEnabled(false);
    }

    private void dismissNoFocus() {
        mWarningView.setVisibility(View.GONE);
        if(getView()!=null)
            getView().setEnabled(true);
    }

    /**
     * On disconnect the warning is hidden. A posted task then clears candidates and re-shows the
     * current page; a keyboard page is only re-shown, while speech restores its text. On
     * reconnect, the page matching the stored id is opened again.
     */
    @Override
    public void onNetstateChange(boolean connect) {
        if (mSpeechFragment != null) {
            mSpeechFragment.onNetstateChange(connect);
        }
        if (!connect) {
            dismissNoFocus();
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearAllCandidate();
                    showFragment(mCurFragment);
                    autoScrollCandidateFrame();
                }
            });
        } else {
            int pId = GlobalData.INSTANCE.getCurrentFragmentPid();
            if (pId == CommonDefine.PID_HAND_INPUT) {
                showFragment(mPreHandShuruFragment);
            } else if (pId == CommonDefine.PID_SPEECHINPUT) {
                showFragment(mSpeechFragment);
            }
        }
    }
}
