/*
 * Turns speech-recognition output into small JSON messages of the form {type, value} and sends
 * them through the inherited sendJsonObject on the speech-input channel id. Partial text, final
 * text, control keys, recognizer state and mapped error names each use their own type string.
 * Every send catches and logs its own exceptions, so callers never see a failure.
 */
package com.baidu.imesceneinput.net.command;

import android.speech.SpeechRecognizer;

import com.baidu.imesceneinput.data.CommonDefine;
import com.google.gson.JsonObject;

public class SpeechCommand extends CommandDevice {
  public SpeechCommand() {
    super(CommonDefine.PID_SPEECHINPUT);
  }

  public void sendPartialResult(String text) {
    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "optionresult");
      root.addProperty("value", text);
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void sendResult(String text) {
    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "result");
      root.addProperty("value", text);
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void sendDelete() {
    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "ctrl");
      root.addProperty("value", "delete");
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void sendEnter() {
    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "ctrl");
      root.addProperty("value", "enter");
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * state indexes the name table, so 0, 1 and 2 give ready, listening and recognizing. Any other
   * value throws inside the try, is logged, and nothing is sent.
   */
  public void sendState(int state) {
    final String[] valueName = {"ready", "listening", "recognizing"};
    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "state");
      root.addProperty("value", valueName[state]);
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Several SpeechRecognizer codes collapse into one name; for example, ERROR_NETWORK and
   * ERROR_NETWORK_TIMEOUT both become networkerror. A code with no case still sends an errorstate
   * message, with an empty value.
   */
  public void sendErrorState(int errcode) {
    String value = "";
    switch (errcode) {
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        value = "networkerror";
        break;
      case SpeechRecognizer.ERROR_AUDIO:
        value = "deviceerror";
        break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        value = "nopermission";
        break;
      case 10:
        value = "audiotimeshort";
        break;
    }

    try {
      JsonObject root = new JsonObject();
      root.addProperty("type", "errorstate");
      root.addProperty("value", value);
      sendJsonObject(root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
