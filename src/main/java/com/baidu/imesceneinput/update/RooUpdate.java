/*
 * Drives update prompts for two cases, app startup and an update offer pushed by a connected PC,
 * as an EventBus-registered singleton that also receives network callbacks. Update data is parsed
 * into mUpdateInfo and the banner is loaded in the background. A sticky ShowUpdateEvent is posted
 * once the prompt interval allows it. For PC offers it replies through an UpdateCommand holding
 * the PC's session id. While updating, it treats disconnects and quits as cues to reconnect over
 * UDP or hand off to MQTT. stop is the single reset point.
 */
package com.baidu.imesceneinput.update;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.UpdateInfo;
import com.baidu.imesceneinput.events.UpdateEvents;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.UpdateCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.FileUtil;
import com.baidu.imesceneinput.utils.NetStatus;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public enum RooUpdate implements INetCallBack{
  INSTANCE;
  private enum UPDATESTATE
  {
    STATE_UPDATING,
    STATE_NOTUPDATING,
  }
  private UPDATESTATE mUpdateState = UPDATESTATE.STATE_NOTUPDATING;
  private static final String TAG = "RooUpdate";
  /**
   * Written and read from the main thread, EventBus handlers and Timer threads (doMQTTReconnect
   * calls stop on one), hence volatile.
   */
  private volatile UpdateInfo mUpdateInfo;
  private int mUpdateRetryTimes;
  private int mUpdateSessionType;
  /**
   * One shared Timer runs both the 20-second failure report and the delayed MQTT hand-off.
   */
  private Timer mTimer = new Timer();
  private TimerTask mTimerTask = null;
  private Long mLastShowTime;
  private Bitmap mBitmap = null;

  private UpdateCommand mUpdateCommand = null;//this is only set when connect update

  /**
   * Kept in a field so the same instance can later be handed to cancelRequest. A successful load
   * only stores the bitmap, for preShowUpdate to find.
   */
  private Target mTarget = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      BDLog.i(TAG,"onBitmapLoaded");
      mBitmap = bitmap;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
     BDLog.w(TAG,"onBitmapFailed");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
      BDLog.i(TAG,"onPrepareLoad");
    }
  };
  /**
   * Registered once, when the singleton is created, so the subscriber methods below receive events
   * from then on.
   */
  RooUpdate() {
    EventBus.getDefault().register(this);
  }

  /**
   * The bitmap is cleared first so a banner from earlier data is not reused. Invalid data resets
   * everything through stop, while valid data triggers the banner load.
   */
  public void initData() { //init exactly xml parsed data
    mBitmap = null;
    mUpdateInfo = UpdateHelper.parseUpdateData();
    if(!isValid()) {
      stop();
    }
    else {
      startLoadBitmap();
    }
  }

  /**
   * Must run before initData in the connect flow. It records the session type used later by
   * readyForUpdateReconnect and sets the updating state that the network callbacks check.
   */
  public void start() {
    mUpdateSessionType = SINetWorkHelper.INSTANCE.getSessionType();
    BDLog.i(TAG,"SessionType:%d",mUpdateSessionType);
    mUpdateRetryTimes = 20;// auto-retry 20 times
    setUpdateState(UPDATESTATE.STATE_UPDATING);
  }

  public void stop() {
    cancelLoadBitmap();
    cancelUpdateTimer();
    setUpdateState(UPDATESTATE.STATE_NOTUPDATING);
    mUpdateInfo = null;
    mUpdateCommand = null;
  }

  public boolean isUpdating() {
    return mUpdateState == UPDATESTATE.STATE_UPDATING;
  }

  private void setUpdateState(UPDATESTATE state) {
    mUpdateState = state;
  }

  public boolean isValid() {
    return mUpdateInfo != null ? mUpdateInfo.isValid() : false;
  }

  public UpdateInfo getUpdateInfo() {
      return mUpdateInfo;
  }
  /**
   * These getters dereference mUpdateInfo directly, so callers need isValid to hold first.
   */
  public String getPolicy() {
    return mUpdateInfo.getPolicy();
  }
  public int getInterval() {
    return mUpdateInfo.getInterval();
  }
  public String getWording() {
    return mUpdateInfo.getWording();
  }
  public String getUrl(){
    return mUpdateInfo.getUrl();
  }
  public String getMd5() {
    return mUpdateInfo.getMd5();
  }
  public String getTypePCOrAPP() {
    return mUpdateInfo.getTypePCOrAPP();
  }
  public String getTypeStartOrConnect() {
    return mUpdateInfo.getTypeStartOrConnect();
  }
  public String getBannerImgUrl () {
    return mUpdateInfo.getBannerImgUrl();
  }
  //start update logic
  public int getUpdateRetryTimes() {
    return mUpdateRetryTimes;
  }
  public void decreaseRetryTimes() {
    --mUpdateRetryTimes;
  }

  public int getUpdateSessionType() {
      return mUpdateSessionType;
  }

  public Bitmap getBitmap() { return  mBitmap;}

  public Long getLastShowTime() {return mLastShowTime;}
  public void setLastShowTime(Long time) {mLastShowTime = time;}

  public void startUpdateTimer() {//if not finished successfully in 20s, report update failure
    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        EventBus.getDefault().post(new UpdateEvents.PCUpdateFailedEvent());
      }
    };

    mTimer.schedule(mTimerTask,20*1000); // 20s schedule
  }

  public void cancelUpdateTimer() {
    if(mTimerTask != null) {
      mTimerTask.cancel();
      mTimerTask = null;
    }
  }

  /**
   * Example with interval 3600: a last prompt at 1000 and now 4000 gives a gap of 3000, not above
   * 3600, so no prompt. At 5000 the gap is 4000 and the prompt shows. A force policy or an
   * interval of 0 or less always shows.
   */
  private boolean shouldShowUpdate() {
    boolean res = true;
    //unless forced, show only when the prompt interval has passed since the last prompt
    if (getPolicy().compareTo("force") != 0
        && getInterval() > 0) {
      long currentTimeSeconds = System.currentTimeMillis() / 1000;
      long lastPromptTimeSeconds = GlobalData.INSTANCE.getLastUpdatePromptTime();

      if ((currentTimeSeconds - lastPromptTimeSeconds) > getInterval()) {
        res = true;//need to show
      } else {
        res = false;//no need to show
      }
    }
    return res;
  }
  public void checkStartupUpdate() {//called when start up
    // Sticky, so a subscriber that registers after this call still receives it. Otherwise the
    // session is reset.
    if(isUpdating() && isValid() && shouldShowUpdate()) {
      EventBus.getDefault().postSticky(new UpdateEvents.ShowUpdateEvent()); //sticky !!!
    }
    else {
      stop();
    }
  }

  /**
   * The command is created before start and initData so replies can reach the PC. If the data is
   * invalid or the interval forbids a prompt, stop discards it again.
   */
  private void startConnectUpdate(int sid, String type) {
    mUpdateCommand = new UpdateCommand(sid,type);

    start();
    initData();
    if(isValid() && shouldShowUpdate()){
       preShowUpdate();
    }
    else {
      stop();
    }
  }

  /**
   * Polls every 500 ms on its own Timer, with the first run immediate. On the fifth run, about 2
   * seconds in, mTimes reaches 5 and the prompt is posted even without a banner; a loaded bitmap
   * posts it sooner. The Timer is then cancelled.
   */
  public void preShowUpdate(){
    Timer checkBitmapTimer = new Timer();
    checkBitmapTimer.schedule(new TimerTask() { //use TimerTask to wait for bitmap loaded
      private int mTimes = 0;
      @Override
      public void run() {
        ++mTimes;
        if(getBitmap() != null || mTimes > 4) {//if have loaded bitmap, or time is timeout show dialog
          EventBus.getDefault().postSticky(new UpdateEvents.ShowUpdateEvent()); //sticky !!!
          this.cancel();
          checkBitmapTimer.cancel();
        }
        //run every 500ms
      }
    },0,500);
  }
  //end update logic

  private void cancelLoadBitmap() {
    // Bitmap load and cancel go through main-thread event handlers because Picasso's into and
    // cancelRequest must run on the main thread, and stop may be called from timer threads.
    EventBus.getDefault().post(new UpdateEvents.CancelLoadBitmapEvent());
  }
  private void startLoadBitmap() {
    EventBus.getDefault().post(new UpdateEvents.StartLoadBitmapEvent());
  }
  public void sendUpdateMessageToPC(String msg) {
    // Only a PC-initiated update has a command. In the startup case the message is just logged and
    // dropped, and anything but update or cancel is refused.
    if(mUpdateCommand == null) {
      BDLog.w(TAG,"This is not connect update, no need to send");
    }
    else {
      if(msg.compareTo("update") == 0 || msg.compareTo("cancel") ==0) {
        mUpdateCommand.sendPCUpdateOp(msg);
      }
      else {
        BDLog.w(TAG,"Message content error!");
      }
    }
  }

  private void readyForUpdateReconnect() {
    // UDP path: wait 10 s on a one-shot Timer. Then reconnect to the last PC if on Wi-Fi, with the
    // outcome arriving in onConnectSuccess or onConnectFailed; otherwise fall back to the MQTT
    // hand-off.
    if(getUpdateSessionType() == CommonDefine.SESSION_UDP) {
      BDLog.i(TAG,"updating in UDP session, try connectLastPC in 10 seconds");
      Timer reconnectTimer = new Timer();
      reconnectTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          reconnectTimer.cancel();
          if(NetStatus.checkIsWifi(SceneInputApp.getApplicationCtx()))
          {
            BDLog.i(TAG,"start UpdateReconnect, net is wifi");
            connectLastPC();
          }
          else {
            BDLog.i(TAG,"start UpdateReconnect, net is not wifi");
            doMQTTReconnect();
          }
        }
      }, 10*1000);//10s
    }
    else { //session is mqtt, show mqtt updating
      BDLog.i(TAG,"updating in MQTT session, show MQTTUpdating in 10 seconds");
      // MQTT path: the pending failure timer is cancelled before the hand-off is scheduled on the
      // same shared Timer.
      cancelUpdateTimer();
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          doMQTTReconnect();
        }
      }, 10*1000);
    }
  }

  private void doMQTTReconnect(){
    stop();
    EventBus.getDefault().post(new UpdateEvents.PCUpdateMQTTReconnectEvent());
  }

  public void connectLastPC() {
    SINetWorkHelper.INSTANCE.startService(SINetWorkHelper.INSTANCE.getLastCommand(), null, CommonDefine.CONNECT_TYPE_AUTO);
  }
  ///**********Event Handler****************///
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleStartLoadBitmapEvent(UpdateEvents.StartLoadBitmapEvent event) {
    // Runs on the main thread, as Picasso requires for into; the result lands in mTarget.
    Picasso.with(SceneInputApp.getApplicationCtx()).load(getBannerImgUrl()).into(mTarget);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleCancelLoadBitmapEvent(UpdateEvents.CancelLoadBitmapEvent event) {
    Picasso.with(SceneInputApp.getApplicationCtx()).cancelRequest(mTarget);
  }

  @Subscribe
  public void handleCancelUpdateEvent(UpdateEvents.CancelUpdateEvent event) {//click cancel button in alertDialog
    // Saving the show time here makes the next interval check in shouldShowUpdate count from this
    // cancel.
    GlobalData.INSTANCE.setLastUpdatePromptTime(getLastShowTime());
    sendUpdateMessageToPC("cancel");
    stop();
  }
  @Subscribe
  public void handleConfirmPCUpdateEvent(UpdateEvents.ConfirmPCUpdateEvent event) {//click confirm button in alertDialog
    BDLog.i(TAG,"PCUpdate Confirmed");
    sendUpdateMessageToPC("update");
  }

  /**
   * Sticky, so a success posted before this subscriber could act is still delivered. Priority 1
   * lets it run ahead of default-priority subscribers.
   */
  @Subscribe(priority = 1, sticky = true, threadMode = ThreadMode.MAIN)
  public void handleDownloadSuccessEvent(UpdateEvents.DownloadSuccessEvent event) {
    //download successfully, start installing the downloaded apk
    String url = getUrl();
    // The file name is everything after the last slash, so a URL ending in /pkg/app.apk gives
    // app.apk. With no slash, lastIndexOf is -1 and the whole URL is used.
    int position = url.lastIndexOf("/");
    String fileName = url.substring(position + 1);
    File file = new File(SceneInputApp.getApplicationCtx().getFilesDir(),fileName);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri uriData;
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
    // with read permission is used instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      uriData = FileProvider.getUriForFile(SceneInputApp.getApplicationCtx(), "com.baidu.imesceneinput.fileprovider",file);
    } else {
      uriData = Uri.fromFile(file);
    }
    intent.setDataAndType(uriData, "application/vnd.android.package-archive");
    SceneInputApp.getApplicationCtx().startActivity(intent);

    stop();
  }
  ///****************end event********************///




  ///***************start net call back**************///
  @Override
  public void onConnecting() {

  }

  @Override
  public void onConnectSuccess() {
    if(isUpdating()) { //this happened after reconnecting successfully
      stop();
    }
  }

  @Override
  public void onConnectFailed() {
    if(isUpdating()) {
      // start sets 20, and each failure with attempts left decrements the count and retries. The
      // 21st consecutive failure therefore ends the update and reports the reconnect as failed.
      if(getUpdateRetryTimes() == 0) {
        stop();
        EventBus.getDefault().post(new UpdateEvents.PCUpdateReconnectFailEvent());
      }
      else {
        BDLog.i(TAG,"Reconnect try again");
        decreaseRetryTimes();
        connectLastPC();
      }
    }
  }

  @Override
  public void onConnectLost() {

  }

  @Override
  public void onDisconnect() {

  }

  @Override
  public void onRemoteDisconnect() {
    if(isUpdating()) {//this is used to try connect PC again
      readyForUpdateReconnect();
    }
  }

  @Override
  public void onRemoteMsg(JsonObject remoteMsg) {
    BDLog.i(TAG,"Received Msg!");
    try {
      if (remoteMsg.has("msg") &&
          remoteMsg.get("msg").getAsString().compareTo("update") == 0) {
        BDLog.i(TAG,"Received update!");
        //get value string
        JsonObject updateObject = remoteMsg.get("value").getAsJsonObject();
        String strKey = updateObject.get("key").getAsString();
        if (strKey.compareTo("data") == 0) {
          int sid = remoteMsg.get("sid").getAsInt(); //get sid from jsobj and send back
          String strType = updateObject.get("type").getAsString();
          String content =  updateObject.get("value").getAsString();

          // The sid and type from this message go into the UpdateCommand, so later update or
          // cancel replies are tied to this PC session.
          File file = new File(SceneInputApp.getApplicationCtx().getFilesDir(),"autoupdate.xml");
          FileUtil.writeFile(file,content);//write to file, then parse

          startConnectUpdate(sid,strType);//update to parse xml and decide show update
        }
        if (strKey.compareTo("downloadresult") == 0) {
          String strDownloadResult =  updateObject.get("value").getAsString();

          if (strDownloadResult.compareTo("failed") == 0) {
            EventBus.getDefault().post(new UpdateEvents.PCUpdateFailedEvent());
          }
        }
        if (strKey.compareTo("setupresult") == 0) {
          String strSetupResult =  updateObject.get("value").getAsString();
          if (strSetupResult.compareTo("failed") == 0) {
            EventBus.getDefault().post(new UpdateEvents.PCUpdateFailedEvent());
          } else if (strSetupResult.compareTo("succeed") == 0) {
            //after setup succeeded, start the timer that reports failure if the update doesn't finish
            startUpdateTimer();
            // Success is announced at once, but the 20 s timer posts PCUpdateFailedEvent unless a
            // quit, the MQTT hand-off or stop cancels it first.
            EventBus.getDefault().post(new UpdateEvents.PCUpdateSuccessEvent());
          }
        }
        if(strKey.compareTo("session") ==0){
          String strSessionResult = updateObject.get("value").getAsString();
          if(strSessionResult.compareTo("timeout") ==0){
            stop();
            EventBus.getDefault().postSticky(new UpdateEvents.PCUpdateSessionTimeoutEvent());
          }

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onErrorMsg(String errorMsg) {

  }

  @Override
  public void onQuit() {
    // Cancelled first so the 20 s failure report does not fire after the PC quits.
    cancelUpdateTimer();
    if(isUpdating()) readyForUpdateReconnect(); //after quit in updating, try to reconnect 10 seconds later
  }
  //*********end net call back*************///
}
