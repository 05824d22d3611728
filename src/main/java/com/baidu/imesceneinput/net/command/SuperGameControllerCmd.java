/*
 * Sends game-controller input as JSON messages on the super-game-control channel: one message asks
 * the PC to show its key set, and the other reports a key press or release.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class SuperGameControllerCmd extends CommandDevice {
      public SuperGameControllerCmd() {
        super(CommonDefine.PID_SUPERGAMECONTROL);
    }

    public void setOnPC() {
        try {
            JsonObject jsonToSend = new JsonObject();
            jsonToSend.addProperty("msg","showkeyset");
            jsonToSend.addProperty("state",0);
            sendJsonObject(jsonToSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * The message name is key plus the given name, so key A gives keyA. state is 1 only for exactly
   * up, and 0 for anything else, null included.
   */
  public void sendKeyEvent(String key, String state) {
    try {
      int nState = 0;
      if("up".equals(state))
      {
        nState = 1;
      }
      JsonObject jsonToSend = new JsonObject();
      jsonToSend.addProperty("msg","key"+key);
      jsonToSend.addProperty("state",nState);
      sendJsonObject(jsonToSend);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
