/*
 * Gives every INetCallBack method an empty body, so a listener can subclass it and override only
 * the events it needs; anything not overridden is ignored.
 */
package com.baidu.imesceneinput.net;

import com.google.gson.JsonObject;

public class NetCallBackBase implements INetCallBack {
    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onConnectLost() {

    }

    @Override
    public void onRemoteDisconnect() {

    }

    @Override
    public void onErrorMsg(String strErrorMsg) {

    }

    @Override
    public void onQuit() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {

    }

}
