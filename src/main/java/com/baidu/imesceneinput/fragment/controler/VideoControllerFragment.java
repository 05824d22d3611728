/*
 * Drives a remote computer's video playback page: it hosts a player control view, a mute checkbox,
 * a button that opens mouse control, and a pop-up of four power actions (shut down, restart, log
 * off, sleep). Messages handed to onPluginMsg update the player view and the mute checkbox from
 * the remote side. onHiddenChanged and onNetstateChange send a video state query when the page is
 * shown or the link comes up. The action buttons go through onClick, which checks the connection
 * and, for mute and power, the remote version before sending a ControlDeviceCommand. Power actions
 * are first confirmed in child dialog fragments found by tag; a click elsewhere, a touch on the
 * player area, resume or hide closes the power pop-up.
 */
package com.baidu.imesceneinput.fragment.controler;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.activity.MouseControllerActivity;
import com.baidu.imesceneinput.customerview.PlayerControllerView;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.ControlDeviceCommand;
import com.baidu.imesceneinput.net.command.PlayerCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.google.gson.JsonObject;

public class VideoControllerFragment extends PluginBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = "VideoControllerFragment";
    private Context mContext;
    private ImageView mOpenMouseControl; // 打开鼠标控制
    private CheckBox mNoSoundControl; // 静音控制
    private ImageView mShutDownControl; // 关机控制,隐藏为["关机"，"重启"，"注销"，"休眠"]

    /**
     * Container of the four power buttons; it starts invisible and is shown only by toggling the
     * shutdown button.
     */
    private View mPopupShutdownView;
    private ImageView mBtnShutdown, mBtnRestart, mBtnLogout, mBtnSleep;
    /**
     * Sends mute and power commands; created in onCreateView, so clicks and dialog callbacks rely
     * on the view having been built.
     */
    private ControlDeviceCommand mControlDevice;
    private PlayerControllerView mPlayerControllerView;

    /**
     * Panel shown over the player; it is hidden by its close button, by a video state of 1, or
     * when the connection drops.
     */
    private LinearLayout mCanNotUsePlayer;
    private Button mCanNotUsePlayerBtn;
    private boolean hadClickCanNotUseMouse = false;
    private boolean isFirstUse = false; // 是否是第一次使用

    public VideoControllerFragment() {
        super(false, false);
        BDLog.i(TAG, "new mouseControllerFragment");
    }

    public static VideoControllerFragment newInstance() {
        VideoControllerFragment fragment = new VideoControllerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BDLog.i(TAG, "on create");
        if (savedInstanceState == null) {
            BDLog.i(TAG, "saved instance is null");
        } else {
            BDLog.i(TAG, "saved instance is not null");
        }
        mContext = getContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayerControllerView != null) {
            mPlayerControllerView.onDestroy();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BDLog.i(TAG, "on create view");
        if (savedInstanceState == null) {
            BDLog.i(TAG, "saved instance is null");
        } else {
            BDLog.i(TAG, "saved instance is not null");
        }
        View view = inflater.inflate(R.layout.fragment_video_controller, container, false);


        // A launch count of exactly 1 marks this as the first use; any other count leaves
        // isFirstUse false.
        BDLog.i(TAG, "LaunchTimes:%d", GlobalData.INSTANCE.getLaunchTimes());
        if (GlobalData.INSTANCE.getLaunchTimes() == 1) {
            BDLog.i(TAG, "firstLaunch");
            isFirstUse = true;
        }
        // initView must run before any message or click handling, because onPluginMsg and
        // onHiddenCanNotUseView use the player view and panel it looks up.
        initView(view);

        mControlDevice = new ControlDeviceCommand();
        mOpenMouseControl = (ImageView) view.findViewById(R.id.btn_mouse_controller);
        mOpenMouseControl.setOnClickListener(this);
        mNoSoundControl = (CheckBox) view.findViewById(R.id.btn_no_sound);
        mNoSoundControl.setOnClickListener(this);
        mShutDownControl = (ImageView) view.findViewById(R.id.btn_shutdown);
        mShutDownControl.setOnClickListener(this);
        mBtnShutdown = (ImageView)view.findViewById(R.id.device_close_system_video);
        mBtnShutdown.setOnClickListener(this);
        mBtnRestart = (ImageView)view.findViewById(R.id.device_restart_system_video);
        mBtnRestart.setOnClickListener(this);
        mBtnLogout = (ImageView)view.findViewById(R.id.device_logoff_system_video);
        mBtnLogout.setOnClickListener(this);
        mBtnSleep = (ImageView)view.findViewById(R.id.device_sleep_system_video);
        mBtnSleep.setOnClickListener(this);

        // The popup starts invisible so that the first shutdown click shows it, since that click
        // toggles on the current visibility.
        mPopupShutdownView = view.findViewById(R.id.popup_shutdown);
        mPopupShutdownView.setVisibility(View.INVISIBLE);

        // Both the surrounding area and the player view itself close the popup on touch, because
        // touches on the player may never reach the outer view.
        view.findViewById(R.id.video_control).setOnTouchListener(this);
        view.findViewById(R.id.player).setOnTouchListener(this);  //点击播放器区域时隐藏关机弹出框

        return view;
    }

    @Override
    public int getPid() {
        return CommonDefine.PID_PLAYER;
    }

    /**
     * Each known message name is checked in turn; a missing key or a value of the wrong type
     * throws, and the exception is printed and swallowed, so a bad message leaves the UI
     * unchanged.
     */
    @Override
    public void onPluginMsg(JsonObject data) {
        try {
            String msg = data.get("msg").getAsString();
            // A state of 1 marks the PC player as usable and also hides the can-not-use panel; any
            // other value only marks it unusable and leaves the panel as it is.
            if (msg.compareTo("vediostate") == 0 && mPlayerControllerView != null) {
                int vediostate = data.get("vediostate").getAsInt();
                mPlayerControllerView.setPcPlayerOk(vediostate == 1);
                if (vediostate == 1) {
                    onHiddenCanNotUseView(true);
                }
            }
            if (msg.compareTo("demovedio") == 0 && mPlayerControllerView != null) {
                int demovedio = data.get("demovedio").getAsInt();
                BDLog.i(TAG, "DemoState :%d", demovedio);
                mPlayerControllerView.setPcRadioOk(demovedio == 1);
            }
            // A system volume of 0 leaves the checkbox unchecked; any other value, such as 35,
            // checks it.
            if (msg.compareTo("systemvol") == 0 && mNoSoundControl != null) {
                if (data.get("systemvol").getAsInt() == 0){
                    mNoSoundControl.setChecked(false);
                } else {
                    mNoSoundControl.setChecked(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the player view this fragment and its child fragment manager, so the view can show
     * dialogs and call back into the fragment.
     */
    private void initView(View view) {
        mPlayerControllerView = (PlayerControllerView) view.findViewById(R.id.player);
        mPlayerControllerView.setFragmentManager(getChildFragmentManager());
        mPlayerControllerView.setFatherFragment(this);
        mCanNotUsePlayer = (LinearLayout) view.findViewById(R.id.can_not_use_player);
        mCanNotUsePlayerBtn = (Button) view.findViewById(R.id.can_not_use_player_close);
        mCanNotUsePlayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHiddenCanNotUseView(true);
            }
        });
    }

    /**
     * Only toggles between INVISIBLE and VISIBLE, so the panel keeps its layout space either way;
     * calling it before onCreateView would throw because the panel is still null.
     */
    public void onHiddenCanNotUseView(boolean isHidden) {
        if (isHidden) {
            mCanNotUsePlayer.setVisibility(View.INVISIBLE);
        } else {
            mCanNotUsePlayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Coming back to the page always starts with the power popup closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        hidePopFragment();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BDLog.i(TAG, "on hidden changed : %s", hidden ? "false" : "true");
        // When shown, a fresh PlayerCommand asks the remote side for its video state, and the
        // reply comes back through onPluginMsg; when hidden, only the popup is closed.
        if (!hidden) {
            PlayerCommand playerCommand = new PlayerCommand();
            playerCommand.queryVideoState();
        } else {
            hidePopFragment();
        }

    }

    @Override
    public void onNetstateChange(boolean isconnected) {
        // On connect, if the video bit of the guide mask is still set, the query is skipped and
        // nothing else is sent.
        if (isconnected) {
            int showGuid = GlobalData.INSTANCE.getShowGuidMask();
            if ((showGuid & GlobalData.VIDEO_MASK) != 0) {
                return;
            }
            PlayerCommand playerCommand = new PlayerCommand();
            playerCommand.queryVideoState();
        } else {
            // On disconnect, an open video guide dialog is dismissed and the video bit is cleared
            // with mask & ~VIDEO_MASK, leaving other bits untouched, so the next connect does send
            // the query.
            hadClickCanNotUseMouse = false;
            AlertDialogFragment videoTipsDlgFragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("showguidevideo");
            if (videoTipsDlgFragment != null && videoTipsDlgFragment.isAdded()) {
                videoTipsDlgFragment.dismissAllowingStateLoss();
                int showGuid = GlobalData.INSTANCE.getShowGuidMask();
                showGuid = showGuid & ~GlobalData.VIDEO_MASK;
                GlobalData.INSTANCE.setShowGuidMask(showGuid);
            }
            onHiddenCanNotUseView(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click other than the shutdown button closes the popup first; the shutdown click is
        // left out so its own toggle below can open it.
        if (v.getId() != R.id.btn_shutdown) {
            hidePopFragment();  //关机选项跳出时 点击其他物体时该选项消失
        }
        switch (v.getId()) {
            // Mouse control needs a connected link and a UDP session; a different session type
            // only shows a toast, and a missing link shows the connect dialog.
            case R.id.btn_mouse_controller: { //打开鼠标控制
                ReportHelper.reportVideoControlPage(2);
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    showConnectFailed();
                } else if (SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_UDP) {
                    ToastHelper.showToast(getContext(), getResources().getString(R.string.str_mousectrlnote), Toast.LENGTH_SHORT);
                } else {
                    Intent mouseIntent = new Intent(getActivity(), MouseControllerActivity.class);
                    startActivity(mouseIntent);
                }
                break;
            }
            case R.id.btn_no_sound: { //静音控制
                ReportHelper.reportVideoControlPage(1);
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    // A CheckBox flips its own state before onClick runs, so flipping it back here
                    // undoes the user's click when the command cannot be sent.
                    mNoSoundControl.setChecked(mNoSoundControl.isChecked()? false: true); //不能连接状态下恢复原现状
                    showConnectFailed();
                    break;
                }
                if (!VersionHelper.checkPCVersion("2.0.0.0")) {
                    mNoSoundControl.setChecked(mNoSoundControl.isChecked()? false: true); //低版本不允许该功能
                    break;
                }
                // Only a setSilent command is sent; the checkbox then stays as the click left it
                // until a systemvol message corrects it.
                mControlDevice.setSilent();
                break;
            }
            // Without a link the connect dialog is shown; with a too old remote version the click
            // does nothing; otherwise the popup toggles between visible and invisible.
            case R.id.btn_shutdown: { //关机控制
                ReportHelper.reportVideoControlPage(3);
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    showConnectFailed();
                    break;
                }
                if (!VersionHelper.checkPCVersion("2.0.0.0")) {
                    break;
                }
                if (mPopupShutdownView.getVisibility() == View.VISIBLE) {
                    mPopupShutdownView.setVisibility(View.INVISIBLE);
                } else {
                    mPopupShutdownView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.device_close_system_video: {
                // Looks up an earlier dialog under its tag first, so repeated clicks reuse one
                // fragment instead of building a new one each time.
                AlertDialogFragment closeSystemDlg = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("closesystemvideo");
                if (closeSystemDlg == null) {
                    // The Sure button carries the cancel label and its callback is empty, while
                    // the Cancel button carries the action label, so onCancel is where the power
                    // command runs.
                    closeSystemDlg = new AlertDialogFragment.Builder()
                            .setStyle(AlertDialogFragment.DIALOG_ALERT)
                            .setTitle("设备控制")
                            .setContent("您确定要关闭电脑吗？")
                            .setSureText("取消")
                            .setCancelText("关机")
                            .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                @Override
                                public void onSure() {
                                }

                                @Override
                                public void onCancel() {
                                    ReportHelper.reportVideoControlPage(4);
                                    // The command is sent before the link is dropped with disc(),
                                    // so it goes out while the connection is still open; the popup
                                    // is then closed.
                                    mControlDevice.shutdownDevice();
                                    SINetWorkHelper.INSTANCE.disc();
                                    mPopupShutdownView.setVisibility(View.INVISIBLE);
                                }
                            }).build();
                    closeSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "closesystemvideo");
                } else {
                    // An existing dialog is shown again only when it is not already added, which
                    // avoids adding the same fragment twice.
                    if (!closeSystemDlg.isAdded()) {
                        closeSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "closesystemvideo");
                    }
                }

                break;
            }
            case R.id.device_restart_system_video: {
                // Same pattern as shutdown, with its own tag, report code 5 and rebootDevice.
                AlertDialogFragment restartSystemDlg = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("restartsystemvideo");
                if (restartSystemDlg == null) {
                    restartSystemDlg = new AlertDialogFragment.Builder()
                            .setStyle(AlertDialogFragment.DIALOG_ALERT)
                            .setTitle("设备控制")
                            .setContent("您确定要重启电脑吗？")
                            .setSureText("取消")
                            .setCancelText("重启")
                            .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                @Override
                                public void onSure() {
                                }

                                @Override
                                public void onCancel() {
                                    ReportHelper.reportVideoControlPage(5);
                                    mControlDevice.rebootDevice();
                                    SINetWorkHelper.INSTANCE.disc();
                                    mPopupShutdownView.setVisibility(View.INVISIBLE);
                                }
                            }).build();
                    restartSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "restartsystemvideo");
                } else {
                    if (!restartSystemDlg.isAdded()) {
                        restartSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "restartsystemvideo");
                    }
                }

                break;
            }
            case R.id.device_logoff_system_video: {
                // Same pattern as shutdown, with its own tag, report code 6 and logoutDevice.
                AlertDialogFragment logoffSystemDlg = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("logoffsystemvideo");
                if (logoffSystemDlg == null) {
                    logoffSystemDlg = new AlertDialogFragment.Builder()
                            .setStyle(AlertDialogFragment.DIALOG_ALERT)
                            .setTitle("设备控制")
                            .setContent("您确定要注销电脑吗？")
                            .setSureText("取消")
                            .setCancelText("注销")
                            .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                @Override
                                public void onSure() {
                                }

                                @Override
                                public void onCancel() {
                                    ReportHelper.reportVideoControlPage(6);
                                    mControlDevice.logoutDevice();
                                    SINetWorkHelper.INSTANCE.disc();
                                    mPopupShutdownView.setVisibility(View.INVISIBLE);
                                }
                            }).build();
                    logoffSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "logoffsystemvideo");
                } else {
                    if (!logoffSystemDlg.isAdded()) {
                        logoffSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "logoffsystemvideo");
                    }
                }
                break;
            }
            case R.id.device_sleep_system_video: {
                // Same pattern as shutdown, with its own tag, report code 7 and sleepDevice.
                AlertDialogFragment sleepSystemDlg = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("sleepsystemvideo");
                if (sleepSystemDlg == null) {
                    sleepSystemDlg = new AlertDialogFragment.Builder()
                            .setStyle(AlertDialogFragment.DIALOG_ALERT)
                            .setTitle("设备控制")
                            .setContent("您确定要让电脑进入睡眠状态吗？")
                            .setSureText("取消")
                            .setCancelText("睡眠")
                            .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                @Override
                                public void onSure() {
                                }

                                @Override
                                public void onCancel() {
                                    ReportHelper.reportVideoControlPage(7);
                                    mControlDevice.sleepDevice();
                                    SINetWorkHelper.INSTANCE.disc();
                                    mPopupShutdownView.setVisibility(View.INVISIBLE);
                                }
                            }).build();
                    sleepSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "sleepsystemvideo");
                } else {
                    if (!sleepSystemDlg.isAdded()) {
                        sleepSystemDlg.showAllowingStateLoss(getChildFragmentManager(), "sleepsystemvideo");
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shared by the mouse, mute and shutdown buttons when the link is down; one dialog fragment is
     * kept under the NotConnect tag and shown again only when it is not already added.
     */
    private void showConnectFailed() {
        AlertDialogFragment notConnectDlg = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("NotConnect");
        if (notConnectDlg == null) {
            notConnectDlg = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        // The action labelled for connecting sits on the Cancel button, so
                        // onCancel opens ConnectActivity; the other button does nothing.
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(getActivity(), ConnectActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }).build();
            notConnectDlg.showAllowingStateLoss(getChildFragmentManager(), "NotConnect");
        } else {
            if (!notConnectDlg.isAdded()) {
                notConnectDlg.showAllowingStateLoss(getChildFragmentManager(), "NotConnect");
            }
        }
    }

    //取消弹出框
    public void hidePopFragment() {
        // The null check lets lifecycle calls such as onResume or onHiddenChanged run safely
        // before onCreateView has found the popup.
        if (mPopupShutdownView != null) {
            mPopupShutdownView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (v.getId() == R.id.video_control || v.getId() == R.id.player) {
            // Only the press that starts a gesture closes the popup, so a move or release within
            // the same touch does not repeat it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BDLog.i(TAG, "click video_control view");
                hidePopFragment();
            }
        }
        // Returning false leaves the event unconsumed, so the player view and its children still
        // get the touch and handle their own controls.
        return false;
    }
}
