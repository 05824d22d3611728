/*
 * Base for the per-feature command senders. Each subclass fixes a pid in its constructor and
 * builds JSON messages that end up in sendMessageToServer, which fills in pid and cuid before
 * handing the object to the shared SINetWorkHelper. sendJsonObject adds an "op" envelope around a
 * payload.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.mobstat.StatService;
import com.google.gson.JsonObject;

public class CommandDevice {
    private static final String TAG = "CommandDevice";
    protected int mPid = 0;
    protected CommandDevice(int pid){
        mPid = pid;
    }

    /**
     * Fields already present are kept, so a caller can send under another pid. The return value is
     * whatever sendMsg reports.
     */
    protected int sendMessageToServer(JsonObject jsonObject) {
        if (!jsonObject.has("pid")) {
            jsonObject.addProperty("pid", mPid);
        }
        if (!jsonObject.has("cuid")) {
            jsonObject.addProperty("cuid", StatService.getCuid(SceneInputApp.getApplicationCtx()));
        }

        return SINetWorkHelper.INSTANCE.sendMsg(jsonObject);
    }

    /**
     * The caller's object goes under "value". When the helper is not connected, the message is
     * discarded without notice.
     */
    protected void sendJsonObject(JsonObject value) {
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            try {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("msg", "op");
                jsonObject.addProperty("pid", mPid);
                jsonObject.add("value", value);
                sendMessageToServer(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
