/*
 * Touchpad-style mouse messages under PID_MOUSECONTROL: clicks, pointer moves, two- and
 * three-finger moves, and scroll start and end pairs. Each method builds a msg object, with an x/y
 * pair for the move methods, and hands it to sendJsonObject. That call wraps it in an "op"
 * envelope and drops it when the helper is not connected. Nothing is returned, and exceptions are
 * only printed.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class MouseCommand extends CommandDevice {
    public MouseCommand() {
        super(CommonDefine.PID_MOUSECONTROL);
    }

    /**
     * Each button action is a single msg code with no coordinates: "lc" for left, "rc" for right,
     * and "ldc" for double click.
     */
    public void leftClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "lc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void rightClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "rc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * dx and dy are sent as given, as JSON integers, with no scaling or clamping here.
     */
    public void mouseMove(int dx, int dy) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "p");
            jsonObject.addProperty("x", dx);
            jsonObject.addProperty("y", dy);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * upClick and downClick send "tu" and "td". The long-press and scroll variants append s or e
     * to these codes.
     */
    public void upClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tu");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void downClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "td");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends "tus", the same msg as upScrollStart, so the two calls produce identical messages.
     */
    public void upLongClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tus");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends "tds", identical to downScrollStart.
     */
    public void downLongClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tds");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void doubleClick() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "ldc");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses the same x/y layout as mouseMove, but with msg "spm".
     */
    public void doubleMove(int dx, int dy) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "spm");
            jsonObject.addProperty("x", dx);
            jsonObject.addProperty("y", dy);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses msg "tpm". tripleMoveStart ("stpm") and tripleMoveEnd ("etpm") send the matching start
     * and end markers without coordinates.
     */
    public void tripleMove(int dx, int dy) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tpm");
            jsonObject.addProperty("x", dx);
            jsonObject.addProperty("y", dy);
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void tripleMoveStart() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "stpm");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void tripleMoveEnd() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "etpm");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Scroll pairs are "tus" then "tue" for up, and "tds" then "tde" for down. The start codes
     * reuse the long-click codes.
     */
    public void upScrollStart() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tus");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void upScrollEnd() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tue");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void downScrollStart() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tds");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void downScrollEnd() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "tde");
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
