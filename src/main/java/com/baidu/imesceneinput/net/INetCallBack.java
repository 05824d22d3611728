/*
 * Callbacks a network session uses to report its connection life cycle and incoming remote
 * messages. The session picks onConnectFailed before success and onConnectLost after it.
 */
package com.baidu.imesceneinput.net;

import com.google.gson.JsonObject;

public interface INetCallBack {
    void onConnecting(); //网络层开始连接

    void onDisconnect();

    void onRemoteMsg(JsonObject jsonObject); //recv remote message

    void onErrorMsg(String strErrorMsg);


    void onConnectSuccess(); //connect msg send success 

    void onConnectFailed();//connect msg send failure 连接失败，可以放弃了

    void onConnectLost();//connect lost after connect success(连接成功后，连接中断，断线)

    void onRemoteDisconnect(); //主动退出

    void onQuit();
}
