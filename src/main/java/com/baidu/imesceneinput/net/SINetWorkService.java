/*
 * Bound Android service that turns a scanned connection string into a chain of network sessions
 * and passes their events on to one registered listener. A client binds, sets a callback, then
 * calls start with an intent carrying the command string and connect type, and then calls connect.
 * start parses the string into address/port pairs and the st and id values. It then picks an
 * internal connect type from the requested type and whether the device is on Wi-Fi, and builds a
 * UDP session, optionally followed by an MQTT session. When the current session fails,
 * onConnectFailed either moves to the next session in the chain or ends with a reported failure.
 */
package com.baidu.imesceneinput.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.QrCodeParser;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.data.TcpHeader;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SINetWorkService extends Service implements INetCallBack {
    private static final String TAG = "SINetWorkService";
    /**
     * Created once in onCreate, then cleared and refilled in place by parseQrCode rather than
     * replaced.
     */
    private HashMap<String, Integer> mIPMap;
    private HashMap<String, String> mZxingMap;
    private int mConnectType;
    /**
     * Connect type refined by network kind; setConnectTypeInternal leaves it CONNECT_TYPE_AUTO for
     * any combination it does not map.
     */
    private int mConnectTypeInternal;
    /**
     * The st value of the last parsed code; it is handed to MqttNetSession together with mGuid
     * (the id value).
     */
    private String mSt;
    private String mGuid;
    /**
     * Part of the last command from its '?' onward; it is added to GlobalData after a non-MQTT
     * success.
     */
    private String mQrCode;
    private boolean isWifi;

    /**
     * Head of the session chain linked through setNextSession; onConnectFailed moves it forward.
     */
    private INetSession mNetSession;
    /**
     * Set in onDestroy so that a failure arriving during teardown does not open the next session.
     */
    private boolean mIsStop = false;

    private static final int WM_DISCONNECT = 201;

    private INetCallBack mNetCallBack;

    private UiHandler mUiHandler;

    @Override
    public void onCreate() {
        BDLog.i(TAG, "on create");
        if (mZxingMap == null) {
            mZxingMap = new HashMap<String, String>();
        }
        if (mIPMap == null) {
            mIPMap = new HashMap<String, Integer>();
        }

        if (mUiHandler == null) {
            mUiHandler = new UiHandler(this);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        BDLog.i(TAG, "on destory");
        // Set before the session is closed, because closing can itself report a failure back into
        // onConnectFailed.
        mIsStop = true;
        new CommonCommand().bye();
        disConnect();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BDLog.i(TAG, "onstartCommand");

        super.onStartCommand(intent, flags, startId);
        // If the process is killed, Android restarts the service and redelivers the last intent.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service alive;
     * if the service is gone, the message is dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<SINetWorkService> mServiceWeakReference;

        private UiHandler(SINetWorkService workService) {
            mServiceWeakReference = new WeakReference<SINetWorkService>(workService);
        }

        @Override
        public void handleMessage(Message msg) {
            SINetWorkService workService = mServiceWeakReference.get();
            if (workService != null) {
                switch (msg.what) {
                    case WM_DISCONNECT:
                        BDLog.i(TAG, "from uihandler disconnect");
                        // Runs on the thread whose looper this handler was created with, which is
                        // the thread that ran onCreate.
                        workService.mNetSession.synDisConnect();
                        break;
                    default:
                        BDLog.e("uimsg", "default msg!!");
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Local binder: clients in the same process get the service instance straight from it.
     */
    public class NetWrokBinder extends Binder {
        public SINetWorkService getService() {
            BDLog.i(TAG, "getService");
            return SINetWorkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        BDLog.i(TAG, "on bind");
        return new NetWrokBinder();
    }

    public void setNetCallBack(INetCallBack netCallBack) {
        BDLog.i(TAG, "setNetCallBack");
        mNetCallBack = netCallBack;
    }

    public void start(Intent intent) {
        BDLog.i(TAG, "start");
        String sCmd = intent.getStringExtra("command");
        mConnectType = intent.getIntExtra("connectType", 0);
        BDLog.i(TAG, "ConnectType is %d", mConnectType);

        // Must run before the session choice below, because it also refreshes isWifi.
        setConnectTypeInternal();

        BDLog.i(TAG, "ConnectTypeInternal is %d", mConnectTypeInternal);

        if (mNetSession != null) {
            BDLog.i(TAG, "pre session is not null, disc it!");
            // The old session's callback is cleared first, so its disconnect events are not taken
            // for events of the new session.
            mNetSession.setNetCallBack(null);
            mNetSession.disConnect();
            mNetSession = null;
        }

        if (sCmd != null) {
            try {
                parseQrCode(sCmd);
                // On Wi-Fi the chain is UDP, then MQTT only for the types that needMqttAfterUdp
                // allows.
                if (isWifi) {
                    mNetSession = new UdpNetSession(mIPMap);
                    mNetSession.setNetCallBack(this);
                    mNetSession.setConnectType(mConnectTypeInternal);
                    if (needMqttAfterUdp()) {
                        INetSession mqttNetSession = new MqttNetSession(mSt, mGuid);
                        mqttNetSession.setNetCallBack(this);
                        mqttNetSession.setConnectType(mConnectTypeInternal);
                        mNetSession.setNextSession(mqttNetSession);
                    }
                } else {
                    // Off Wi-Fi an automatic reconnect gets no session, so a later connect()
                    // reports failure through connectFailed.
                    if (mConnectType == CommonDefine.CONNECT_TYPE_AUTO) {
                        BDLog.i(TAG, "do not new session ,"
                                + "because mqtt auto connect is not permitted");
                        return;
                    } else {
                        // Off Wi-Fi the chain is also UDP then MQTT: the MQTT session is built
                        // first and then linked behind a new UDP head.
                        mNetSession = new MqttNetSession(mSt, mGuid);
                        mNetSession.setNetCallBack(this);
                        mNetSession.setConnectType(mConnectTypeInternal);

                        INetSession udpSession = new UdpNetSession(mIPMap);
                        udpSession.setNetCallBack(this);
                        udpSession.setConnectType(mConnectTypeInternal);
                        udpSession.setNextSession(mNetSession);
                        mNetSession = udpSession;
                    }
                }
            } catch (Exception e) {
                // A parse error (no '?', no lc, bad hex or a non-numeric st) lands here; the old
                // session was already dropped, so mNetSession stays null.
                e.printStackTrace();
                ReportHelper.reportNoLc(isWifi);
            }
        } else {
            BDLog.e(TAG, "start failed , command is null");
        }
    }

    /**
     * True for every connect type except automatic and the two sniffer types; SCAN and RECONNECT,
     * for example, get an MQTT fallback.
     */
    private boolean needMqttAfterUdp() {
        return mConnectType != CommonDefine.CONNECT_TYPE_AUTO
                && mConnectType != CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER
                && mConnectType != CommonDefine.CONNECT_TYPE_SNIFFER;
    }

    /**
     * Example: SCAN gives SCAN_WIFI on Wi-Fi and SCAN_NOTWIFI off it; the sniffer types keep their
     * value only on Wi-Fi; every other combination stays AUTO.
     */
    private void setConnectTypeInternal() {
        mConnectTypeInternal = CommonDefine.CONNECT_TYPE_AUTO;

        isWifi = NetStatus.checkIsWifi(SceneInputApp.getApplicationCtx());

        if (isWifi) {
            if (mConnectType == CommonDefine.CONNECT_TYPE_SCAN) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_SCAN_WIFI;
            } else if (mConnectType == CommonDefine.CONNECT_TYPE_RECONNECT) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_RECONNECT_WIFI;
            } else if (mConnectType == CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER;
            } else if (mConnectType == CommonDefine.CONNECT_TYPE_SNIFFER) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_SNIFFER;
            }
        } else {
            if (mConnectType == CommonDefine.CONNECT_TYPE_SCAN) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_SCAN_NOTWIFI;
            } else if (mConnectType == CommonDefine.CONNECT_TYPE_RECONNECT) {
                mConnectTypeInternal = CommonDefine.CONNECT_TYPE_RECONNECT_NOTWIFI;
            } else {
                BDLog.w(TAG, "Illegal connect type: AUTO with MQTT!");
            }

        }
    }

    public void connect() {
        BDLog.i(TAG, "connect");
        // Session connect runs on a new thread so the caller is not blocked; with no session, the
        // failure reaches the listener from that thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mNetSession != null) {
                    mNetSession.connect();
                } else {
                    connectFailed();
                    BDLog.w(TAG, "connect failed,"
                            + "may cause by mqtt auto connect.it is not permitted by pm");
                }
            }
        }).start();
    }

    public void disConnect() {
        if (mNetSession != null) {
            mNetSession.disConnect();
        }
    }

    @Override
    public void onConnecting() {
        if (mNetCallBack != null) {
            mNetCallBack.onConnecting();
        }
    }

    /**
     * Session disconnects are not passed on to the listener.
     */
    @Override
    public void onDisconnect() {
    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {
        if (mNetCallBack != null) {
            mNetCallBack.onRemoteMsg(jsonObject);
        }
    }

    public void connectFailed() {
        if (mNetCallBack != null) {
            mNetCallBack.onConnectFailed();
        }
    }

    /**
     * Three cases. With no session, only the listener is told. If the last session in the chain
     * failed, the failure is reported by connect type and the listener is told. If a next session
     * exists, the current one is closed and the chain either moves on or ends.
     */
    @Override
    public void onConnectFailed() {
        if (mNetSession == null) {
            BDLog.i(TAG, "session is null ,return ");
            connectFailed();

        } else if (mNetSession.getNextSession() == null) {
            BDLog.i(TAG, "next session is null!!!");
            if (mConnectType == CommonDefine.CONNECT_TYPE_AUTO) {
                ReportHelper.reportConnectRelinkFail(hasReceivedConn());
            } else if (mConnectType == CommonDefine.CONNECT_TYPE_RECONNECT) {
                ReportHelper.reportReconnectResult(false);
            } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SCAN_NOTWIFI) {
                ReportHelper.reportConnectNotWifiFail(((MqttNetSession) mNetSession).hasSendHello(),
                        getSessionType() == CommonDefine.SESSION_UDP);
            } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SCAN_WIFI) {
                if (((MqttNetSession) mNetSession).hasSendHello()) {
                    ReportHelper.reportConnectWifiFail(1);
                } else {
                    ReportHelper.reportConnectWifiFail(2);
                }
            } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER) {
                if (hasReceivedConn()) {
                    ReportHelper.reportSnifferResult(3);
                    ReportHelper.reportSniffer(3);
                } else {
                    ReportHelper.reportSnifferResult(4);
                }
            } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SNIFFER) {
                if (hasReceivedConn()) {
                    ReportHelper.reportSnifferResult(5);
                    ReportHelper.reportSnifferModule(4);
                } else {
                    ReportHelper.reportSnifferResult(6);
                }
            }
            connectFailed();
        } else {
            BDLog.i(TAG, "connect failed ,try next session");
            mNetSession.disConnect();
            // A connection already received on this session means the peer was reached, so the
            // next session is not tried.
            if (hasReceivedConn()) {
                if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SCAN_WIFI) {
                    ReportHelper.reportConnectWifiFail(0);
                } else {
                    ReportHelper.reportReconnectResult(false);
                }
                connectFailed();
            } else {
                if (!mIsStop) {
                    // Moving the head means later sendMsg, getSessionType and hasReceivedConn
                    // calls use the next session.
                    mNetSession = mNetSession.getNextSession();
                    mNetSession.connect();
                }
            }
        }
    }

    /**
     * Only called on paths where mNetSession is non-null.
     */
    private boolean hasReceivedConn() {
        return ((SIBaseNetSession) mNetSession).hasReceivedConn();
    }

    // Pings the MQTT server; true when the ping exits with status 0
    private boolean isMqttServerReachable() {
        boolean mqttServerReachable = false;
        try {
            Process p = Runtime.getRuntime().exec("ping -c 4 -w 4 mqtt-server.example");
            int status = p.waitFor();
            p.destroy();
            if (status == 0) {
                mqttServerReachable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mqttServerReachable;
    }

    @Override
    public void onConnectLost() {
        if (mNetCallBack != null) {
            // The listener is told before the session is closed.
            mNetCallBack.onConnectLost();
        }
        disConnect();
    }

    @Override
    public void onConnectSuccess() {
        // The success is reported before the listener is told.
        reportConnectSuccess();
        if (mNetCallBack != null) {
            mNetCallBack.onConnectSuccess();
        }
        // Only non-MQTT connections add the code to GlobalData, and the count it returns is
        // reported.
        if (SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_MQTT) {
            int qrCodeCount = GlobalData.INSTANCE.addQrCode(mQrCode);
            ReportHelper.reportRelinkNum(qrCodeCount);
        }
    }

    /**
     * The internal type is checked first. A reconnect maps to RECONNECT_WIFI or RECONNECT_NOTWIFI,
     * so it falls through to the mConnectType test. A sniffer type off Wi-Fi stays AUTO internally
     * and is reported as a relink success.
     */
    private void reportConnectSuccess() {

        if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SCAN_NOTWIFI) {
            ReportHelper.reportConnectNotWifiSuccess(getSessionType()
                    == CommonDefine.SESSION_UDP);

        } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SCAN_WIFI) {
            ReportHelper.reportConnectWifiSuccess(getSessionType()
                    == CommonDefine.SESSION_UDP);
        } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_AUTO) {
            ReportHelper.reportConnectRelinkSuccess();
        } else if (mConnectType == CommonDefine.CONNECT_TYPE_RECONNECT) {
            ReportHelper.reportReconnectResult(true);
        } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER) {
            ReportHelper.reportSnifferResult(1);
            ReportHelper.reportSniffer(3);
            ReportHelper.reportSniffer(4);
        } else if (mConnectTypeInternal == CommonDefine.CONNECT_TYPE_SNIFFER) {
            ReportHelper.reportSnifferResult(2);
            ReportHelper.reportSnifferModule(4);
            ReportHelper.reportSnifferModule(5);
        } else {
            BDLog.w(TAG, "Connect Type Error!");
        }
    }

    @Override
    public void onRemoteDisconnect() {
        BDLog.i(TAG, "onRemoteDisconnect");
        if (mNetCallBack != null) {
            mNetCallBack.onRemoteDisconnect();
        }
    }

    @Override
    public void onErrorMsg(String msg) {
        BDLog.i(TAG, "onErrorMsg");
        if (mNetCallBack != null) {
            mNetCallBack.onErrorMsg(msg);
        }
    }

    @Override
    public void onQuit() {
        BDLog.i(TAG, "onQuit");
        if (mNetCallBack != null) {
            mNetCallBack.onQuit();
        }
    }

    /**
     * Example: an lc of "C0A800011F90" is one 12-character entry, with address hex C0A80001 and
     * port hex 1F90, which is 8080. A length that is not a multiple of 12 has its tail ignored.
     */
    private void parseQrCode(String content) {
        BDLog.i(TAG, content);
        // Throws if the string has no '?'; start catches it.
        mQrCode = content.substring(content.indexOf("?"));
        try {
            mZxingMap = QrCodeParser.parseQrCode(content);
        } catch (QrCodeParser.QrCodeParserException e) {
            e.printStackTrace();
            // The last code's map must not stand in: start catches this and reports it.
            throw new IllegalArgumentException(e.toString());
        }

        // Reached only after the new code parsed, so a rejected code leaves the previous addresses
        // in place.
        mIPMap.clear();

        String lc = mZxingMap.get("lc");
        int num = lc.length() / 12;
        for (int i = 0; i < num; i++) {
            String ipinfo = lc.substring(i * 12, 12 * (i + 1));
            String ip = ipinfo.substring(0, 8);

            String port = ipinfo.substring(8);

            Long lIP = Long.parseLong(ip, 16);
            String sIP = QrCodeParser.longToNumberIp(lIP);
            int nPort = Integer.parseInt(port, 16);
            // ip与port对应
            mIPMap.put(sIP, nPort);
        }

        mSt = mZxingMap.get("st");
        mGuid = mZxingMap.get("id");
        // Also sets the global timestamp that TcpNetSession puts in each header; a non-numeric st
        // throws here.
        TcpHeader.kTimeStamp = Long.parseLong(mZxingMap.get("st"));
    }

    public int sendMsg(JsonObject msg) {
        BDLog.i(TAG, "msg : %s", msg.toString());
        return mNetSession.sendMsg(msg);
    }

    public int getSessionType() {
        // SESSION_NONE when there is no session.
        return mNetSession != null ? mNetSession.getSessionType() : CommonDefine.SESSION_NONE;
    }
}
