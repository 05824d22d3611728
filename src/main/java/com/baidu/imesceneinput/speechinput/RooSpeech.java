/*
 * Runs continuous speech recognition through one SpeechRecognizer bound to
 * VoiceRecognitionService, forwarding results both as SpeechCommand network messages and as
 * EventBus events. start sets mBStarted, and while that flag holds, each final result or
 * non-permission error starts listening again. Recognition therefore runs utterance after
 * utterance until stop or stopRecording clears the flag. The latest partial text is kept so an
 * error can still deliver it as final.
 */
package com.baidu.imesceneinput.speechinput;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.events.SpeechEvents;
import com.baidu.imesceneinput.net.command.SpeechCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.speech.VoiceRecognitionService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public enum RooSpeech implements RecognitionListener{
  INSTANCE;
  private static final String TAG = "RooSpeech";
  private SpeechRecognizer mSpeechRecognizer;
  private boolean mBStarted = false;
  private SpeechCommand mSpeechCommand = new SpeechCommand();
  private String mPartialResult = "";

  private RooSpeech() {
    Context context = SceneInputApp.getApplicationCtx();
    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context,
                        new ComponentName(context, VoiceRecognitionService.class));
  }

  public void start() {
    {
      mSpeechRecognizer.cancel();
      mBStarted = true;
      mSpeechRecognizer.setRecognitionListener(this);

      startRecognizing();
    }

  }
  public void stop() {
      mSpeechRecognizer.cancel();
      mSpeechRecognizer.setRecognitionListener(null);
      mBStarted = false;
  }
  /**
   * Unlike stop, this leaves the listener attached, so the final result for audio already heard
   * still arrives. The cleared flag keeps onResults from starting another round.
   */
  public void stopRecording() {
      mSpeechRecognizer.stopListening();
      mBStarted = false;
  }
  public void startRecognizing() {
    Intent intent = new Intent();
    setRecognizeParams(intent);
    mSpeechRecognizer.startListening(intent);
  }

  private void setRecognizeParams(Intent intent){

    // vad is input when punctuation is wanted or a non-default language is chosen, and search only
    // when neither holds.
    if(GlobalData.INSTANCE.isShouldAddPunctuation() || GlobalData.INSTANCE.getLanguage() != 0)
    {
      intent.putExtra("vad","input");
    }
    else {
        intent.putExtra("vad", "search");
    }

    // Language 0, and any value outside 1 to 3, adds no language extra and leaves the recognizer's
    // default.
    switch (GlobalData.INSTANCE.getLanguage()){
      case 0:
        break;
      case 1:
        intent.putExtra("language", "yue-Hans-CN");
      break;

      case 2:
        intent.putExtra("language", "en-GB");
        break;

      case 3:
        intent.putExtra("language", "sichuan-Hans-CN");
        break;
        default:
         break;
    }
      return;
  }

  @Override
  public void onReadyForSpeech(Bundle bundle) {
    BDLog.i(TAG, "onReadyForSpeech");
  }

  @Override
  public void onBeginningOfSpeech() {
    BDLog.i(TAG, "onBeginningOfSpeech");
  }

  @Override
  public void onRmsChanged(float rmsdB) {
    // Only a running session raises volume events; the dB value itself is not passed on.
    if(mBStarted) {
      EventBus.getDefault().post(new SpeechEvents.SpeechRmsEvent());
    }
  }

  @Override
  public void onBufferReceived(byte[] bytes) {
      BDLog.i(TAG, "onBufferReceived");
  }

  @Override
  public void onEndOfSpeech() {
    BDLog.i(TAG, "onEndOfSpeech");
    // 检测到用户的已经停止说话

  }

  @Override
  public void onError(int errorType) {
    BDLog.i(TAG, "onError:%d", errorType);
    // 识别错误
    EventBus.getDefault().post(new SpeechEvents.SpeechErrorEvent(errorType));
    mSpeechCommand.sendErrorState(errorType);
    // A permission error stops the loop and detaches the listener instead of restarting.
    if (errorType == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
      stop();
    }
    else {
      // Text from the last partial result is flushed as a final result so it is not lost when the
      // utterance ends in an error.
      if (!mPartialResult.isEmpty()) {
        mSpeechCommand.sendResult(mPartialResult);
      }
      mPartialResult = "";
      if (mBStarted) {
        startRecognizing();
      }
      else {
        EventBus.getDefault().post(new SpeechEvents.SpeechRecognizeFinishEvent("@error",0));
      }
    }
  }

  @Override
  public void onResults(Bundle bundle) {
    BDLog.i(TAG, "onResults");
    // 正常的识别结果
    ArrayList<String> nbest = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String text = nbest.get(0);
    BDLog.i(TAG, text);
    mSpeechCommand.sendResult(text);
    mPartialResult = "";
    // Listening restarts before the finish event is posted, so subscribers are notified after the
    // next round has been started.
    if (mBStarted) {
      startRecognizing();
    }
    EventBus.getDefault().post(new SpeechEvents.SpeechRecognizeFinishEvent(text, 0));
  }

  @Override
  public void onPartialResults(Bundle bundle) {
    BDLog.i(TAG, "onPartialResults");
    // 临时的识别结果
    ArrayList<String> nbest = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String text = nbest.get(0);
    BDLog.i(TAG, text);
     // Stored so onError can send it as the final text. The finish event carries 1 here, versus 0
     // for final results.
     mPartialResult = text;
    mSpeechCommand.sendPartialResult(text);
    EventBus.getDefault().post(new SpeechEvents.SpeechRecognizeFinishEvent(text, 1));
  }

  @Override
  public void onEvent(int eventType, Bundle bundle) {
    BDLog.i(TAG, "onEvent");
  }

}
