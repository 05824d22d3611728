/*
 * Handwriting-input messages under PID_HAND_INPUT. Candidate picks, committed text and stroke data
 * are built as nested POJO trees, serialized with the shared Gson and parsed back into a
 * JsonObject. They are then sent through sendJsonObject, so they are wrapped in an "op" envelope
 * and dropped when not connected. getFocus instead goes straight to sendMessageToServer.
 */
package com.baidu.imesceneinput.net.command;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GsonIns;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;

public class HandInputCommand extends CommandDevice {
    private static final String TAG = "HandInputCommand";
    public HandInputCommand() {
        super(CommonDefine.PID_HAND_INPUT);
    }

    public void sendCandidate(int index) {
        try {
            // The int is boxed to Integer, so CandidateSelectPojo marks it "select". The tree is
            // CandidatePojo.msg (endpoint "/navi", id 0, type 5), whose json holds name "msg" and
            // a one-element args list.
            JsonObject jsonObject = new JsonParser().parse(GsonIns.INS.getGson().toJson(new CandidatePojo(new Json<>(index)))).getAsJsonObject();
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void sendText(String text) {
        try {
            // A String value makes CandidateSelectPojo use type "commit". A null text throws at
            // getClass inside this try, so nothing is sent.
            JsonObject jsonObject = new JsonParser().parse(GsonIns.INS.getGson().toJson(new CandidatePojo(new Json<>(text)))).getAsJsonObject();
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 发送手写笔画
     */
    public void sendStrokes(LinkedList<Integer> lstStrokeLine, int width, int height) {
        try {
            // Serialization runs inside this call, so the caller's stroke list is read before the
            // method returns.
            JsonObject jsonObject = new JsonParser().parse(GsonIns.INS.getGson().toJson(new CandidatePojo(
                    new StrokeJson(lstStrokeLine, width, height)))).getAsJsonObject();
            sendJsonObject(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void getFocus() {
        try {
            // Sent flat, without the "op" envelope or the connection check. pid is set explicitly
            // to the same constant the constructor passes.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("msg", "focus");
            jsonObject.addProperty("pid", CommonDefine.PID_HAND_INPUT);
            sendMessageToServer(jsonObject);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Json where type is handinput
    private static class StrokeJson {
        public String name = "msg";
        List<StrokePojo> args = new LinkedList<>();

        public StrokeJson(LinkedList<Integer> lstStrokeLine, int width, int height) {
            args.add(new StrokePojo(lstStrokeLine, width, height));
        }

        /**
         * One handwriting sample holding the canvas width and height, the stroke integers as
         * given, and a ConfigPojo whose four fields are all 0.
         */
        private static class StrokePojo {
            String type = "handinput";
            public ConfigPojo config = new ConfigPojo();
            int width, height;
            public List<Integer> strokes;

            public StrokePojo(LinkedList<Integer> lstStrokeLine, int width, int height) {
                this.width = width;
                this.height = height;
                this.strokes = lstStrokeLine;
            }

            private static class ConfigPojo {
                public int symbol = 0, digit = 0, layout = 0, letter = 0;
            }
        }
    }

    private static class Json<T> {
        public String name = "msg";
        List<CandidateSelectPojo> args = new LinkedList<>();

        public Json(T value) {
            args.add(new CandidateSelectPojo(value));
        }

        private static class CandidateSelectPojo<T> {
            public String type = "select";
            public T value;

            public CandidateSelectPojo(T value) {
                // An Integer, boxed from sendCandidate's int, gives "select". Any other type, such
                // as sendText's String, gives "commit".
                if (value.getClass() == int.class || value.getClass() == Integer.class) {
                    this.type = "select";
                } else {
                    this.type = "commit";
                }
                this.value = value;
            }
        }
    }

    private class CandidatePojo<T> {
        public CandidatePojo<T>.Msg<T> msg;

        public CandidatePojo(T value) {
            this.msg = new Msg<>(value);
        }

        private class Msg<T> {
            public String endpoint = "/navi";
            public int id = 0, type = 5;
            public T json;

            public Msg(T value) {
                json = value;
            }
        }
    }


}
