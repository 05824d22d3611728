/*
 * Network-delay test messages sent under PID_PPT. They go straight to sendMessageToServer, so they
 * skip the "op" envelope and the connection check, and the send result is discarded.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class NetTestCommand extends CommandDevice {

    public NetTestCommand() {
        super(CommonDefine.PID_PPT);
    }

    public void testNetDelayBegin() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "testnetdelaybegin");
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void testNetDelayEnd() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "testnetdelayend");
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void testNetDelay(String strContent) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "testnetdelay");
            // Only this message has a payload. testnetdelaybegin and testnetdelayend carry just
            // their msg code.
            jsonObject.addProperty("testcontent", strContent);
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
