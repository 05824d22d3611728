/*
 * Hosts three plugin fragments (control, input, game list) in one container, switches between them
 * through the bottom tabs, and shows the link state to the remote computer. Network callbacks
 * arrive through INetCallBack and are re-posted as EventBus events, so their handlers run on the
 * main thread; incoming messages then go to the shown fragment or, for the camera state, to
 * ControlFragment. A pid kept in GlobalData picks the fragment through FRAGMENTNAMES_MAP, and each
 * switch sends switchPid to the remote side. Further EventBus handlers drive the app and PC update
 * dialogs, which are found again by their fragment tags.
 */
package com.baidu.imesceneinput.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.customerview.GuideFrameView;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.IPlugin;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.events.UpdateEvents;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.ConnectSuccessDialogFragment;
import com.baidu.imesceneinput.fragment.DownloadFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.OnShowGuideListener;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.fragment.UpgradeDialogFragment;
import com.baidu.imesceneinput.fragment.controler.ControlFragment;
import com.baidu.imesceneinput.fragment.game.GameListFragment;
import com.baidu.imesceneinput.fragment.input.InputFragment;
import com.baidu.imesceneinput.game.GameResultHandler;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.update.RooUpdate;
import com.baidu.imesceneinput.update.UpdateHelper;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MainActivity extends SIBaseActivity implements View.OnClickListener, OnShowGuideListener, INetCallBack, LoadingDialogFragment.OnTimeOutListener {

    /**
     * Indexed by pid and gives the radio button to check for that pid. It has nine entries, the
     * same count as FRAGMENTNAMES_MAP, which uses the same index; for example pid 7 checks rb_game
     * and shows "GameListFragment".
     */
    private final static int[] TABS = {R.id.rb_control, R.id.rb_control,
            R.id.rb_input, R.id.rb_input, R.id.rb_control,
            R.id.rb_input, R.id.rb_control, R.id.rb_game, R.id.rb_game};

    // 全部业务Fragment的tag
    private final static String[] FRAGMENTNAMES = {"ControlFragment", "InputFragment", "GameListFragment"};
    // 按pid映射到对应Fragment的tag
    private final static String[] FRAGMENTNAMES_MAP = {"ControlFragment", "ControlFragment", "InputFragment",
            "InputFragment", "InputFragment", "InputFragment",
            "ControlFragment", "GameListFragment", "GameListFragment"};

    /**
     * Bundle key under which onSaveInstanceState stores the tag of the shown fragment, so onCreate
     * can show it again after recreation.
     */
    private final static String CUR_FRAGMENT = "cur_fragment";

    // EventBus 事件定义
    private static class RemoteMsgEvent {
        /**
         * Raw JSON from the network callback, handed unchanged to a fragment's onPluginMsg.
         */
        public final JsonObject content;

        RemoteMsgEvent(JsonObject jsonObject) {
            content = jsonObject;
        }
    }

    /**
     * These event classes carry no data; EventBus picks the handler by the class alone. Posting
     * one from a network callback moves the UI work onto the main thread.
     */
    public static class DisconnectEvent {

    }

    private static class LoadingTimeoutEvent {
    }

    public static class ConnectingEvent {

    }

    private static class RemoteDisconnectEvent {
    }

    private static class ConnectFailedEvent {

    }


    private static class ConnectSuccessEvent {

    }

    private static class ErrorMsgEvent {
    }

    private static class QuitEvent {
    }

    /**
     * Fragment now shown in the container; null until the first showFragment, which is the only
     * place that sets it.
     */
    private PluginBaseFragment mCurFragment;

    // 用于处理扫码返回结果到Game模块的
    private GameResultHandler mGameHandler = null;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    private long mExitTime = 0;

    private GuideFrameView mGuide;

    private ImageView mIvConnect;//顶部连接状态图标

    /**
     * On a fresh start shows the fragment for PID_DEFAULT and runs the startup update check; on
     * recreation shows the fragment whose tag was saved. EventBus is registered here and
     * unregistered in onDestroy, so events keep arriving while the activity is stopped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Holds a game result from onActivityResult until onResume hands it on; Android calls
        // onActivityResult before onResume, so the stored result is handled on the next resume.
        mGameHandler = new GameResultHandler(getSupportFragmentManager());

        mGuide = (GuideFrameView) findViewById(R.id.guide_frame);
        if (mIvConnect == null) {
            mIvConnect = (ImageView) findViewById(R.id.iv_connect);
        }

        if (savedInstanceState == null) {
            showFragment(FRAGMENTNAMES_MAP[CommonDefine.PID_DEFAULT]);
            RooUpdate.INSTANCE.checkStartupUpdate();
        } else {
            // The FragmentManager brings the fragments back by itself, but mCurFragment starts
            // null again, so showFragment would not hide the one that was visible. Hiding all of
            // them first leaves only the saved one shown.
            hideAllPlugins();
            String curFragmentTag = savedInstanceState.getString(CUR_FRAGMENT);
            if (curFragmentTag != null) {
                showFragment(curFragmentTag);
            }
        }
        // Must run after mIvConnect is found above, since it sets a listener on it.
        setClickListener();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        notifyAllPluginPause();
    }

    /**
     * Unregistering before super.onDestroy stops events from reaching an activity that is being
     * torn down.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Registers for network callbacks only while resumed (onPause removes the handler), then syncs
     * the banner and every plugin with the current net state, since changes while paused were not
     * received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BDLog.i(mTag, "onResume");
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        // Hands on a result stored by onActivityResult for GAME_REQUEST.
        mGameHandler.handleResult();
        // Three cases: connecting shows the not-connected icon plus the loading dialog; any other
        // state but connected shows the icon only; connected shows the connected icon and tells
        // the plugins they are online.
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTING) {
            showConnectBanner(true);
            notifyAllPluginConnectState(false);
            showLoading();
        } else if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showConnectBanner(true);
            notifyAllPluginConnectState(false);
        } else if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            showConnectBanner(false);
            notifyAllPluginConnectState(true);
        }
        notifyAllPluginResume();
        SINetWorkHelper.INSTANCE.onResume();
    }

    /**
     * Besides wiring the four tabs and the connect icon to onClick, hides the title bar in
     * landscape and shows it otherwise.
     */
    private void setClickListener() {
        View view = findViewById(R.id.title_bar);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.rb_control).setOnClickListener(this);
        findViewById(R.id.rb_input).setOnClickListener(this);
        findViewById(R.id.rb_game).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        mIvConnect.setOnClickListener(this);
    }

    /**
     * Saves only the tag; onCreate uses it to pick the fragment again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurFragment != null) {
            outState.putString(CUR_FRAGMENT, mCurFragment.getTag());
        }
    }

    /**
     * Starts the QR scanner with ScanActivity as its screen and the beep turned off; its result
     * comes back through onActivityResult.
     */
    public void openScanActivity() {

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);

        // 离开前清空输入法的候选
        InputFragment fragment = (InputFragment) getSupportFragmentManager().findFragmentByTag("InputFragment");
        if (fragment != null) {
            fragment.clearAllCandidate();
            fragment.clearCandidateFrame();
        }
    }

    /**
     * A tab switches only when its fragment is not already shown; the settings button and connect
     * icon open other screens.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rb_control) {
            // compareTo returns 0 only for equal strings, so this is a plain inequality test on
            // the tag.
            if (mCurFragment.getTag().compareTo("ControlFragment") != 0) {
                showFragment("ControlFragment");
            }
        } else if (v.getId() == R.id.rb_input) {
            if (mCurFragment.getTag().compareTo("InputFragment") != 0) {
                showFragment("InputFragment");
            }
        } else if (v.getId() == R.id.rb_game) {
            if (mCurFragment.getTag().compareTo("GameListFragment") != 0) {
                ReportHelper.reportNavigationClick(5);
                showFragment("GameListFragment");
            }
        } else if (v.getId() == R.id.btn_setting) {
            ReportHelper.reportNavigationClick(6);

            // 离开前清空输入法的候选
            InputFragment fragment = (InputFragment) getSupportFragmentManager().findFragmentByTag("InputFragment");
            if (fragment != null) {
                fragment.clearAllCandidate();
                fragment.clearCandidateFrame();
            }

            startActivity(new Intent(this, SettingActivity.class));
        } else if (v.getId() == R.id.iv_connect) {
            ReportHelper.reportNavigationClick(0);
            startActivityForResult(new Intent(this, ConnectActivity.class), 0);
        }
    }

    /**
     * Game requests only store the result code; every other request goes through the result-code
     * handling below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CommonDefine.GAME_REQUEST) {
            mGameHandler.setResult(resultCode);
        } else {
            // Result code 0 and any unlisted code leave the screen as it is. A scan's result
            // (RESULT_OK from the scanner started here, 555 as ConnectActivity passes it on) and
            // 666 switch to the fragment for the current pid and mark the link as connected.
            boolean bContinue = false;
            if (resultCode == 0) {
                bContinue = false;
            }
            else if (resultCode == CommonDefine.SCAN_RESULT || resultCode == RESULT_OK) {
                // For a scan result the pid comes from the "pid" extra; a missing or zero pid
                // falls back to PID_DEFAULT, so pid 0 is never stored from here.
                bContinue = true;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int pId = bundle.getInt("pid");
                        if (pId == 0) {
                            pId = CommonDefine.PID_DEFAULT;
                        }
                        GlobalData.INSTANCE.setCurrentFragmentPid(pId);
                    } else {
                        BDLog.e(mTag, "error in get Scan result in data extra");
                    }
                } else {
                    BDLog.e(mTag, "error in get scan result intent");
                }
            }
            else if (resultCode == CommonDefine.AUTO_RESULT) {
                // Tells the remote side which pid is active, sending 0 as the source pid.
                new CommonCommand().switchPid(0, GlobalData.INSTANCE.getCurrentFragmentPid());
                bContinue = true;
                // INSTALL_CONNECT_SUCCESS acts as a one-shot flag: it is reset to 0 after the
                // dialog is shown, so the dialog appears once per setting.
                if (CommonDefine.INSTALL_CONNECT_SUCCESS == 1) {
                    showConnectSuccess();
                    CommonDefine.INSTALL_CONNECT_SUCCESS = 0;
                }
            }
            if (bContinue) {
                showConnectBanner(false);
                // showFragment overwrites the stored pid with the fragment's own getPid(). Saving
                // nPid and putting it back keeps the pid from the result, which matters because
                // several pids share one fragment, e.g. pids 2 to 5 all map to "InputFragment".
                int nPid = GlobalData.INSTANCE.getCurrentFragmentPid();
                showFragment(FRAGMENTNAMES_MAP[GlobalData.INSTANCE.getCurrentFragmentPid()]);
                GlobalData.INSTANCE.setCurrentFragmentPid(nPid);
                notifyAllPluginConnectState(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses a dialog already tagged "connectsuccess" and shows it again only if it is not
     * attached, so at most one is shown. show throws IllegalStateException once the state is
     * saved; the catch logs it and the dialog is skipped.
     */
    private void showConnectSuccess() {
        ConnectSuccessDialogFragment oldFragment = (ConnectSuccessDialogFragment) getSupportFragmentManager().findFragmentByTag("connectsuccess");
        if (oldFragment == null) {
            oldFragment = ConnectSuccessDialogFragment.newInstance(getResources().getString(R.string.str_connect_success_1),
                    getResources().getString(R.string.str_connect_success_2), 3000L);

            try {
                oldFragment.show(getSupportFragmentManager(), "connectsuccess");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BDLog.e(mTag, "从连接页连接成功后返回（只有在嗅探模块去下载袋鼠时出现），MainActivity被stop了，抛出异常，暂无处理");
            }
        } else {
            if (!oldFragment.isAdded()) {//尚未显示
                try {
                    oldFragment.show(getSupportFragmentManager(), "connectsuccess");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BDLog.e(mTag, "从连接页连接成功后返回（只有在嗅探模块去下载袋鼠时出现），MainActivity被stop了，抛出异常，暂无处理");
                }
            }
        }
    }

    /**
     * Looks up an existing plugin by tag; returns null for a null name or when none has been added
     * yet.
     */
    private PluginBaseFragment getActivePluginFragment(String fragmentName) {
        if (fragmentName != null) {
            return (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
        }
        return null;
    }

    /**
     * Builds and adds a new plugin under the given tag, hidden, and commits right away so later
     * lookups by tag find it. Only the three tags in FRAGMENTNAMES are built; any other name adds
     * nothing and returns null.
     */
    private PluginBaseFragment activePluginFragment(String fragmentName) {
        BDLog.i(mTag, "active plugin : %s ", fragmentName);
        PluginBaseFragment pluginBaseFragment = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragmentName.compareTo("InputFragment") == 0) {
            pluginBaseFragment = InputFragment.newInstance();
            fragmentTransaction.add(R.id.fragment_content, pluginBaseFragment, "InputFragment");
            fragmentTransaction.hide(pluginBaseFragment);
        } else if (fragmentName.compareTo("ControlFragment") == 0) {
            pluginBaseFragment = ControlFragment.newInstance();
            fragmentTransaction.add(R.id.fragment_content, pluginBaseFragment, "ControlFragment");
            fragmentTransaction.hide(pluginBaseFragment);
        } else if (fragmentName.compareTo("GameListFragment") == 0) {
            pluginBaseFragment = GameListFragment.newInstance();
            fragmentTransaction.add(R.id.fragment_content, pluginBaseFragment, "GameListFragment");
            fragmentTransaction.hide(pluginBaseFragment);
        }
        // commitAllowingStateLoss lets this run from event handlers even after the state has been
        // saved.
        fragmentTransaction.commitAllowingStateLoss();
        return pluginBaseFragment;
    }

    /**
     * Only the fragments already added are told; the others start without any state from here.
     */
    private void notifyAllPluginConnectState(boolean isConnect) {
        BDLog.i(mTag, "notifyAllPluginConnectState plugins");
        for (String fragmentName : FRAGMENTNAMES) {
            IPlugin plugin = (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (plugin != null) {
                plugin.onNetstateChange(isConnect);
            }
        }
    }

    /**
     * Called from onResume, while notifyAllPluginPause runs in onStop.
     */
    private void notifyAllPluginResume() {
        BDLog.i(mTag, "notifyAllPluginConnectState plugins");
        for (String fragmentName : FRAGMENTNAMES) {
            PluginBaseFragment plugin = (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (plugin != null) {
                plugin.resume();
            }
        }
    }

    private void notifyAllPluginPause() {
        BDLog.i(mTag, "notifyAllPluginConnectState plugins");
        for (String fragmentName : FRAGMENTNAMES) {
            PluginBaseFragment plugin = (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (plugin != null) {
                plugin.pause();
            }
        }
    }

    /**
     * All hides go in one transaction so the fragments change state together.
     */
    private void hideAllPlugins() {
        BDLog.i(mTag, "hide all plugins");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (String fragmentName : FRAGMENTNAMES) {
            PluginBaseFragment fragment = (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Finds or builds the named plugin, hides the old one, shows the new one and commits in one
     * transaction. It then checks the tab for the new pid and stores that pid in GlobalData.
     * Showing the fragment that is already current only re-sends switchPid(0, pid) to the remote
     * side and returns.
     */
    private void showFragment(String fragmentName) {
        BDLog.i(mTag, "showFragment : %s", fragmentName);
        if (fragmentName == null) {
            BDLog.e(mTag, "fragmentName is null");
            return;
        }
        PluginBaseFragment fragment = getActivePluginFragment(fragmentName);
        if (fragment == null) {
            fragment = activePluginFragment(fragmentName);
            BDLog.i(mTag, "put plugin : %s", fragment.getTag());
        }
        // This also covers reconnects: handleConnectSuccess calls this for the shown fragment, so
        // the remote side still learns the active pid.
        if (fragment == mCurFragment) {
            BDLog.i(mTag, "is equal to cur fragment , do not do showfragment");
            new CommonCommand().switchPid(0, mCurFragment.getPid());
            return;
        }
        // Stays 0 when there was no previous fragment, e.g. on the first call from onCreate.
        int srcPid = 0;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (mCurFragment != null) {
            if (mCurFragment != fragment) {
                fragmentTransaction.hide(mCurFragment);
                if (mCurFragment instanceof IPlugin) {
                    srcPid = mCurFragment.getPid();
                }
            }
        }
        mCurFragment = fragment;
        int dstPid = mCurFragment.getPid();
        // switchPid is sent only while connected; when the link comes up, handleConnectSuccess
        // sends the current pid.
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            new CommonCommand().switchPid(srcPid, dstPid);
        }

        // TABS is indexed by the fragment's own pid, so getPid() must stay within its nine
        // entries.
        final RadioButton title = (RadioButton) findViewById(TABS[mCurFragment.getPid()]);
        title.setChecked(true);
        GlobalData.INSTANCE.setCurrentFragmentPid(mCurFragment.getPid());
        BDLog.i(mTag, String.format("my cur frag is : %s", mCurFragment.getTag()));
        BDLog.i(mTag, "this object is %d", this.hashCode());
        fragmentTransaction.show(mCurFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Fired by the connect loading dialog when it runs out; handleLoadingTimeoutEvent then checks
     * the real state again.
     */
    @Override
    public void onTimeOut() {
        EventBus.getDefault().post(new LoadingTimeoutEvent());
    }

    /**
     * While RooUpdate reports an update in progress the loading dialog is not shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnecting(ConnectingEvent event) {
        if (!RooUpdate.INSTANCE.isUpdating()) {
            showLoading();
        }

    }

    /**
     * Network callbacks from here down only post events; the work runs in the matching handler on
     * the main thread.
     */
    @Override
    public void onConnecting() {
        BDLog.i(mTag, "connecting");
        EventBus.getDefault().post(new ConnectingEvent());
    }

    /**
     * Clears the loading dialog, marks the plugins offline and shows the not-connected icon; the
     * remote-disconnect and error handlers below do the same steps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDisconnect(DisconnectEvent event) {
        dismissLoading();
        notifyAllPluginConnectState(false);
        showConnectBanner(true);
    }

    @Override
    public void onDisconnect() {
        BDLog.i(mTag, "onDisconnect");
        EventBus.getDefault().post(new DisconnectEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemoteMsg(RemoteMsgEvent event) {
        JsonObject jsonObject = event.content;
        BDLog.w(mTag, "handleRemoteMsg");
        // If "msg" holds a value that is not a primitive, getAsString throws; the catch logs it
        // and the message falls through to the shown fragment.
        try {
            //处理分发：摄像头状态消息交给ControlFragment，其他丢给当前Fragment处理
            if (jsonObject.has("msg") && jsonObject.get("msg").getAsString().compareTo("vediostate") == 0) {

                // The camera-state message goes to ControlFragment even when another tab is shown;
                // it is dropped if ControlFragment has not been added.
                PluginBaseFragment fragment = (PluginBaseFragment) getSupportFragmentManager().findFragmentByTag("ControlFragment");
                if (fragment != null) {
                    fragment.onPluginMsg(jsonObject);
                }
                return;
            }
        } catch (Exception e) {
            BDLog.w(mTag, "exception on handleRemoteMsg " + jsonObject.toString());
            e.printStackTrace();
        }
        BDLog.w(mTag, "mu cur fragment is" + mCurFragment.getTag());
        mCurFragment.onPluginMsg(jsonObject);
    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {
        BDLog.i(mTag, "网络消息丢给业务");
        EventBus.getDefault().post(new RemoteMsgEvent(jsonObject));
    }

    /**
     * The timeout toast is held back during an update; the state and icon are reset either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectFailed(ConnectFailedEvent event) {
        dismissLoading();
        notifyAllPluginConnectState(false);

        if (!RooUpdate.INSTANCE.isUpdating()) {
            ToastHelper.showToast(getApplicationContext(), "连接超时，请重新扫描", Toast.LENGTH_SHORT);
        }

        showConnectBanner(true);
    }

    @Override
    public void onConnectFailed() {
        BDLog.i(mTag, "onConnectFailed");
        EventBus.getDefault().post(new ConnectFailedEvent());
    }

    /**
     * Only logs; the lost link changes neither the UI nor the plugins here.
     */
    @Override
    public void onConnectLost() {
        BDLog.i(mTag, "onConnectLost");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectSuccess(ConnectSuccessEvent event) {
        // When this reconnect follows a PC update, the "pcupdating" dialog is closed first. RooUpdate
        // has already ended the update by now (its onConnectSuccess runs first), so no state is asked.
        dismissPCUpdating();

        dismissLoading();
        BDLog.i(mTag, "from uihandler success connect");
        // Shows the fragment for the stored pid and sends switchPid(0, pid) so the remote side
        // learns the active pid after reconnecting.
        showFragment(FRAGMENTNAMES_MAP[GlobalData.INSTANCE.getCurrentFragmentPid()]);
        new CommonCommand().switchPid(0, GlobalData.INSTANCE.getCurrentFragmentPid());
        showConnectBanner(false);
        notifyAllPluginConnectState(true);
    }

    @Override
    public void onConnectSuccess() {
        EventBus.getDefault().post(new ConnectSuccessEvent());
        BDLog.i(mTag, "onConnectSuccess");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemoteDisconnect(RemoteDisconnectEvent event) {
        BDLog.i(mTag, "onRemoteDisconnect");
        dismissLoading();
        notifyAllPluginConnectState(false);
        showConnectBanner(true);
    }

    @Override
    public void onRemoteDisconnect() {
        EventBus.getDefault().post(new RemoteDisconnectEvent());
        BDLog.i(mTag, "onRemoteDisconnect");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleErrorMsg(ErrorMsgEvent event) {
        dismissLoading();
        showConnectBanner(true);
        notifyAllPluginConnectState(false);
    }

    /**
     * The message text is dropped; only the event is posted.
     */
    @Override
    public void onErrorMsg(String msg) {
        EventBus.getDefault().post(new ErrorMsgEvent());
    }

    /**
     * The loading dialog always closes; the icon and plugin state follow the net state read at
     * this point, not the state when loading began.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoadingTimeoutEvent(LoadingTimeoutEvent event) {
        dismissLoading();
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {//超时后再次检查连接状态
            showConnectBanner(false);
            notifyAllPluginConnectState(true);
        }
        else {
            showConnectBanner(true);
            notifyAllPluginConnectState(false);
        }
    }

    /**
     * Handles the remote client closing. The banner and plugin state are reset, and the notice
     * dialog is shown only when no update is running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleQuitEvent(QuitEvent event) {
        BDLog.i(mTag, "QuitEvent");
        dismissLoading();
        showConnectBanner(true);
        notifyAllPluginConnectState(false);
        // showAllowingStateLoss lets the notice appear even if the activity has saved its state.
        if (!RooUpdate.INSTANCE.isUpdating()) {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder()
                    .setStyle(2)
                    .setTitle("已断开连接")
                    .setContent("您的电脑上已关闭袋鼠输入客户端")
                    .setSureText("知道了")
                    .build();
            alertDialogFragment.showAllowingStateLoss(getSupportFragmentManager(), null);
        }
    }

    /**
     * Shown after a PC update when the MQTT reconnect path is taken; "扫码连接" opens the scanner and
     * cancel does nothing.
     */
    private void showMQTTUpdating() {
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setStyle(1)
                .setTitle("袋鼠电脑端正在安装")
                .setContent("更新成功后重新扫码连接电脑，即可体验最新功能")
                .setSureText("扫码连接")
                .setCancelText("取消")
                .setListener(new AlertDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onSure() {
                        openScanActivity();
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .build();
        fragment.showAllowingStateLoss(getSupportFragmentManager(), "mqttupdating");
    }

    @Override
    public void onQuit() {
        EventBus.getDefault().post(new QuitEvent());
        BDLog.i(mTag, "onQuit");
    }

    /**
     * true shows the not-connected icon and false the connected one; the icon also opens
     * ConnectActivity.
     */
    public void showConnectBanner(boolean isShow) {
        if (isShow) {
            mIvConnect.setImageResource(R.mipmap.icon_nav_notconnected);
        } else {
            mIvConnect.setImageResource(R.mipmap.icon_nav_connected);
        }
    }

    /**
     * Two back presses within 2000 ms exit. Starting from mExitTime 0, a press at 10000 shows the
     * hint and stores 10000; a press at 11500 (1500 apart) exits, while one at 12500 (2500 apart)
     * shows the hint again. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToastHelper.showToastSysPosition(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT);
                mExitTime = System.currentTimeMillis();
            } else {
                // Sends bye to the remote side before finishing, stopping the network service and
                // ending the process.
                new CommonCommand().bye();
                finish();
                SINetWorkHelper.INSTANCE.stopService();
                System.exit(0);
            }
            bHandled = true;
        } else {
            bHandled = super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }

    /**
     * Only the PPT pid shows a guide; other pids are ignored.
     */
    @Override
    public void onShowGuide(int pid) {
        if (pid == CommonDefine.PID_PPT) {
            if (mGuide != null)
                mGuide.showPptExplan();
        }
    }

    /**
     * Pairs with onResume: network callbacks stop reaching this activity until it resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SINetWorkHelper.INSTANCE.onPause();
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
    }

    /**
     * Shows the connect dialog with a 15 * 1000 timeout unless paused or already connected. A
     * dialog already tagged "connect" is reused, so repeated connecting events do not stack
     * dialogs.
     */
    private void showLoading() {
        BDLog.i(mTag, "showloading");
        // isPause comes from SIBaseActivity; a paused activity shows no loading dialog.
        if (isPause()) {
            return;
        }

        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {   //已连接时不再显示
            BDLog.i(mTag, "had connected, so do show loading");
            return;
        }

        LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("connect");
        if (oldFragment == null) {
            oldFragment = LoadingDialogFragment.newInstance(getResources().getString(R.string.str_connecting), 15 * 1000);
            // The timeout comes back through onTimeOut, which posts LoadingTimeoutEvent.
            oldFragment.setOnTimeOutListener(this);
            oldFragment.show(getSupportFragmentManager(), "connect");
        } else {
            if (!oldFragment.isAdded()) {//尚未显示
                oldFragment.show(getSupportFragmentManager(), "connect");
            }
        }
    }

    /**
     * Safe to call when no dialog is shown: a missing or detached dialog is skipped.
     */
    private void dismissLoading() {
        LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("connect");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }


    /**
     * Stops at the first permission that was not granted. A dialog appears only when the system
     * would not show a rationale, such as after the user chose not to be asked again; a denial
     * that still allows a rationale shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            boolean isTip = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            } else {
                if (!isTip) {
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder()
                            .setStyle(2)
                            .setTitle("无法使用麦克风")
                            .setContent("请在系统设置中允许访问麦克风")
                            .setSureText("知道了")
                            .build();
                    alertDialogFragment.showAllowingStateLoss(getSupportFragmentManager(), "nopermission");
                }
                break;
            }
        }
    }

    /*********************实现提醒弹框管理*********************/
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleShowUpdateEvent(UpdateEvents.ShowUpdateEvent event) {
        // Sticky events are kept by EventBus and delivered again on every register; removing it
        // here shows the update prompt once, not again after the activity is recreated.
        EventBus.getDefault().removeStickyEvent(event);

        showUpdate();
    }

    /**
     * Shows the prompt only when no "update" dialog exists and records the time in seconds, e.g.
     * 12,345,678 ms becomes 12,345.
     */
    private void showUpdate() {
        BDLog.i(mTag, "showUpdate");
        if (getSupportFragmentManager().findFragmentByTag("update") == null) {
            UpgradeDialogFragment.newInstance().show(getSupportFragmentManager(), "update");
            // 记录上次询问时间
            RooUpdate.INSTANCE.setLastShowTime(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Opens the download dialog under the tag "downloading", which the progress, success and
     * failure handlers look up, then starts downloading the package RooUpdate holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConfirmAPPUpdateEvent(UpdateEvents.ConfirmAPPUpdateEvent event) {
        DownloadFragment.newInstance().show(getSupportFragmentManager(), "downloading");
        UpdateHelper.downloadUpdatePackage(RooUpdate.INSTANCE.getUpdateInfo());
    }

    /**
     * Does nothing when the download dialog is missing or detached.
     */
    private void dismissDownloading() {
        DownloadFragment oldFragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag("downloading");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Sticky so a success posted while no activity is registered is still seen; removed after use.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleDownloadSuccessEvent(UpdateEvents.DownloadSuccessEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        dismissDownloading();
    }

    /**
     * Closes the progress dialog, then offers retry or cancel.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleDownloadFailedEvent(UpdateEvents.DownloadFailedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        dismissDownloading();
        showDownloadFailed();
    }

    /**
     * Policy "force" selects style 2, any other policy style 1. Retry posts ConfirmAPPUpdateEvent
     * again, which reopens the download dialog; cancel stops RooUpdate.
     */
    private void showDownloadFailed() {
        int fragmentStyle = (RooUpdate.INSTANCE.getPolicy().compareTo("force") == 0) ? 2 : 1;
        AlertDialogFragment downloadFailedFragment = new AlertDialogFragment.Builder()
                .setStyle(fragmentStyle)
                .setTitle("更新失败")
                .setContent("请检查网络设置后重试")
                .setSureText("重试")
                .setCancelText("取消")
                .setListener(new AlertDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onSure() {
                        EventBus.getDefault().post(new UpdateEvents.ConfirmAPPUpdateEvent());
                    }

                    @Override
                    public void onCancel() {
                        RooUpdate.INSTANCE.stop();
                    }
                })
                .build();
        downloadFailedFragment.showAllowingStateLoss(getSupportFragmentManager(), "downloadfailed");
    }

    /**
     * Progress is dropped when the download dialog is not attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDownloadProgressEvent(UpdateEvents.DownloadProgressEvent event) {
        DownloadFragment fragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag("downloading");
        if (fragment != null && fragment.isAdded()) {
            fragment.setProgress(event.getProgress());
        }
    }

    /**
     * Shown after the user confirms the PC update; the dialog is closed by handleConnectSuccess,
     * the failure handlers or the reconnect handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConfirmPCUpdateEvent(UpdateEvents.ConfirmPCUpdateEvent event) {
        BDLog.i(mTag, "PCUpdate Confirmed");
        showPCUpdating();
    }

    /**
     * The dialog is tagged "pcupdating" so dismissPCUpdating can find it; 50000 is passed as its
     * timeout.
     */
    private void showPCUpdating() {
        LoadingDialogFragment fragment = LoadingDialogFragment.newInstance(
                "电脑端正在更新，请稍候...",
                50000
                );
        // If the dialog runs out before a reconnect, RooUpdate reconnects to the last computer
        // instead of reporting a failure.
        fragment.setOnTimeOutListener(new LoadingDialogFragment.OnTimeOutListener() {
            @Override
            public void onTimeOut() {
                BDLog.w(mTag, "update t1 timeout, try reconnect");
                // 超时后重新连接上次的电脑
                RooUpdate.INSTANCE.connectLastPC();
            }
        });
        fragment.show(getSupportFragmentManager(), "pcupdating");
    }

    /**
     * A connect attempt still in progress is dropped with disc() before the failure dialog, so it
     * cannot finish behind the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePCUpdateFailedEvent(UpdateEvents.PCUpdateFailedEvent event) {
        BDLog.w(mTag, "Receive Update Failed");
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTING) {
            SINetWorkHelper.INSTANCE.disc();
        }
        dismissPCUpdating();
        showPCUpdateFailed();
    }

    /**
     * Does nothing when no "pcupdating" dialog is attached, so the success and failure paths can
     * call it freely.
     */
    private void dismissPCUpdating() {
        LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("pcupdating");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismiss();
        }
    }

    /**
     * Same style choice as showDownloadFailed. Sure posts ConfirmPCUpdateEvent, which shows the
     * updating dialog again; cancel posts CancelUpdateEvent for other subscribers.
     */
    private void showPCUpdateFailed() {
        int fragmentStyle = 1;
        if (RooUpdate.INSTANCE.getPolicy().compareTo("force") == 0) {
            fragmentStyle = 2;
        }
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setStyle(fragmentStyle)
                .setTitle("更新失败")
                .setContent("袋鼠更新失败，请尝试重新更新")
                .setSureText("重新更新电脑端")
                .setCancelText("取消")
                .setListener(new AlertDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onSure() {
                        BDLog.w(mTag, "Update failed! Try reupdate!");
                        EventBus.getDefault().post(new UpdateEvents.ConfirmPCUpdateEvent());
                    }

                    @Override
                    public void onCancel() {
                        EventBus.getDefault().post(new UpdateEvents.CancelUpdateEvent());
                    }
                })
                .build();
        fragment.show(getSupportFragmentManager(), "pcupdatefailed");
    }

    /**
     * Acts only while the update prompt is shown; with no prompt attached the timeout is just
     * logged and the sticky copy cleared.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handlePCUpdateSessionTimeoutEvent(UpdateEvents.PCUpdateSessionTimeoutEvent event) {
        BDLog.i(mTag, "PCUpdateSessionTimeout");
        EventBus.getDefault().removeStickyEvent(event);
        UpgradeDialogFragment fragment = (UpgradeDialogFragment) getSupportFragmentManager().findFragmentByTag("update");
        if (fragment != null && fragment.isAdded()) {
            fragment.dismiss();
            // 如果是强制更新，就需要断掉连接
            if (RooUpdate.INSTANCE.getPolicy().compareTo("force") == 0) {
                BDLog.i(mTag, "PCUpdateSessionTimeout force, disconnect");
                // Under the forced policy the link is cut and the icon set to not connected, with
                // no later connect attempt made here.
                SINetWorkHelper.INSTANCE.disc();
                showConnectBanner(true);

            }
        }
    }

    /**
     * No threadMode is given, so EventBus runs this on the posting thread; it only logs.
     */
    @Subscribe
    public void handlePCUpdateSuccessEvent(UpdateEvents.PCUpdateSuccessEvent event) {
        BDLog.i(mTag, "PCUpdateSuccess");
    }

    /**
     * Replaces the updating dialog with the MQTT notice that asks the user to rescan.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePCUpdateMQTTReconnectEvent(UpdateEvents.PCUpdateMQTTReconnectEvent event) {
        dismissPCUpdating();
        showMQTTUpdating();
    }

    /**
     * Replaces the updating dialog with a notice that lets the user rescan.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePCUpdateReconnectFailEvent(UpdateEvents.PCUpdateReconnectFailEvent event) {
        dismissPCUpdating();
        showPCUpdateReconnectFailed();
    }

    /**
     * Tagged "pcupdatereconnectfailed"; sure opens the scanner, cancel does nothing.
     */
    private void showPCUpdateReconnectFailed() {
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setStyle(1)
                .setTitle("袋鼠电脑端更新成功")
                .setContent("重新扫码连接电脑，即可体验最新功能")
                .setSureText("扫码连接")
                .setCancelText("取消")
                .setListener(new AlertDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onSure() {
                        // 连不上再扫码
                        openScanActivity();
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .build();
        fragment.showAllowingStateLoss(getSupportFragmentManager(), "pcupdatereconnectfailed");
    }
}
