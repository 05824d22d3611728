/*
 * Drives launching a game on the connected PC from the phone and shows the dialogs along the way.
 * startGame checks the link state, the session type and the PC version against the game's minimum;
 * when all pass it shows a loading dialog and polls the PC engine state every 500 ms. Replies
 * arrive through the INetCallBack methods, are reposted on EventBus and handled on the main
 * thread. They either make it ask the PC to run the game or, once the PC reports the game
 * complete, stop polling and open GameActivity. A 30-second loading timeout ends the attempt with
 * a failure dialog. onResume must run before startGame so replies are received, and onPause stops
 * polling and unregisters.
 */
package com.baidu.imesceneinput.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.data.VersionNum;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.game.GameListFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.GameControllerCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameLoadAdapter implements INetCallBack{

    private static final String TAG = "GameLoadAdapter";
    /**
     * The fragment manager and parent activity are captured by startGame and used by every dialog
     * helper and by the completion handler, so those must not run before a startGame call.
     */
    private FragmentManager mMgr;
    //interval query state
    private StateCheckTimerTask mStateCheckTimerTask = null;
    /**
     * Created with the object, cancelled and nulled in onPause, and recreated by startGame when
     * null, because a cancelled Timer cannot schedule again.
     */
    private Timer mStateCheckTimer = new Timer();
    private Activity mParentActivity = null;
    /**
     * The game being launched; its id is matched against the gid the PC reports, and its name keys
     * the stored last-use time.
     */
    private Pojo.GameInfo mCurrentGameInfo;


    /**
     * Registers for the EventBus events this class posts and for the network callbacks; onPause
     * undoes both.
     */
    public void onResume(){
        EventBus.getDefault().register(this);
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        SINetWorkHelper.INSTANCE.onResume();
    }

    /**
     * Cancelling the timer and task stops polling while paused; a later startGame builds fresh
     * ones.
     */
    public void onPause(){
        if (mStateCheckTimer != null){
            mStateCheckTimer.cancel();
            mStateCheckTimer = null;
        }

        if (mStateCheckTimerTask != null){
            mStateCheckTimerTask.cancel();
            mStateCheckTimerTask = null;
        }

        EventBus.getDefault().unregister(this);
        SINetWorkHelper.INSTANCE.onPause();
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
    }

    /**
     * Returns false only when the PC is not connected; the other-session and low-version cases
     * show their dialog and still return true, as does a started load.
     */
    public boolean startGame(Activity activity, FragmentManager mgr,Pojo.GameInfo game) {
        mParentActivity = activity;
        mMgr = mgr;
        mCurrentGameInfo = game;

        boolean ret;
        //检查网络状态和PC版本，版本过低或没有同wan放在一个session，gamefail
        // 未连接电脑
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            showConnectFailed();
            ret = false;
        } else if (SINetWorkHelper.INSTANCE.getSessionType() !=1) {
            showDiffSession();
            ret = true;
        } else {
            // 手机与PC连接到同一网络
            String version = GlobalData.INSTANCE.getPcVersion();
            String minVer = mCurrentGameInfo.getMinVer();

            // The version check is skipped when either string is null, so the load goes ahead; a
            // PC version comparing lower than the game's minimum shows the low-version dialog and
            // returns before polling starts.
            if (version != null && minVer != null) {
                VersionNum verPC = new VersionNum(version);
                VersionNum verMin = new VersionNum(minVer);
                if (verPC.compareTo(verMin) < 0) {
                    showLowVersion();
                    return true;
                }
            }
            showLoading();

            // Any earlier poll task is cancelled before a new one is made, so repeated startGame
            // calls leave one task polling; a TimerTask also cannot be scheduled twice.
            if (mStateCheckTimerTask == null) {
                mStateCheckTimerTask = new StateCheckTimerTask();
            } else {
                mStateCheckTimerTask.cancel();
                mStateCheckTimerTask = new StateCheckTimerTask();
            }

            if (mStateCheckTimer == null) {
                mStateCheckTimer = new Timer();
            }

            // Polls at once and then every 500 ms; each reply comes back through onRemoteMsg and
            // handleRemoteMsg into onPluginMsg.
            mStateCheckTimer.schedule(mStateCheckTimerTask, 0, 500);
            ret = true;
        }
        return ret;
    }

    /**
     * Acts only on a reply with a state object whose kernel is 1. If its gid equals the current
     * game id and complete is 1, the load is done; if the gid differs, a run command is sent, and
     * again on every poll reply until the PC reports this game. Missing fields or wrong types
     * throw, and the exception is only logged.
     */
    private void onPluginMsg(JsonObject jsonObject)
    {
        try {
            BDLog.i(TAG,"I am %s",toString());
            BDLog.i(TAG,"onPluginMsg:%s", jsonObject.toString());
            int currentGameId = mCurrentGameInfo.getId();
            BDLog.i(TAG,"CurrentGameId is %d",currentGameId);
            if (jsonObject.get("state") != null) {
                //handle state
                JsonObject state = jsonObject.get("state").getAsJsonObject();
                int kernelState = state.get("kernel").getAsInt();

                if (kernelState == 1) {
                    int lastRunId = state.get("gid").getAsInt();
                    if (currentGameId == lastRunId) {
                        //completed?
                        int complete = state.get("complete").getAsInt();
                        if (complete ==1){
                            BDLog.i(TAG,"Game load complete!");
                            EventBus.getDefault().post(new GameLoadCompleteEvent());
                        }

                    } else {
                        //not active, run it
                        BDLog.i(TAG,"Game not active, run it!");
                        GameControllerCommand command = new GameControllerCommand(currentGameId);
                        command.runGame();

                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onConnectLost() {

    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onErrorMsg(String msg) {

    }

    @Override
    public void onRemoteDisconnect() {

    }

    @Override
    public void onRemoteMsg(JsonObject msg) {
        // Reposting as an event moves the handling onto the main thread, where the dialogs and
        // fields are touched.
        EventBus.getDefault().post(new RemoteMsgEvent(msg));
    }

    @Override
    public void onQuit() {

    }

    /**
     * Video state messages are dropped; if reading the msg field fails, the failure is logged and
     * the message still goes to onPluginMsg.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemoteMsg(RemoteMsgEvent event){
        JsonObject jsonObject = event.content;

        try {
            if (jsonObject.has("msg") && jsonObject.get("msg").getAsString()
                    .compareTo("vediostate") == 0) {
                //vedio msg is ignored here
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onPluginMsg(jsonObject);
    }

    /**
     * Static, so it holds no reference to the adapter; it runs on the Timer's thread and only
     * sends an engine state query, built with 0 as the game id.
     */
    private static class StateCheckTimerTask extends TimerTask {

        @Override
        public void run() {
            BDLog.i(TAG,"TimerTask");
            GameControllerCommand command = new GameControllerCommand(0);
            command.queryEngineState();
        }
    }


    private static class GameLoadCompleteEvent{

    }

    private static class RemoteMsgEvent{
        public final JsonObject content;

        RemoteMsgEvent(JsonObject content){
            this.content = content;
        }
    }

    /**
     * Acts only while a poll task exists and nulls it first, so complete replies to polls already
     * in flight do nothing more. It stores the current time under the game's name plus the change
     * flag for the game list, then starts GameActivity for a result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameLoadCompleteEvent(GameLoadCompleteEvent event) {
        if (mStateCheckTimerTask != null) {
            mStateCheckTimerTask.cancel();
            mStateCheckTimerTask = null;
            dismissLoading();
            SharedPreferences sp = mParentActivity.getSharedPreferences(GameListFragment.GAMELASTUSETIME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(mCurrentGameInfo.getName(), System.currentTimeMillis());
            //标记最后使用时间已变化
            editor.putBoolean(GameListFragment.NOTIFYCHANGE, true);
            editor.apply();
            GameActivity.startActivityForResult(mParentActivity, mCurrentGameInfo);
        }
    }

    /**
     * Posted by the loading dialog's timeout; a poll task is cancelled if one exists, and the
     * loading dialog is always swapped for the failure dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameLoadFailEvent(GameLoadFailEvent event){
        if (mStateCheckTimerTask != null) {
            mStateCheckTimerTask.cancel();
            mStateCheckTimerTask = null;
        }
        dismissLoading();
        showLoadFailed();
    }

    private static class GameLoadFailEvent {

    }

    /**
     * Each dialog helper finds its fragment by tag, builds and shows it when absent, reshows it
     * when it exists but is not added, and does nothing when already shown, so repeated calls do
     * not stack copies.
     */
    private void showConnectFailed() {
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("connfailed");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            Log.i("game", "cancel");
                        }

                        @Override
                        public void onCancel() {
                            Log.i("game", "conn to pc");
                            Intent intent = new Intent(mParentActivity, ConnectActivity.class);
                            mParentActivity.startActivity(intent);
                        }
                    })
                    .build();
            aFragment.show(mMgr, "connfailed");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "connfailed");
        }
    }

    private void showLoading(){
        LoadingDialogFragment aFragment = (LoadingDialogFragment)
                mMgr.findFragmentByTag("gameloading");
        if (aFragment == null) {
            // The dialog times out after 30000 ms, 30 seconds, and its timeout posts the failure
            // event handled above.
            aFragment = LoadingDialogFragment.newInstance("PC端游戏加载中",30000L);
            aFragment.setOnTimeOutListener(new LoadingDialogFragment.OnTimeOutListener() {
                @Override
                public void onTimeOut() {
                    //loading dlg handle fail
                    EventBus.getDefault().post(new GameLoadFailEvent());
                }
            });
            aFragment.show(mMgr, "gameloading");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "gameloading");
        }
    }

    private void dismissLoading(){
        LoadingDialogFragment aFragment = (LoadingDialogFragment)
                mMgr.findFragmentByTag("gameloading");
        if (aFragment != null && aFragment.isAdded()) {
            // dismissAllowingStateLoss lets the dismissal go through even after the activity state
            // has been saved.
            aFragment.dismissAllowingStateLoss();
        }
    }

    private void showLoadFailed(){
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("loadfailed");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setContent("PC端游戏加载失败，请重新进入游戏")
                    .setSureText("确认")
                    .build();
            aFragment.show(mMgr, "loadfailed");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "loadfailed");
        }
    }

    private void showLowVersion(){
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("lowversion");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setTitle("袋鼠输入PC版本过低")
                    .setContent("请前往\"downloads.example\"下载袋鼠输入PC版")
                    .setSureText("确定")
                    .build();
            aFragment.show(mMgr, "lowversion");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "lowversion");
        }
    }

    private void showDiffSession(){
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("diffsession");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT)
                    .setTitle("无法开始游戏")
                    .setContent("请确保手机和电脑使用同一网络，并重新连接电脑")
                    .setSureText("取消")
                    .setCancelText("重新连接")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            Log.i("game", "diffsession cancel");
                        }

                        @Override
                        public void onCancel() {
                            Log.i("game", "reconn to pc");
                            Intent intent = new Intent(mParentActivity, ConnectActivity.class);
                            mParentActivity.startActivity(intent);
                        }
                    })
                    .build();
            aFragment.show(mMgr, "diffsession");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "diffsession");
        }
    }
}
