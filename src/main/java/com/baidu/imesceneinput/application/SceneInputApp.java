/*
 * Sets up process-wide services once at startup and shuts some of them down on termination.
 * onCreate stores the Application in a static field for code that has no Context, then initialises
 * debugging, logging, network status and persisted global data, and increments the stored launch
 * count. It then configures the crash-reporting and statistics SDKs with the install channel,
 * fetches the update config, starts the updater and registers it as a callback of the network
 * helper.
 */
package com.baidu.imesceneinput.application;

import android.app.Application;
import android.content.Context;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.UdpBroadCaster;
import com.baidu.imesceneinput.update.RooUpdate;
import com.baidu.imesceneinput.update.UpdateHelper;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.ChannelUtil;
import com.baidu.imesceneinput.utils.DebugUtil;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.mobstat.StatService;

public final class SceneInputApp extends Application {
    /**
     * Set in onCreate, so it is null until the Application object has been created.
     */
    private static Context sContext;

    public static Context getApplicationCtx() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        DebugUtil.init(this);
        BDLog.setLogEnable(true);
        BDLog.setLogLevel(0);
        NetStatus.INSTANCE.init(this);
        GlobalData.INSTANCE.init(this);

        // This has to come after GlobalData.init above; the count grows by one for each process
        // start, not for each activity launch.
        int launchTimes = GlobalData.INSTANCE.getLaunchTimes();
        launchTimes++;
        GlobalData.INSTANCE.setLaunchTimes(launchTimes);

        //init crabSDK
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.setBehaviorRecordLimit(5);
        CrabSDK.setDebugMode(true);
        CrabSDK.setCollectScreenshot(true);
        CrabSDK.setUploadCrashOnlyWifi(false);
        CrabSDK.setChannel(ChannelUtil.getChannel(this, "guanfang"));

        StatService.start(this);
        StatService.setDebugOn(false);
        StatService.setAppChannel(this, ChannelUtil.getChannel(this, "guanfang"), true);

        UpdateHelper.downloadUpdateConfig();
        RooUpdate.INSTANCE.start();
        SINetWorkHelper.INSTANCE.addCallBackHandler(RooUpdate.INSTANCE);
    }

    @Override
    public void onTerminate() {
        SINetWorkHelper.INSTANCE.stopService();
        UdpBroadCaster.INSTANCE.stop();
        super.onTerminate();
    }
}
