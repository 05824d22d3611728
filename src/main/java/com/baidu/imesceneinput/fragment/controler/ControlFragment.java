/*
 * Hosts four child fragments in one container, a PPT inactive screen, a PPT ready screen, a PPT
 * playing screen and a video controller, and keeps one of them visible according to currentState.
 * A radio group switches between video and PPT by sending a switchPid command, while plugin
 * messages from the network callback update newState, the last PPT state reported by the remote
 * side, and route notes, page info and other messages. Switching goes through showFragment, which
 * posts a ShowFragmentEvent on EventBus; handleShowFragmentEvent then runs on the main thread,
 * performs the hide and show transaction, and updates currentState and the tab buttons. Connection
 * callbacks reset newState to inactive, and visibility changes resend switchPid and toggle the
 * playing screen's light lock.
 */
package com.baidu.imesceneinput.fragment.controler;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.OnShowGuideListener;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.net.command.ControlDeviceCommand;
import com.baidu.imesceneinput.net.command.PowerPointCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ControlFragment extends PluginBaseFragment implements INetCallBack {
    private FragmentManager mFragmentManager;
    private View rootView;
    private PPTInactiveFragment inactiveFragment;

    public static final String TAG = "ControlFragment";
    /**
     * Makes plugin messages handled one at a time, so each update of newState and its dispatch
     * finish before the next message starts.
     */
    private final Object mPluginMsgLock = new Object();
    private PPTActiveFragment activeFragment;
    private PPTPlayingFragment playingFragment;
    private VideoControllerFragment videoControllerFragment;
    private static final int STATE_PPT_INACTIVE = 0;
    private static final int STATE_PPT_READY = 1;
    /**
     * Value 2 has no constant here; handleShowFragmentEvent maps a state of 2 to the inactive
     * screen.
     */
    private static final int STATE_PPT_PLAYING = 3;
    private static final int STATE_VIDEO_CONTROLLER = 4;
    /**
     * The child that is actually shown; it changes only in handleShowFragmentEvent and starts on
     * the video controller.
     */
    private int currentState = STATE_VIDEO_CONTROLLER;
    /**
     * The last PPT state received; it is shown when the PPT tab is picked and drops back to
     * inactive on disconnect, failure, loss or quit.
     */
    private int newState = STATE_PPT_INACTIVE;

    private OnShowGuideListener mOnShowGuideListener;

    public ControlFragment() {
        // Required empty public constructor
        super(false, false);
    }
    public static ControlFragment newInstance() {
        return new ControlFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        BDLog.i(TAG, "onCreateView");
        // The root view is inflated only once and reused when the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ppt, container, false);
        }
        initFragment();
        // Registration for network callbacks here is paired with removal in onDestroy.
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        final RadioButton rbVideo = (RadioButton) rootView.findViewById(R.id.btn_video);
        final RadioButton rbPpt = (RadioButton) rootView.findViewById(R.id.btn_ppt);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                // Video tab: tells the remote side to switch from PPT to the player, shows the
                // video controller and reports click 1.
                if (checkedId == rbVideo.getId()) {
                    CommonCommand commonCommand = new CommonCommand();
                    commonCommand.switchPid(CommonDefine.PID_PPT, CommonDefine.PID_PLAYER);
                    showFragment(STATE_VIDEO_CONTROLLER);
                    ReportHelper.reportNavigationClick(1);
                } else {
                    CommonCommand commonCommand = new CommonCommand();
                    commonCommand.switchPid(CommonDefine.PID_PLAYER, CommonDefine.PID_PPT);
                    // PPT tab: switches the remote side from the player to PPT and shows the last
                    // reported PPT state, reporting click 2 only when that state is inactive.
                    showFragment(newState);
                    if (newState == STATE_PPT_INACTIVE) {
                        ReportHelper.reportNavigationClick(2);
                    }
                    new PowerPointCommand().hello();

                    // determine if show ppt guide
                    int showGuideMask = GlobalData.INSTANCE.getShowGuidMask();
                    // The guide appears only once: for example a mask of 0 shows it and stores
                    // PPT_MASK, so later clicks find the bit set and skip it.
                    if ((showGuideMask & GlobalData.PPT_MASK) == 0) {
                        mOnShowGuideListener.onShowGuide(CommonDefine.PID_PPT);
                        GlobalData.INSTANCE.setShowGuidMask(showGuideMask | GlobalData.PPT_MASK);
                    }
                }
            }
        });
        return rootView;
    }

    private void initFragment() {
        // Children restored by the child manager are found by tag and reused; only missing ones
        // are created and added, all in one transaction.
        mFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        Fragment fragment = mFragmentManager.findFragmentByTag("PPTInactiveFragment");
        if (fragment == null) {
            inactiveFragment = PPTInactiveFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content, inactiveFragment, "PPTInactiveFragment");
        } else  {
            inactiveFragment = (PPTInactiveFragment) fragment;
        }
        fragment = mFragmentManager.findFragmentByTag("PPTActiveFragment");
        if(fragment == null) {
            activeFragment = PPTActiveFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content, activeFragment, "PPTActiveFragment");
        } else {
            activeFragment  = (PPTActiveFragment) fragment;
        }

        fragment = mFragmentManager.findFragmentByTag("PPTPlayingFragment");
        if(fragment == null) {
            playingFragment = PPTPlayingFragment.newInstance(null, null);
            fragmentTransaction.add(R.id.ppt_fragment_content, playingFragment, "PPTPlayingFragment");
        } else {
            playingFragment = (PPTPlayingFragment) fragment;
        }

        fragment = mFragmentManager.findFragmentByTag("VideoControllerFragment");
        if (fragment == null) {
            videoControllerFragment = VideoControllerFragment.newInstance();
            fragmentTransaction.add(R.id.ppt_fragment_content, videoControllerFragment, "VideoControllerFragment");
        } else {
            videoControllerFragment  = (VideoControllerFragment) fragment;
        }

        // All four children are hidden, then the child of currentState is shown: the video
        // controller at first, and the current one when the view is created again.
        fragmentTransaction.hide(inactiveFragment);
        fragmentTransaction.hide(activeFragment);
        fragmentTransaction.hide(playingFragment);
        fragmentTransaction.hide(videoControllerFragment);
        fragmentTransaction.show(getFragment(currentState));
        // Click 1 is reported each time the children are set up.
        ReportHelper.reportNavigationClick(1);
        fragmentTransaction.commit();
    }

    @Override
    public int getPid() {
        // Only the video controller maps to the player id; every PPT state maps to the PPT id.
        if (currentState == STATE_VIDEO_CONTROLLER) {
            return CommonDefine.PID_PLAYER;
        }
        return CommonDefine.PID_PPT;
    }

    @Override
    public void onPluginMsg(JsonObject jsonObject) {
        BDLog.i(TAG, "on Plugin Msg : %s", jsonObject.toString());
        synchronized (mPluginMsgLock) {
            try {
                // A message with no "msg", or missing the fields its kind needs, throws inside the
                // try block and is dropped after the stack trace is printed.
                String strMsg = jsonObject.get("msg").getAsString();
                BDLog.i("PPTFragment", "Msg : %s", strMsg);
                if (strMsg.compareTo("state") == 0) {
                    // The state is always stored, but it is shown only outside the video tab; on
                    // the video tab it waits until the PPT tab is picked.
                    newState = jsonObject.get("state").getAsInt();
                    if (currentState != STATE_VIDEO_CONTROLLER) {
                        showFragment(newState);
                    }
                } else if (strMsg.compareTo("note") == 0) {
                    String note = jsonObject.get("note").getAsString();
                    EventBus.getDefault().post(new PPTPlayingFragment.PPTNoteEvent(note));
                } else if (strMsg.compareTo("pageinfo") == 0) {
                    int totalPages = jsonObject.get("pptcount").getAsInt();
                    int currentPage = jsonObject.get("currentindex").getAsInt();
                    EventBus.getDefault().post(new PPTPlayingFragment.PPTPageInfoEvent(currentPage, totalPages));
                } else {
                    // Any other message kind is handed to the video controller.
                    videoControllerFragment.onPluginMsg(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a state to its child; any value without a case, such as 2, returns null.
     */
    private Fragment getFragment(int state) {
        BDLog.i(TAG , "getFragment state is %d", state);
        Fragment fragment = null;
        switch (state) {
            case STATE_PPT_INACTIVE:
                fragment = inactiveFragment;
                break;
            case STATE_PPT_READY:
                fragment = activeFragment;
                break;
            case STATE_PPT_PLAYING:
                fragment = playingFragment;
                break;
            case STATE_VIDEO_CONTROLLER:
                fragment = videoControllerFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    private void showFragment(int state) {
        BDLog.i(TAG, "showFragment:%d", state);
        // update the UI on the correct thread.
        EventBus.getDefault().post(new ShowFragmentEvent(state));
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onDisconnect() {
        BDLog.i(TAG, "onDisconnect");
        // The screen falls back before newState is reset, so a later PPT tab click shows the
        // inactive screen.
        switchLowFragment();
        newState = STATE_PPT_INACTIVE;
    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {

    }

    @Override
    public void onConnectFailed() {
        newState = STATE_PPT_INACTIVE;
    }

    @Override
    public void onConnectLost() {
        newState = STATE_PPT_INACTIVE;
    }

    @Override
    public void onConnectSuccess() {
        // After reconnecting, the switchPid matching the visible child is sent again; the inactive
        // and ready screens send nothing.
        if (currentState == STATE_PPT_PLAYING && playingFragment != null) {
            playingFragment.lockScreenLight(false);
            CommonCommand commonCommand = new CommonCommand();
            commonCommand.switchPid(CommonDefine.PID_PLAYER, CommonDefine.PID_PPT);
        } else if (currentState == STATE_VIDEO_CONTROLLER && videoControllerFragment != null) {
            CommonCommand commonCommand = new CommonCommand();
            commonCommand.switchPid(CommonDefine.PID_PPT, CommonDefine.PID_PLAYER);
        }
    }

    @Override
    public void onRemoteDisconnect() {
        newState = STATE_PPT_INACTIVE;
        BDLog.i(TAG, "onRemoteDisconnect");
        // Closing the controller's popup is posted as an event so it runs on the main thread.
        EventBus.getDefault().post(new HidePopEvent());
    }

    @Override
    public void onErrorMsg(String errorMsg) {

    }

    @Override
    public void onQuit() {
        newState = STATE_PPT_INACTIVE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids registering twice, which EventBus rejects with an exception.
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
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BDLog.i(TAG, "onHiddeChanged");
        // When shown, the same commands as in onConnectSuccess are resent; when hidden, the
        // playing screen locks its light and the video controller closes its popup.
        if (!hidden) {
            if (currentState == STATE_PPT_PLAYING && playingFragment != null) {
                playingFragment.lockScreenLight(false);
                CommonCommand commonCommand = new CommonCommand();
                commonCommand.switchPid(CommonDefine.PID_PLAYER, CommonDefine.PID_PPT);
            } else if (currentState == STATE_VIDEO_CONTROLLER && videoControllerFragment != null) {
                CommonCommand commonCommand = new CommonCommand();
                commonCommand.switchPid(CommonDefine.PID_PPT, CommonDefine.PID_PLAYER);
            }
        } else {
            if (currentState == STATE_PPT_PLAYING && playingFragment != null) {
                playingFragment.lockScreenLight(true);
            } else if (currentState == STATE_VIDEO_CONTROLLER && videoControllerFragment != null) {
                videoControllerFragment.hidePopFragment();
            }
        }
    }

    @Override
    public void onNetstateChange(boolean networkAvailable) {
        // Losing the network drops to the fallback screen; regaining it sends a hello and asks for
        // the silent state, and both cases are passed on to the video controller.
        if (!networkAvailable) {
            switchLowFragment();
        } else {
            new PowerPointCommand().hello();
            new ControlDeviceCommand().getIsSilent();
        }
        if (videoControllerFragment != null ) {
            videoControllerFragment.onNetstateChange(networkAvailable);
        }
    }

    /**
     * On the video tab the controller stays and only its popup closes; from any PPT state the
     * inactive screen is requested.
     */
    public void switchLowFragment() {
        if (currentState == STATE_VIDEO_CONTROLLER) {
            showFragment(currentState);
            if (videoControllerFragment != null) {
                videoControllerFragment.hidePopFragment();
            }

        } else {
            showFragment(STATE_PPT_INACTIVE);
        }
    }

    @Override
    public void resume() {
        // Reposting the unchanged current state skips the transaction in the handler but still
        // sets the playing screen's light lock.
        showFragment(currentState);
        super.resume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnShowGuideListener) {
            mOnShowGuideListener = (OnShowGuideListener) context;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleShowFragmentEvent(ShowFragmentEvent showFragmentEvent) {
        int state = showFragmentEvent.getState();
        // State 2 is redirected by posting a new event for the inactive screen, so its handling
        // happens on a second pass.
        if (state == 2) {
            showFragment(STATE_PPT_INACTIVE);
            return;
        }
        // The light lock is set on every event, even when the state does not change: unlocked
        // while playing, locked otherwise.
        if (state == STATE_PPT_PLAYING) {
            playingFragment.lockScreenLight(false);
        } else {
            playingFragment.lockScreenLight(true);
        }
        // The transaction runs only when the state changes; commitAllowingStateLoss allows it even
        // after the host has saved its state.
        if (state != currentState) {
            mFragmentManager = getChildFragmentManager();
            BDLog.i(TAG, "mFragmentManager is %s",mFragmentManager.toString());
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.hide(getFragment(currentState));
            fragmentTransaction.show(getFragment(state));
            fragmentTransaction.commitAllowingStateLoss();
            currentState = state;
            Button btnVideo = (Button) rootView.findViewById(R.id.btn_video);
            Button btnPpt = (Button) rootView.findViewById(R.id.btn_ppt);

            // The video and PPT tab buttons are hidden while a presentation is playing and shown
            // in every other state.
            if (currentState == STATE_PPT_PLAYING) {
                btnVideo.setVisibility(View.INVISIBLE);
                btnPpt.setVisibility(View.INVISIBLE);
            } else {
                btnVideo.setVisibility(View.VISIBLE);
                btnPpt.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHidePopEvent(HidePopEvent hidePopEvent) {
        if (currentState == STATE_VIDEO_CONTROLLER && videoControllerFragment != null) {
            videoControllerFragment.hidePopFragment();
        }
    }
    /**
     * Immutable carrier for the requested state, handled on the main thread by
     * handleShowFragmentEvent.
     */
    private static class ShowFragmentEvent {
        private final int state;

        public int getState() {
            return state;
        }

        public ShowFragmentEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Marker posted by onRemoteDisconnect so that handleHidePopEvent closes the controller's popup
     * on the main thread.
     */
    private class HidePopEvent {

        public HidePopEvent(){

        }
    }
}
