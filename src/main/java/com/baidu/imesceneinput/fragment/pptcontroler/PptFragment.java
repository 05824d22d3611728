/*
 * Shows a PowerPoint remote-control screen that switches among three child fragments (inactive,
 * ready and playing) according to state numbers from the network layer. onCreateView builds the
 * children or reattaches existing ones, hides them all and shows the child for currentState.
 * Plugin "state" messages and connection or network loss all go through showFragment, which posts
 * a ShowFragmentEvent. handleShowFragmentEvent receives that event on the main thread and applies
 * it as a hide/show transaction. "note" and "pageinfo" messages are passed on over EventBus to the
 * playing fragment, while visibility changes send a hello command and toggle the playing
 * fragment's screen-light lock.
 */
package com.baidu.imesceneinput.fragment.pptcontroler;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.OnShowGuideListener;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.fragment.controler.PPTActiveFragment;
import com.baidu.imesceneinput.fragment.controler.PPTInactiveFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.PowerPointCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PptFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PptFragment extends PluginBaseFragment implements INetCallBack {
    /**
     * Makes onPluginMsg parse one incoming message at a time.
     */
    private final Object mPluginMsgLock = new Object();
    private OnShowGuideListener mOnShowGuideListener;
    public static final String TAG = "PPTFragment";
    private PPTPlayingFragment playingFragment;
    private PPTInactiveFragment inactiveFragment;
    /**
     * These values are compared directly with the "state" integer in plugin messages. Value 2 has
     * no constant here, and handleShowFragmentEvent maps it to inactive.
     */
    private final static int STATE_PPT_INACTIVE = 0;
    private final static int STATE_PPT_READY = 1;
    private final static int STATE_PPT_PLAYING = 3;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View rootView;
    private PPTActiveFragment activeFragment;
    /**
     * Starts inactive, so the first initFragment shows the inactive child. It is changed only in
     * handleShowFragmentEvent, after a switch transaction has been queued.
     */
    private int currentState = STATE_PPT_INACTIVE;
    private FragmentManager mFragmentManager;

    public PptFragment() {
        super(false, false);
    }

    public static PptFragment newInstance() {
        PptFragment fragment = new PptFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "onCreateView");
        // The inflated layout is kept in a field and returned again when the view is recreated,
        // instead of being inflated a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ppt, container, false);
        }

        initFragment();
        SINetWorkHelper.getInstance().addCallBackHandler(this);
        return rootView;
    }

    private void initFragment() {
        mFragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        Fragment fragment;

        // Children are looked up by tag first so that instances the child manager restored are
        // reused rather than added again to the same container. The same tags must be used for
        // every lookup and add.
        fragment = mFragmentManager.findFragmentByTag("PPTInactiveFragment");
        if (fragment == null) {
            inactiveFragment = PPTInactiveFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content,
                    inactiveFragment, "PPTInactiveFragment");
        } else {
            inactiveFragment = (PPTInactiveFragment) fragment;
        }

        fragment = mFragmentManager.findFragmentByTag("PPTActiveFragment");
        if (fragment == null) {
            activeFragment = PPTActiveFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content,
                    activeFragment, "PPTActiveFragment");
        } else {
            activeFragment = (PPTActiveFragment) fragment;
        }

        fragment = mFragmentManager.findFragmentByTag("PPTPlayingFragment");
        if (fragment == null) {
            playingFragment = PPTPlayingFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content,
                    playingFragment, "PPTPlayingFragment");
        } else {
            playingFragment = (PPTPlayingFragment) fragment;
        }

        //默认先全部隐藏
        fragmentTransaction.hide(inactiveFragment);
        fragmentTransaction.hide(activeFragment);
        fragmentTransaction.hide(playingFragment);
        //显示当前状态的Fragment（首次为默认的未放映页）
        fragmentTransaction.show(getFragment(currentState));
        // This is a plain commit, unlike the state-loss-tolerant commit used for later switches,
        // because it runs during onCreateView.
        fragmentTransaction.commit();

    }


    @Override
    public int getPid() {
        return CommonDefine.PID_PPT;
    }

    @Override
    public void onPluginMsg(JsonObject jsonObject) {
        BDLog.i(TAG, "on Plugin Msg : %s", jsonObject.toString());
        synchronized (mPluginMsgLock) {
            try {
                // If a field is missing, get returns null and the call that follows throws; the
                // catch below logs it and the message is dropped. For example,
                // {"msg":"pageinfo","pptcount":10,"currentindex":3} posts a PPTPageInfoEvent with
                // current page 3 first and total 10 second.
                String strMsg = jsonObject.get("msg").getAsString();
                BDLog.i(TAG, "Msg : %s", strMsg);
                if (strMsg.compareTo("state") == 0) {
                    int newState = jsonObject.get("state").getAsInt();
                    showFragment(newState);
                } else if (strMsg.compareTo("note") == 0) {
                    String note = jsonObject.get("note").getAsString();
                    EventBus.getDefault().post(new PPTPlayingFragment.PPTNoteEvent(note));
                }else if (strMsg.compareTo("pageinfo") == 0){
                    int totalPages = jsonObject.get("pptcount").getAsInt();
                    int currentPage = jsonObject.get("currentindex").getAsInt();
                    EventBus.getDefault().post(new PPTPlayingFragment.PPTPageInfoEvent(currentPage,totalPages));
                }

            }catch(Exception e){
                e.printStackTrace();
            }


        }
    }

    /**
     * Maps a state to its child fragment. Any value other than 0, 1 or 3 yields null.
     */
    private Fragment getFragment(int state) {
        SIBaseFragment fragment = null;
        switch (state){
            case STATE_PPT_INACTIVE:
                fragment = inactiveFragment;
                break;
            case STATE_PPT_PLAYING:
                fragment = playingFragment;
                break;
            case STATE_PPT_READY:
                fragment = activeFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    private void showFragment(int state) {

        BDLog.i(TAG, "showFragment:%d", state);
        // The switch is posted rather than done here, so it always runs on the main thread through
        // handleShowFragmentEvent, and not inside mPluginMsgLock.
        EventBus.getDefault().post(new ShowFragmentEvent(state));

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

    /**
     * Losing the connection, a remote disconnect and a local disconnect all return the screen to
     * the inactive child.
     */
    @Override
    public void onConnectLost() {
        BDLog.i(TAG, "onConnectLost");

        showFragment(STATE_PPT_INACTIVE);
    }

    @Override
    public void onRemoteDisconnect() {
        BDLog.i(TAG, "onRemoteDisconnect");
        showFragment(STATE_PPT_INACTIVE);
    }

    @Override
    public void onDisconnect() {
        BDLog.i(TAG, "onDisconnect");
        showFragment(STATE_PPT_INACTIVE);
    }

    @Override
    public void onErrorMsg(String msg) {

    }

    @Override
    public void onQuit() {

    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check prevents a second register call, which EventBus rejects with an exception, if
        // onCreate runs again on this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
        // This pairs with the addCallBackHandler in onCreateView, so network callbacks stop once
        // the fragment is destroyed.
        SINetWorkHelper.getInstance().removeCallBackHandler(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // lockScreenLight is called with false when the fragment becomes visible during playback
        // and with true when it is hidden. The call is made only while the playing child is the
        // current one.
        if (!hidden) {
            if(currentState == STATE_PPT_PLAYING&&playingFragment!=null){
                playingFragment.lockScreenLight(false);
            }
            BDLog.i(TAG, "PptFragment onHiddenChanged not hide");
            new PowerPointCommand().hello();

            //首次显示时展示帮助引导
            int showGuideMask = GlobalData.getInstance().getShowGuidMask();
            if ((showGuideMask & GlobalData.PPT_MASK) == 0) {
                mOnShowGuideListener.onShowGuide(CommonDefine.PID_PPT);
                GlobalData.getInstance().setShowGuidMask(showGuideMask | GlobalData.PPT_MASK);
            }
        } else {
            BDLog.i(TAG, "PptFragment onHiddenChanged hide");
            if(currentState == STATE_PPT_PLAYING&&playingFragment!=null){
                playingFragment.lockScreenLight(true);
            }
        }
    }

    @Override
    public void onNetstateChange(boolean active) {
        // When the network drops, the inactive child is shown. When it comes back, a hello command
        // is sent.
        if (!active) {
            showFragment(STATE_PPT_INACTIVE);
        } else {
            new PowerPointCommand().hello();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from a host context that implements OnShowGuideListener;
        // otherwise the field stays null.
        if (context instanceof OnShowGuideListener) {
            mOnShowGuideListener = (OnShowGuideListener) context;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleShowFragmentEvent(ShowFragmentEvent event) {
        int state = event.getState();
        // State 2 is not switched here. Instead a new event with state 0 is posted, and the switch
        // happens when that event is delivered.
        if (state == 2) {
            showFragment(STATE_PPT_INACTIVE);
            return;
        }

        // The screen-light lock is set on every event, even when the state is unchanged. Only
        // playing (3) unlocks it.
        if (state == STATE_PPT_PLAYING) {
            playingFragment.lockScreenLight(false);
        } else {
            playingFragment.lockScreenLight(true);

        }
        // Transactions happen only on a real change. For example, with currentState 0 and a new
        // state of 3, the inactive child is hidden, the playing child is shown, and currentState
        // becomes 3.
        if (state != currentState) {
            mFragmentManager = this.getChildFragmentManager();
            BDLog.i(TAG, "mFragmentManager is %s", mFragmentManager.toString());
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.hide(getFragment(currentState));
            fragmentTransaction.show(getFragment(state));
            // Allowing state loss lets a switch go through even if it arrives after the host has
            // saved its instance state.
            fragmentTransaction.commitAllowingStateLoss();
            currentState = state;
        }

    }


    /**
     * This immutable event carries the raw state number from showFragment to the main-thread
     * subscriber.
     */
    private static class ShowFragmentEvent {
        public int getState() {
            return state;
        }

        private final int state;

        public ShowFragmentEvent(int state) {
            this.state = state;
        }

    }
}
