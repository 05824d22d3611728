/*
 * Whole-machine controls for the connected PC: shut down, reboot, log out, sleep, mute and a mute
 * query. Each method builds a one-field msg object and passes it to sendJsonObject. It is then
 * wrapped in an "op" envelope under PID_PLAYER, the same pid PlayerCommand uses, and dropped when
 * the helper is not connected.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class ControlDeviceCommand extends CommandDevice {
    public ControlDeviceCommand() {
        super(CommonDefine.PID_PLAYER);
    }

    /**
     * 关机
     */
    public void shutdownDevice() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "shutdownpc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 重启
     */
    public void rebootDevice() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "rebootpc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 注销
     */
    public void logoutDevice() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "logoutpc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 休眠
     */
    public void sleepDevice() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "sleeppc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 进入静音状态
     */
    public void setSilent() {
        try {
            JsonObject jsonObject = new JsonObject();
            // The msg text is sent exactly as written here. Changing its spelling changes the
            // command the receiver gets.
            jsonObject.addProperty("msg", "setslient");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 查询是否静音
     */
    public void getIsSilent() {
        // This method only sends the query and returns nothing, so no answer is seen here.
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "getisslient");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
