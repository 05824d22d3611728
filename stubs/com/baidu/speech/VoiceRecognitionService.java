// Stand-in for the speech SDK's recognition service, which is not rebuilt here. It is a plain
// RecognitionService with no engine behind it: every start is answered with an error.
package com.baidu.speech;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Log;

public class VoiceRecognitionService extends RecognitionService {
    private static final String TAG = "VoiceRecognitionService";

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        Log.w(TAG, "no speech engine in this build");
        try {
            listener.error(SpeechRecognizer.ERROR_CLIENT);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
        }
    }

    /**
     * Empty because there is no engine to stop, whereas the SDK's service cancels its running
     * recognition here.
     */
    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
