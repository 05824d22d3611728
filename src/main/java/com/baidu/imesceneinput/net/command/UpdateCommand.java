/*
 * Sends the user's update choice to the PC, wrapping a {type, result} object in an update envelope
 * that carries the update channel id and the session id given at construction.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class UpdateCommand extends CommandDevice {
  private int mSid = 0;
  private String mType;

  public UpdateCommand(int sid, String type) {
    super(CommonDefine.PID_UPDATE);
    mSid = sid;
    mType = type;
  }

  public void sendPCUpdateOp(String op) {
    try {
      JsonObject valueObject = new JsonObject();
      valueObject.addProperty("type", mType);
      valueObject.addProperty("result", op);//update/cancel
      sendUpdateMessage(valueObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike the other commands, this builds the full envelope itself and uses sendMessageToServer
   * rather than sendJsonObject.
   */
  private void sendUpdateMessage(JsonObject valueObject) {
    try {
      JsonObject root = new JsonObject();
      root.addProperty("msg", "update");
      root.addProperty("pid", CommonDefine.PID_UPDATE);
      root.addProperty("sid", mSid);
      root.add("value", valueObject);
      sendMessageToServer(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
