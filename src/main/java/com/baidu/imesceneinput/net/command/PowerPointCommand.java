/*
 * Slide-show remote under PID_PPT: start, stop, page flips, a hello with note 1, and laser-pointer
 * down, move and up. Each method goes through sendJsonObject, so messages are wrapped in an "op"
 * envelope and dropped when the helper is not connected.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

/**
 * 演示文稿命令
 */
public class PowerPointCommand extends CommandDevice {
    public PowerPointCommand() {
        super(CommonDefine.PID_PPT);
    }

    public void start() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "start");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Unlike CommonCommand.hello, this one is op-wrapped and carries note 1 instead of version and
     * os fields.
     */
    public void hello() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "hello");
            jsonObject.addProperty("note", 1);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void stop() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "stop");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void prePage() {
        try {
            JsonObject jsonObject = new JsonObject();
            // Page flips carry only a direction, not a page number.
            jsonObject.addProperty("msg", "prev");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void nextPage() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "next");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void laserDown(float dx, float dy) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "laser_down");
            // x and y are sent as strings through Float.toString, so 0.25f becomes "0.25", while
            // laserMove sends them as JSON numbers.
            jsonObject.addProperty("x", Float.toString(dx));
            jsonObject.addProperty("y", Float.toString(dy));
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Carries no coordinates. Only down and move report a position.
     */
    public void laserUp() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "laser_up");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void laserMove(float dx, float dy) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "laser_move");
            // Numeric here: 0.25f is added as a Float, unlike the string form laserDown uses.
            jsonObject.addProperty("x", dx);
            jsonObject.addProperty("y", dy);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
