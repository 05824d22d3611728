/*
 * Game-controller messages under PID_GAMECONTROL: engine state query, run, minimize, refresh,
 * sound on and off, close, and key events. Every message passes through the overridden
 * sendJsonObject, which stamps the controller's gid into the message before the base class wraps
 * it in an "op" envelope. As a result, gid ends up inside "value" rather than next to pid.
 * Messages are dropped when the helper is not connected.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 游戏手柄
 */
public class GameControllerCommand extends CommandDevice {
    /**
     * Identifies which controller sends. It stays 0 when the no-argument constructor is used.
     */
    private int mGid = 0;
    public GameControllerCommand() {
        super(CommonDefine.PID_GAMECONTROL);
    }

    public GameControllerCommand(int gid) {
        super(CommonDefine.PID_GAMECONTROL);
        mGid = gid;
    }

    @Override
    protected void sendJsonObject(JsonObject jsonObject) {
        // addProperty replaces any gid the caller already set, so the instance's gid always wins.
        jsonObject.addProperty("gid", mGid);
        super.sendJsonObject(jsonObject);
    }

    /**
     * 查询引擎状态
     */
    public void queryEngineState() {
        // Only sends the request. The method returns nothing, so the engine state is not reported
        // here.
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "state");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 运行游戏
     */
    public void runGame() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "run");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 最小化游戏
     */
    public void minimizeGame() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "min");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 刷新游戏
     */
    public void refreshGame() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "refresh");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 开启声音
     */
    public void openSound() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "voice");
            // Sound state is carried in a separate numeric voice field, 1 here and 0 in
            // closeSound, both under msg "voice".
            jsonObject.addProperty("voice", 1);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 关闭声音
     */
    public void closeSound() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "voice");
            jsonObject.addProperty("voice", 0);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 关闭游戏
     */
    public void closeGame() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "close");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 发送键盘事件
     */
    public void sendKeyEvent(String key, String type, String value) {
        try {
            JsonObject jsonObject = new JsonObject();
            // Builds {"msg":"ctrl","ctrl":[{"name":key,"type":type,"value":value}]}. The array
            // always holds this single event, and gid is later added beside msg and ctrl.
            jsonObject.addProperty("msg", "ctrl");

            JsonObject keyEvent = new JsonObject();
            keyEvent.addProperty("name", key);
            keyEvent.addProperty("type", type);
            keyEvent.addProperty("value", value);

            JsonArray jsonArray = new JsonArray();
            jsonArray.add(keyEvent);
            jsonObject.add("ctrl", jsonArray);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }


}
