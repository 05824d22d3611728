/*
 * Contract for a transport session: connect, disconnect, send and receive JSON, report through an
 * INetCallBack, and link to a next session to form a chain.
 */
package com.baidu.imesceneinput.net;

import com.google.gson.JsonObject;

public interface INetSession {

    int connect();

    int disConnect();

    int synDisConnect();

    int sendMsg(JsonObject jsonObject);

    int onRecvMsg(byte[] msg);

    void setNetCallBack(INetCallBack callBack);

    INetSession getNextSession();

    void setNextSession(INetSession nextSession);

    int getSessionType();

    void setConnectType(int connectType);
}
