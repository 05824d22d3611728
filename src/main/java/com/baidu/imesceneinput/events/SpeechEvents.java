/*
 * Groups plain event objects for speech input: a payload-free volume-change marker, a finished
 * recognition carrying its result text and an integer type, and an error carrying an integer code.
 */
package com.baidu.imesceneinput.events;

/**
 * speech events
 */
public class SpeechEvents {
    /**
     * 录音音量改变事件
     */
    public static class SpeechRmsEvent {

    }
    /**
     * 当一次语音识别Finish
     */
    public static class SpeechRecognizeFinishEvent {
        /**
         * Both values are final and are set once in the constructor.
         */
        private final String mRes;
        private final int mType;
        public SpeechRecognizeFinishEvent(String sRes, int nType) {
            mRes = sRes;
            mType = nType;
        }

        public String getResult() {
            return mRes;
        }

        public int getType() {
            return mType;
        }
    }

    public static class SpeechErrorEvent {
        private final int errcode;

        public SpeechErrorEvent(int errcode) {
            this.errcode = errcode;
        }

        public int getErrcode() {
            return errcode;
        }
    }
}
