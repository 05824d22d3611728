/*
 * Base for plugin tab fragments that measures how long a tab stays visible while the network
 * helper reports a connection, and reports that time for the plugin's id. Timing starts in
 * beginTimekeeper, which is called from resume or a network connect, and also restarts when the
 * tab is shown. Time is added to mUseTimeMills when the tab is hidden, and endTimeKeeper reports
 * and resets it on pause or disconnect. onHiddenChanged also sets the screen orientation from the
 * heavy-sensor flag, while the superclass handles the wake lock. The instance is retained across
 * configuration changes, so the counters survive them.
 */
package com.baidu.imesceneinput.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.IPlugin;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class PluginBaseFragment extends SIBaseFragment implements IPlugin, Serializable {

    private static final String TAG = "PluginBaseFragment";

    /**
     * Last state passed to onNetstateChange; only a change of this value starts or ends timing.
     */
    private boolean isConnect = false;

    /**
     * Start timestamp of the current timing span, or 0 when no span is running.
     */
    public long getBeginUseMills() {
        return mBeginUseMills;
    }

    public PluginBaseFragment() {
        mIsHeavySensor = false;
    }

    /**
     * When the framework recreates a fragment it uses the no-argument constructor, so both flags
     * return to false in that case.
     */
    @SuppressLint("ValidFragment")
    public PluginBaseFragment(boolean bHeavySensor, boolean bLockScreenLight){
        super(bLockScreenLight);
        mIsHeavySensor = bHeavySensor;
    }

    private boolean mIsHeavySensor;

    /**
     * mBeginUseMills uses 0 to mean not timing; mUseTimeMills holds the milliseconds gathered
     * since the last report.
     */
    private long mBeginUseMills = 0;
    private long mUseTimeMills = 0;

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void onPluginMsg(JsonObject jsonObject) {
        BDLog.i(getTag(), "on Plugin Msg : %s", jsonObject.toString());
    }

    /**
     * 初始化onCreate
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so the timing fields are not lost on
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // With no activity, both the orientation change and the timekeeping are skipped.
        if (getActivity() == null) {
            BDLog.i(getTag(), "TimeKeeper getactivity is null");
        } else {
            // Only a tab that is being shown sets the orientation: sensor-driven for heavy-sensor
            // plugins, fixed otherwise.
            if (mIsHeavySensor) {
                if (!hidden)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                if (!hidden)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                if (hidden) {
                    // If timing began at 10000 ms and the tab hides at 25000 ms, 15000 is added to
                    // the total and the start is cleared, but nothing is reported yet.
                    if (mBeginUseMills != 0) {
                        mUseTimeMills += System.currentTimeMillis() - mBeginUseMills;
                        mBeginUseMills = 0;
                        BDLog.i(getTag(), "TimeKeeper 累计时间 : %d", mUseTimeMills);
                    } else {
                        BDLog.i(getTag(), "TimeKeeper 结束计时失败，开始时间为0");
                    }
                } else {
                    BDLog.i(getTag(), "TimeKeeper 又到这个tab，继续计时");
                    // Restarts the span without clearing mUseTimeMills, so hidden and shown spans
                    // add up until endTimeKeeper reports them.
                    mBeginUseMills = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        BDLog.i(getTag(), "TimeKeeper on resume");
        // Only a visible tab starts timing on resume.
        if(!isHidden()){
            beginTimekeeper();
        }
    }

    @Override
    public void pause() {
        super.pause();
        BDLog.i(getTag(), "TimeKeeper pause");
        endTimeKeeper();
    }

    public void reportUseMills() {
        // Sends only while connected and only with a nonzero total. PID_GAMECONTROL sends nothing,
        // and ids not listed are only logged.
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED && mUseTimeMills != 0) {
            long upLoadTime = mUseTimeMills;
            switch (getPid()) {
                case CommonDefine.PID_PPT:
                    ReportHelper.reportPptTabUseTime(upLoadTime);
                    break;
                case CommonDefine.PID_HAND_INPUT:
                    ReportHelper.reportHandInputUseTime(upLoadTime);
                    break;
                case CommonDefine.PID_SPEECHINPUT:
                    ReportHelper.reportAudioUseTime(upLoadTime);
                    break;
                case CommonDefine.PID_MOUSECONTROL:
                    ReportHelper.reportMouseTabUseTime(upLoadTime);
                    break;
                case CommonDefine.PID_GAMECONTROL:
                    break;
                case CommonDefine.PID_PLAYER:
                    ReportHelper.reportVideoTabUseTime(upLoadTime);
                    break;
                default:
                    BDLog.i(getTag(), "no defined pid");
                    break;
            }
        }
    }

    @Override
    public void onNetstateChange(boolean connected) {
        // Repeated calls with the same state are ignored, so a second connect does not restart the
        // span.
        if (isConnect != connected) {
            isConnect = connected;
            if (isConnect) {
                beginTimekeeper();
            } else {
                endTimeKeeper();
            }
        }
    }

    /**
     * Starts a span only when visible, not already timing and connected. Unlike a show in
     * onHiddenChanged, this also clears the running total.
     */
    private void beginTimekeeper() {
        if (isHidden()) {
            BDLog.i(getTag(), "TimeKeeper hidden");
        } else {
            if (mBeginUseMills != 0) {
                BDLog.i(getTag(), "TimeKeeper 已经开始计时了，不再重复开始计时");
            } else {
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    BDLog.i(getTag(), "TimeKeeper 网络不通，不进行计时");
                } else {
                    BDLog.i(getTag(), "TimeKeeper 开始计时 %s", getTag());
                    mBeginUseMills = System.currentTimeMillis();
                    mUseTimeMills = 0;
                }
            }
        }
    }

    /**
     * Closes any open span, reports a nonzero total, then resets both fields. For example, with a
     * 15000 ms total and a span from 40000 to 46000 ms, 21000 is reported.
     */
    private void endTimeKeeper() {
        if (mBeginUseMills != 0) {
            mUseTimeMills += System.currentTimeMillis() - mBeginUseMills;
        }
        // A zero total skips the report; the fields are reset in both branches.
        if (mUseTimeMills == 0) {
            mBeginUseMills = 0;
            mUseTimeMills = 0;
            BDLog.i(getTag(), "TimeKeeper 用时为0，不进行上报");
        } else {
            BDLog.i(getTag(), "TimeKeeper 结束计时 ：%d , %s", mUseTimeMills, getTag());
            reportUseMills();
            mBeginUseMills = 0;
            mUseTimeMills = 0;
        }
    }
}
