/*
 * Drives a handwriting input screen whose text goes to a remote peer: key, stroke and candidate
 * actions become HandInputCommand sends and are mirrored in a scrolling text frame, while
 * recognition results and focus reports come back through onPluginMsg. Five child keyboards share
 * one container, and showFragment hides the shown one when it shows another. Parsed candidates go
 * into a list guarded by mCandidatesLock and are handed to the UI handler, which passes them to
 * the navigation and candidate keyboards and may show the first one as an underlined hint at the
 * end of the frame. The keyboard-switch, space, return and text actions first call autoUpScreem,
 * so a pending hint is committed before anything else is sent. Two timers run beside this: one
 * asks for focus every second while the fragment is visible, one repeats deletion every 150 ms
 * during a long press.
 */
package com.baidu.imesceneinput.fragment.handinput;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.Candidate;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GsonIns;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.HandInputCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HandInputFragment extends PluginBaseFragment implements KBInterface,
        HandInputSurface.WriteListener {
    /**
     * Passed to onCandidateClick in place of a real index, it commits the hint text instead of
     * choosing a candidate and makes the call return false.
     */
    public static final int AUTO_INDEX = 99999;//自动上屏
    public static final String TAG = "HandInputFragment";

    /**
     * What codes for UiHandler; the timers and onPluginMsg send these instead of touching views,
     * and handleMessage maps each one to a UI step.
     */
    private static final int WM_CANDIDATE = 301;//接收候选词
    private static final int WM_DELETE_CHARACTER = 302; //删字
    private static final int WM_NO_FOCUS = 303;//没有焦点
    private static final int WM_GET_FOCUS = 304;//有焦点

    /**
     * Bundle key under which onSaveInstanceState stores the tag of the visible child keyboard.
     */
    private static final String CUR_FRAGMENT = "sub_cur_fragment";

    /**
     * Guards mCandidates: onPluginMsg fills it while holding this lock, and UiHandler, the clear
     * methods and onCandidateClick read or empty it while holding it.
     */
    private final Object mCandidatesLock = new Object();

    KBNavigationFragment mNavigationFragment;
    KBCandidateFragment mCandidateFragment;
    KBLetterFragment mLetterFragment;
    KBNumberFragment mNumberFragment;
    KBPunctuationFragment mPunctuationFragment;
    FragmentManager mFragmentManager;
    /**
     * The child keyboard last passed to showFragment; showFragment hides it before it shows
     * another.
     */
    private Fragment mCurFragment;

    private HandInputSurface mSurface;
    private UiHandler mUiHandler;
    /**
     * Recognition results for the current strokes, numbered from 1 by their position in the
     * message; recreated empty in each onCreateView.
     */
    private LinkedList<Candidate> mCandidates;

    private View mRootView;
    private TextView mCandidateFrame;
    private HorizontalScrollView mCandidateFrameScroll;//自动滚动的
    private View mWarningView;

    /**
     * Text of the underlined hint at the end of mCandidateFrame, or empty when there is none;
     * deleteHintText cuts this many characters off the frame, so it must match the frame's tail.
     */
    private String mStrHintText = "";
    private Timer mFocusStateTimer;
    private FocusStateTimerTask mFocusStateTimerTask = null;
    /**
     * Set true by onBeginWrite and false by onEndWrite, autoUpScreem and candidate clicks that
     * pass false.
     */
    private boolean mNeedCandidate;

    public HandInputFragment() {
        super(false, true);
        BDLog.i(TAG,"new HandInputFragment");
        mNeedCandidate = true;
    }

    public static HandInputFragment newInstance() {
        HandInputFragment fragment = new HandInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CUR_FRAGMENT, mCurFragment.getTag());
    }

    /**
     * Removes any child keyboards still registered under the five tags initFragment uses, in one
     * transaction, so calling initFragment again does not put a second copy of each keyboard in
     * the container.
     */
    private void removeOldFragment() {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        Fragment fragment = mFragmentManager.findFragmentByTag("KBNavigationFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragment = mFragmentManager.findFragmentByTag("KBCandidateFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragment = mFragmentManager.findFragmentByTag("KBLetterFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragment = mFragmentManager.findFragmentByTag("KBNumberFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragment = mFragmentManager.findFragmentByTag("KBPunctuationFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        // commitAllowingStateLoss lets this run even after state was saved, at the cost of the
        // change being absent from that saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Adds all five keyboards to the same container, each hidden, under the tags removeOldFragment
     * looks for; the removal is committed before the adds begin, and callers then pick one with
     * showFragment.
     */
    private void initFragment() {
        mFragmentManager = this.getChildFragmentManager();
        removeOldFragment();

        //添加子Fragment
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        mNavigationFragment = KBNavigationFragment.newInstance(null, null);
        fragmentTransaction.add(R.id.keyboard_fragment_content, mNavigationFragment,
                "KBNavigationFragment").hide(
                mNavigationFragment);
        mCandidateFragment = KBCandidateFragment.newInstance(null, null);
        fragmentTransaction.add(R.id.keyboard_fragment_content, mCandidateFragment,
                "KBCandidateFragment").hide(mCandidateFragment);
        mLetterFragment = KBLetterFragment.newInstance(null, null);
        fragmentTransaction.add(R.id.keyboard_fragment_content, mLetterFragment,
                "KBLetterFragment").hide(mLetterFragment);
        mNumberFragment = KBNumberFragment.newInstance(null, null);
        fragmentTransaction.add(R.id.keyboard_fragment_content, mNumberFragment,
                "KBNumberFragment").hide(mNumberFragment);
        mPunctuationFragment = KBPunctuationFragment.newInstance(null, null);
        fragmentTransaction.add(R.id.keyboard_fragment_content, mPunctuationFragment,
                "KBPunctuationFragment").hide(mPunctuationFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hides the current keyboard unless it is the target, records the target and shows it, all in
     * one transaction. Once the child manager is destroyed it returns and leaves mCurFragment
     * unchanged.
     */
    private void showFragment(Fragment show) {
        mFragmentManager = getChildFragmentManager();
        if (mFragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (mCurFragment != null && mCurFragment != show) {
            fragmentTransaction.hide(mCurFragment);
        }
        mCurFragment = show;
        fragmentTransaction.show(mCurFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The root view is inflated once and reused when the view is rebuilt; it is detached from any
     * old parent first because a view can have only one parent. The candidates and the handler are
     * rebuilt each time, and the navigation keyboard is shown first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_hand_input, container, false);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        mCandidates = new LinkedList<>();
        // The handler gets no explicit Looper, so it binds to the thread running onCreateView, and
        // every WM_ message is handled there.
        mUiHandler = new UiHandler(this);

        mFragmentManager = getChildFragmentManager();
        initFragment();

        showFragment(mNavigationFragment);

        //初始化
        if (null == mSurface) {
            mSurface = (HandInputSurface) mRootView.findViewById(R.id.hand_input_surface);
        }
        mSurface.setHandInputFragment(this);
        mCandidateFrame = (TextView) mRootView.findViewById(R.id.inputed_frame);
        mCandidateFrameScroll = (HorizontalScrollView) mRootView.findViewById(R.id.candidate_textscroll);
        mWarningView = mRootView.findViewById(R.id.tv_warning_tips);

        return mRootView;
    }

    /**
     * Like the other key actions that check the net state, this returns at once unless the network
     * helper reports connected, so nothing is sent or changed while offline. It commits any hint
     * before switching keyboards and then clears the strokes.
     */
    @Override
    public void onPunctuationClick() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        autoUpScreem();
        showFragment(mPunctuationFragment);
        mSurface.clearLines();
    }

    @Override
    public void onLetterClick() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        autoUpScreem();
        showFragment(mLetterFragment);
        mSurface.clearLines();
    }

    @Override
    public void onNumberClick() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        autoUpScreem();
        showFragment(mNumberFragment);
        mSurface.clearLines();
    }

    /**
     * Backspace works in three tiers: a pending hint is removed whole and the navigation keyboard
     * returns; otherwise shown candidates are dismissed without sending anything; only when
     * neither exists is a backspace sent and the last frame character trimmed. Example: frame "ab"
     * with candidates and no hint: the first press clears the candidates, the second sends
     * backspace and leaves "a".
     */
    @Override
    public void onDelete() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        if (deleteHintText()) {
            clearAllCandidate();
            showFragment(mNavigationFragment);
        } else {
            synchronized (mCandidatesLock) {
                if (mCandidates.size() > 0) {
                    clearAllCandidate();
                    autoScrollCandidateFrame();
                    return;
                }
            }
            new HandInputCommand().sendText("backspace");
            mSurface.clearLines();
            // With an empty frame the backspace is still sent, but the local trim is skipped.
            String strNow = mCandidateFrame.getText().toString();
            if (strNow.length() != 0) {
                mCandidateFrame.setText(strNow.substring(0, strNow.length() - 1));
                clearAllCandidate();
                autoScrollCandidateFrame();
            }
        }
    }

    /**
     * A new Timer fires at once and then every 150 ms; each tick posts WM_DELETE_CHARACTER, so
     * onDelete runs on the handler's thread rather than the timer thread. An earlier timer is
     * cancelled first so two never run together, and ticks go on until onLongDeleteEnd or
     * onDestroy cancels it.
     */
    @Override
    public void onLongDelete() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        if (null != mDeleteTimer) {
            mDeleteTimer.cancel();
        }
        mDeleteTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mUiHandler.obtainMessage();
                msg.what = WM_DELETE_CHARACTER;
                msg.sendToTarget();
            }
        };
        mDeleteTimer.schedule(timerTask, 0, 150);
    }

    @Override
    public void onLongDeleteEnd() {
        if (null != mDeleteTimer) {
            mDeleteTimer.cancel();
        }
    }

    private Timer mDeleteTimer;

    /**
     * Posted to the view's queue so the scroll runs after the pending text change is applied,
     * keeping the newest text in view.
     */
    private void autoScrollCandidateFrame() {
        mCandidateFrameScroll.post(new Runnable() {
            @Override
            public void run() {
                mCandidateFrameScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * If a hint was committed, that commit stands in for the space, and no space is sent or shown.
     */
    @Override
    public void onSpace() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        boolean bAutoCadidate = autoUpScreem();
        if (!bAutoCadidate) {
            new HandInputCommand().sendText("space");
            appendText(" ");
        }
        mSurface.clearLines();
        clearAllCandidate();
    }

    /**
     * Commits any hint, sends enter, then empties the local frame and the candidates.
     */
    @Override
    public void onReturn() {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        autoUpScreem();
        new HandInputCommand().sendText("enter");
        mSurface.clearLines();
        mCandidateFrame.setText("");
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
     * Commits any hint ahead of the clicked text, so the peer receives both in screen order.
     */
    @Override
    public void onTextClick(String text) {
        if (SINetWorkHelper.getInstance().getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        autoUpScreem();
        new HandInputCommand().sendText(text);
        mSurface.clearLines();
        appendText(text);
    }

    /**
     * Returns true only when the index names a candidate in the current list. The index is sent to
     * the peer before the local lookup, so a missing index returns false after the send and after
     * the strokes are cleared; if two entries shared an index, the last one found would win.
     */
    @Override
    public boolean onCandidateClick(int index, boolean bNeedCandidate) {
        if (AUTO_INDEX == index) {
            autoUpScreem();
            return false;
        }
        mNeedCandidate = bNeedCandidate;
        // Indexes count from 1 and are the numbers the candidates were given, which skipped words
        // leave gaps in.
        if (index < 1) {
            BDLog.e(TAG, "onCandidateClick index error : %d", index);
            return false;
        }
        new HandInputCommand().sendCandidate(index);
        mSurface.clearLines();
        synchronized (mCandidatesLock) {
            Candidate chosen = null;
            for (Candidate candidate : mCandidates) {
                if (candidate.getIndex() == index) {
                    chosen = candidate;
                }
            }
            if (chosen != null) {
                appendText(chosen.getCandidate());
                // This clears only the navigation keyboard's candidates; the candidate keyboard is
                // reset too only when bNeedCandidate is false, through clearAllCandidate below.
                clearAllCandidateWithOutShowHint();
            } else {
                return false;
            }
        }
        if (!bNeedCandidate) {
            clearAllCandidate();
        }
        autoScrollCandidateFrame();
        return true;
    }

    /**
     * Sends the hint, then appendText strips the underlined hint and appends the same string as
     * plain text. Returns whether a hint existed; candidates are cleared and mNeedCandidate reset
     * in both cases. Example: frame "ab" with hint "cd" becomes plain "abcd" and returns true;
     * with no hint it returns false and only clears.
     */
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
     * Any hint is removed first, so the plain text lands where the hint started.
     */
    private void appendText(String text) {
        deleteHintText();
        mCandidateFrame.append(text);
        autoScrollCandidateFrame();
    }

    /**
     * Replaces any old hint with text, then rebuilds the frame as a spanned copy that colors and
     * underlines from the old end to the new end. Example: frame "ab", hint "cd": srcLength 2,
     * fEnd 4, so the span covers "cd". EXCLUSIVE_INCLUSIVE lets text added right after the span
     * extend it.
     */
    private void appendHintText(String text) {
        deleteHintText();
        mStrHintText = text;
        int srcLength = mCandidateFrame.length();
        mCandidateFrame.append(text);
        String str = mCandidateFrame.getText().toString();
        SpannableStringBuilder style = new SpannableStringBuilder(str);//文字颜色
        int fEnd = str.length();
        style.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), srcLength, fEnd,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new UnderlineSpan(), srcLength, fEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//下划线
        mCandidateFrame.setText(style);
        autoScrollCandidateFrame();
    }

    /**
     * Cuts the hint's length off the end of the frame and returns true when a hint was recorded;
     * otherwise it returns false and changes nothing. Example: "ab" plus hint "cd" shown as "abcd"
     * becomes "ab". An empty frame is left alone, but the hint is still forgotten. setText puts
     * plain text back, which drops the hint's spans.
     */
    private boolean deleteHintText() {
        if (mStrHintText.length() == 0) {
            return false;
        } else {
            String strNow = mCandidateFrame.getText().toString();
            if (strNow.length() != 0) {
                mCandidateFrame.setText(strNow.substring(0, strNow.length() - mStrHintText.length()));
            }
            mStrHintText = "";
            autoScrollCandidateFrame();
            return true;
        }
    }

    /**
     * Type of the last word in the latest recognition result; it keeps its old value when a new
     * message has no words. WM_CANDIDATE shows a hint only when it equals 1.
     */
    private int candidateType;


    @Override
    public int getPid() {
        return 2;
    }

    /**
     * Sorts peer messages by their "msg" field. A "focus" message with focus -1 posts WM_NO_FOCUS,
     * and any other value posts WM_GET_FOCUS. A "handinput" message rebuilds mCandidates under the
     * lock and then posts WM_CANDIDATE, so one that is not a recoresult leaves an empty list. A
     * parse or encode failure is printed; inside the loop it leaves the list partly built and
     * posts nothing.
     */
    @Override
    public void onPluginMsg(JsonObject msg) {
        BDLog.w(TAG, "on Plugin Msg " + msg.toString());
        try {
            Message message;
            if (msg.get("msg") != null) {
                String strMsg = msg.get("msg").getAsString();
                if (strMsg.compareTo("focus") == 0) {
                    int focus = msg.get("focus").getAsInt();
                    message = mUiHandler.obtainMessage();
                    if (focus == -1) {
                        message.what = WM_NO_FOCUS;
                    } else {
                        message.what = WM_GET_FOCUS;
                    }
                    message.sendToTarget();
                } else if (strMsg.compareTo("handinput") == 0) {
                    Pojo.HandInputJsonMsgPojo handInputJsonMsgPojo = GsonIns.INS.getGson().fromJson(msg, Pojo.HandInputJsonMsgPojo.class);
                    synchronized (mCandidatesLock) {
                    /*这里注意清空mCandidates*/
                        mCandidates.clear();
                        if (handInputJsonMsgPojo.json != null && handInputJsonMsgPojo.json.name.compareTo("recoresult") == 0) {
                            int nCandidates = 0;
                            List<Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo.Word> candidateStrings = handInputJsonMsgPojo.json.args.words;
                            if (null != candidateStrings) {
                                nCandidates = candidateStrings.size();
                            }
                            for (int i = 0; i < nCandidates; i++) {
                                String strText = candidateStrings.get(i).text;
                                candidateType = candidateStrings.get(i).type;
                                // Words whose UTF-8 URL encoding begins with either prefix below
                                // are logged and skipped; the rest keep index i + 1, so a skip
                                // leaves a gap. Example: three words with the second skipped give
                                // candidates 1 and 3.
                                String strUrlEncode = URLEncoder.encode(strText, "utf-8");
                                if (strUrlEncode.indexOf("%EE%A0") == 0 || strUrlEncode.indexOf("%EE%A1") == 0) {
                                    BDLog.w(TAG, "有字体库不支持的字儿");
                                } else {
                                    mCandidates.add(new Candidate(i + 1, candidateStrings.get(i).text));
                                    BDLog.i(TAG, strText);
                                    BDLog.i(TAG, strUrlEncode);
                                }
                            }
                        }
                        BDLog.i(TAG, "ready send candidate to target");
                        message = mUiHandler.obtainMessage();
                        message.what = WM_CANDIDATE;
                        message.sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding stops the focus poll, fades the strokes, returns to navigation and clears the frame
     * and candidates. Showing starts a fresh Timer that asks for focus at once and then every 1000
     * ms.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            if (mFocusStateTimerTask != null) {
                mFocusStateTimer.cancel();
                mFocusStateTimer = null;
            }

            if (mSurface != null) {
                mSurface.forceFadeAllStrokes();
            }
            if (mCurFragment != mNavigationFragment) {
                showFragment(mNavigationFragment);
            }
            clearCandidateFrame();
            clearAllCandidate();
        } else {
            mFocusStateTimer = new Timer();
            if (mFocusStateTimerTask != null) {
                mFocusStateTimerTask.cancel();
            }
            mFocusStateTimerTask = new FocusStateTimerTask();
            mFocusStateTimer.schedule(mFocusStateTimerTask, 0, 1000);
        }

    }

    /**
     * The null check covers calls before onCreateView has found the frame; the scroll goes back to
     * the start once the empty text is applied.
     */
    public void clearCandidateFrame() {
        if (mCandidateFrame != null) {
            mCandidateFrame.setText("");
            mStrHintText = "";
            mCandidateFrameScroll.post(new Runnable() {
                @Override
                public void run() {
                    mCandidateFrameScroll.fullScroll(View.FOCUS_LEFT);
                }
            });
        }
    }

    /**
     * Empties the list and passes that same list object to both candidate-showing keyboards. Does
     * nothing before onCreateView has built the list or while the fragment is not added.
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
     * Unlike clearAllCandidate, this tells only the navigation keyboard and does not check
     * isAdded.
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
     * Holds the fragment weakly, so a queued message does not keep it reachable; messages handled
     * after it is gone are ignored.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<HandInputFragment> mFragmentWeakReference;

        private UiHandler(HandInputFragment fragment) {
            this.mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HandInputFragment fragment = mFragmentWeakReference.get();
            if (fragment != null) {
                switch (msg.what) {
                    case WM_CANDIDATE:
                        synchronized (fragment.mCandidatesLock) {
                            Log.d(TAG, "新候选词");
                            fragment.mNavigationFragment.setCandidates(fragment.mCandidates);
                            fragment.mCandidateFragment.setCandidates(fragment.mCandidates);
                            // A recognition result pulls the view back from a letter, number or
                            // punctuation keyboard to navigation, but leaves the candidate
                            // keyboard open.
                            if (fragment.mCurFragment != fragment.mNavigationFragment &&
                                    fragment.mCurFragment != fragment.mCandidateFragment) {
                                fragment.showFragment(fragment.mNavigationFragment);
                            }

                            // Only for type 1 results does the first candidate become the
                            // underlined hint; appendHintText replaces any earlier hint.
                            if (fragment.mCandidates.size() > 0 && fragment.candidateType == 1) {
                                fragment.appendHintText(fragment.mCandidates.get(0).getCandidate());
                            }
                        }
                        break;
                    case WM_DELETE_CHARACTER:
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
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Static, so it holds no fragment reference; it runs on the Timer thread and asks for focus
     * only while NetStatus reports connected. The answer comes back later as a "focus" message in
     * onPluginMsg.
     */
    private static class FocusStateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (NetStatus.getInstance().getState() == NetStatus.State.CONNECTED) {
                new HandInputCommand().getFocus();
            }

        }
    }


    /**
     * Clears the support Fragment's private child manager through reflection, so the next
     * getChildFragmentManager call builds a new one instead of reusing the manager tied to the old
     * host. If the field is absent, the error is printed and nothing changes.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops both timers, so no tick posts to the handler after destruction.
     */
    @Override
    public void onDestroy() {
        BDLog.i(TAG, "onDestroy");
        super.onDestroy();
        if (mFocusStateTimer != null) {
            mFocusStateTimer.cancel();
        }
        onLongDeleteEnd();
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
     * Shows the warning and disables the root view while the peer reports no focus; dismissNoFocus
     * reverses both.
     */
    private void showNoFocus() {
        mWarningView.setVisibility(View.VISIBLE);
        if (getView() != null) {
            getView().setEnabled(false);
        }
    }

    private void dismissNoFocus() {
        mWarningView.setVisibility(View.GONE);
        if (getView() != null) {
            getView().setEnabled(true);
        }
    }


    /**
     * On disconnect the warning is hidden at once, while clearing candidates and returning to
     * navigation are posted through the UI handler so they run on its thread. Reconnection does
     * nothing here.
     */
    @Override
    public void onNetstateChange(boolean isConnected) {
        if (!isConnected) {
            dismissNoFocus();
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearAllCandidate();
                    showFragment(mNavigationFragment);
                    autoScrollCandidateFrame();
                }
            });

        }
    }
}
