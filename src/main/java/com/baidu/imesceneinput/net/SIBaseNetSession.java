/*
 * Base session that stores the callback, connection status, session type and next-session link,
 * and turns a parsed remote JSON message into callbacks based on its "msg" field. Subclasses
 * override connect, disConnect, sendMsg and onRecvMsg. onRemoteJsonMsg calls the subclass
 * disConnect on quit, disc, bye and error, and the int it returns flows back through the subclass
 * receive path.
 */
package com.baidu.imesceneinput.net;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;

public class SIBaseNetSession implements INetSession {
    private static final String TAG = "SIBaseNetSession";
    private INetSession mNextSession;
    /**
     * Protected so subclasses can move it through NONE, CONNECTING, CONNECTED and DISCONNECTED;
     * here it changes only on quit.
     */
    protected CommonDefine.NetState mConnectStatus = CommonDefine.NetState.NET_STATE_NONE;
    protected INetCallBack mNetCallBack;
    private int mSessionType;
    private volatile boolean receivedConn = false;
    private int mConnectType = -1;

    boolean hasReceivedConn() {
        return receivedConn;
    }

    protected void setReceivedConn(boolean receivedConn) {
        this.receivedConn = receivedConn;
    }

    SIBaseNetSession(int sessionType) {
        mSessionType = sessionType;
    }

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public int getSessionType() {
        return mSessionType;
    }


    @Override
    public int disConnect() {
        return 0;
    }

    @Override
    public int synDisConnect() {
        return 0;
    }

    @Override
    public int sendMsg(JsonObject jsonObject) {
        return 0;
    }


    @Override
    public int onRecvMsg(byte[] msg) {
        return -1;
    }

    @Override
    public void setNetCallBack(INetCallBack callBack) {
        mNetCallBack = callBack;
    }

    @Override
    public INetSession getNextSession() {
        return mNextSession;
    }

    @Override
    public void setNextSession(INetSession nextSession) {
        mNextSession = nextSession;
    }

    @Override
    public void setConnectType(int connectType){
        mConnectType = connectType;
    }

    /**
     * Returns 2 for messages forwarded to onRemoteMsg, 1 for hello, conn and error, and 0 for
     * disc. It returns -1 for bye, quit, an empty msg, or any caught exception such as a missing
     * msg field.
     */
    public int onRemoteJsonMsg(JsonObject jsonMsg) {
        BDLog.i(TAG, "onRemoteJsonMsg : %s", jsonMsg);
        try {

            String msg = jsonMsg.get("msg").getAsString();
            if (msg == null || msg.compareTo("") == 0) {
                BDLog.e("onRemoteMsg", "msg is null!!");
                return -1;
            }

            BDLog.i(TAG, String.format("msg is : %s", msg));

            // This branch has no return, so quit falls through to the final return -1.
            if (msg.compareTo("quit") == 0) {
                mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;//连接状态
                mNetCallBack.onQuit();
                disConnect();
            } else if (msg.compareTo("disc") == 0) {
                //主动关闭
                mNetCallBack.onRemoteDisconnect();
                disConnect();
                return 0;

            } else if (msg.compareTo("hello") == 0) {
                // A hello without a version field throws here and is caught, returning -1 without
                // calling onConnectSuccess.
                String version = jsonMsg.get("version").getAsString();
                GlobalData.INSTANCE.setPcVersion(version);
                mNetCallBack.onConnectSuccess();
                return 1;

            } else if (msg.compareTo("bye") == 0) {
                mNetCallBack.onRemoteDisconnect();
                disConnect();
                return -1;

            } else if (msg.compareTo("conn") == 0) {
                return 1;

            } else if (msg.compareTo("error") == 0) {
                BDLog.e(TAG, "error : %s", jsonMsg.toString());
                mNetCallBack.onErrorMsg(jsonMsg.toString());
                disConnect();
                return 1;
            } else {
                mNetCallBack.onRemoteMsg(jsonMsg);
                return 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
