/*
 * Media-playback remote under PID_PLAYER: seek, next, forward, volume, play/pause and the guide
 * video. Each method sends one msg code with no other fields through sendJsonObject. The message
 * is wrapped in an "op" envelope and dropped when the helper is not connected. The pid is shared
 * with ControlDeviceCommand, so the two classes differ only in their msg codes.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

/**
 * 影音娱乐
 */
public class PlayerCommand extends CommandDevice {
    public PlayerCommand() {
        super(CommonDefine.PID_PLAYER);
    }

    /**
     * 快进
     */
    public void kj() {
        try {
            JsonObject jsonObject = new JsonObject();
            // The msg text is the code the receiver sees. No state is tracked locally, so repeated
            // calls each send a message.
            jsonObject.addProperty("msg", "kj");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 快退
     */
    public void kt() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "kt");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 下一部
     */
    public void next() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "next");
            sendJsonObject(jsonObject);
        } catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * 前进
     */
    public void forward() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "forward");
            sendJsonObject(jsonObject);
        } catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * 音量加
     */
    public void voladd() {
        try {
            JsonObject jsonObject = new JsonObject();
            // No level is sent, only the command, so the size of the change is not set here.
            jsonObject.addProperty("msg", "voladd");
            sendJsonObject(jsonObject);
        } catch (Exception e) {e.printStackTrace(); }
    }


    /**
     * 音量减
     */
    public void voldec() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "voldec");
            sendJsonObject(jsonObject);
        } catch (Exception e) {e.printStackTrace(); }
    }


    /**
     * 播放暂停
     */
    public void playpause() {
        try {
            JsonObject jsonObject = new JsonObject();
            // A single toggle code. The sender does not learn whether playback ends up playing or
            // paused.
            jsonObject.addProperty("msg", "playpause");
            sendJsonObject(jsonObject);
        } catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * 播放引导视频
     */
    public void playguide() {
        try {
            JsonObject jsonObject = new JsonObject();
            // Sent with the literal "vedioStart". Editing the string changes the message that goes
            // out.
            jsonObject.addProperty("msg", "vedioStart");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 查询视频是否可用
     */
    public void queryVideoState() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "vedioAvailable");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
