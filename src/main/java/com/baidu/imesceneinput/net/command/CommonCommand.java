/*
 * Session-level messages sent under the PID_ROO pid: connect, disconnect, hello, bye, heartbeat
 * and pid switching. Unlike the feature commands, these call sendMessageToServer directly. They go
 * out flat rather than inside an "op" envelope, and they are not held back when the helper is not
 * connected. Each method catches and prints any exception, so a failure only means nothing was
 * sent.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GsonIns;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.baidu.mobstat.StatService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 通用命令
 */
public class CommonCommand extends CommandDevice {
    private static final String TAG = "CommonCommand";

    public CommonCommand() {
        super(CommonDefine.PID_ROO);
    }

    public void switchPid(int srcPid, int dstPid) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "switch");
            jsonObject.addProperty("srcpid", srcPid);
            // A dstPid of 0 is sent as dstpid 3. Any other value is sent unchanged.
            if(dstPid == CommonDefine.PID_ROO){
                dstPid = CommonDefine.PID_DEFAULT;
            }
            jsonObject.addProperty("dstpid", dstPid);
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void heartbeat() {
        try{
            // Gson serializes the CommandPOJO, and the text is parsed back into a JsonObject
            // holding msg and pid. Because pid is already set, only cuid is added downstream.
            JsonObject jsonObj = new JsonParser().parse(GsonIns.INS.getGson().toJson(new CommandPOJO("heartbeat", mPid))).getAsJsonObject();
            sendMessageToServer(jsonObj);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public int conn(){

        // Stays -1 if building or sending throws. Otherwise it holds sendMsg's result.
        int ret = -1;
        try{
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "conn");
            // cuid is set here, so sendMessageToServer skips its own cuid fill-in.
            jsonObject.addProperty("cuid", StatService.getCuid(SceneInputApp.getApplicationCtx()));
            ret = sendMessageToServer(jsonObject);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public void disc() {
        try {
            BDLog.i(TAG, "say disc");
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "disc");
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void hello() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "hello");
            jsonObject.addProperty("version", VersionHelper.getAppVersion());
            jsonObject.addProperty("os", "android");
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            if (SINetWorkHelper.INSTANCE.isReconnect()) {
                jsonObject.addProperty("reconnect", "true");
            } else {
                jsonObject.addProperty("reconnect", "false");
            }
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void bye() {
        try {
            BDLog.i(TAG, "say bye");
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "bye");
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Carries the msg and pid values for heartbeat. It is used only as input to Gson serialization
     * there.
     */
    private static class CommandPOJO {
        public String msg;
        public int pid;

        public CommandPOJO(String msg, int pid) {
            this.msg = msg;
            this.pid = pid;
        }
    }


}
