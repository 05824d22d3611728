/*
 * Drives the speech pad on MainActivity's Input tab through Robolectric and checks two things:
 * what reaches a connected TestPc, and what the pad and the voice frame show. start() builds the
 * activity on Wi-Fi and connects the PC. The tap, hold and release helpers press the talk toggle.
 * Recognizer callbacks are fired through the shadow of the SpeechRecognizer that RooSpeech holds,
 * which is read out by reflection. Every helper idles the main looper, so the pad's posted work
 * and sends have run before pc.expect looks for the next message. Singletons outlive a test, so
 * @Before resets them and @After restores speech mode and language and destroys the activity.
 */
package com.baidu.imesceneinput.fragment.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.speechinput.RooSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The Input tab's speech pad (InputFragment's SpeechInputFragment), against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechInputFragmentTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }

    /**
     * Set by start() and read by every helper below. mController stays null when a test never
     * reached start(), and end() checks for that.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private InputFragment mInput;
    private View mPad;
    private ToggleButton mTalk;

    /** MainActivity on Wi-Fi, connected to the stand-in; its Input tab opens on the speech pad. */
    private void start(TestPc pc, boolean mayRecord) throws Exception {
        TestPc.wifi(true);
        // Without this grant the pad has no microphone and must ask for it on the first press,
        // which the permission test relies on.
        if (mayRecord) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        pc.connect();
        // The pad is the SpeechInputFragment held by InputFragment, which is found by the tag it
        // was added under. setup() has run the activity to resumed, so the pad's view exists here.
        mInput = (InputFragment) mMain.getSupportFragmentManager().findFragmentByTag("InputFragment");
        mPad = mInput.mSpeechFragment.getView();
        mTalk = (ToggleButton) mPad.findViewById(R.id.speech_btn_main);
    }

    /** Puts the settings back and ends the screen as the system would, so that nothing of it outlives the test. */
    @After
    public void end() {
        GlobalData.INSTANCE.setSpeechMode(2);
        GlobalData.INSTANCE.setLanguage(0);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** The host's recognizer that RooSpeech listens to. */
    private static ShadowSpeechRecognizer recognizer() throws Exception {
        // mSpeechRecognizer is private, so it is read by reflection from the RooSpeech singleton.
        // The shadow's trigger methods then call the listener RooSpeech set on it, as the host
        // would.
        Field field = RooSpeech.class.getDeclaredField("mSpeechRecognizer");
        field.setAccessible(true);
        return shadowOf((SpeechRecognizer) field.get(RooSpeech.INSTANCE));
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // A one-element candidate list under RESULTS_RECOGNITION is all the pad is given, so what
        // it shows and sends is that single text.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
        return bundle;
    }

    private static String speech(String type, String value) {
        // Builds the two fields without braces, e.g. speech("state", "listening") gives
        // "type":"state","value":"listening", to be found inside the larger JSON message the pad
        // sends.
        return "\"type\":\"" + type + "\",\"value\":\"" + value + "\"";
    }

    private String voiceFrame() {
        // The voice frame belongs to InputFragment's own view, not to the pad's view, so it is
        // looked up from mInput.
        return ((TextView) mInput.getView().findViewById(R.id.voice_inputed_frame)).getText().toString();
    }

    /** Sets the speech mode as the settings screen does, and comes back to the pad. */
    private void mode(int mode) {
        GlobalData.INSTANCE.setSpeechMode(mode);
        // Pause then resume makes the pad pick up the new mode on resume without rebuilding the
        // activity. The idle lets what resume posts run.
        mController.pause().resume();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void release() {
        // Only an ACTION_UP is dispatched, at down time 0. hold() began the press with
        // performLongClick, which sends no touch events, so this is the release the pad reacts to.
        mTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void hold() {
        mTalk.performLongClick();
        idle();
    }

    private void tap() {
        mTalk.performClick();
        idle();
    }

    /** Lets the recognising ring run out, as it does two seconds after talking ends. */
    private void ringRunsOut() {
        // Three seconds of looper time is one more than the two-second ring, so the timer that
        // ends it falls due within the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void speechGoesToThePcAndShowsInTheVoiceFrame() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, true);
            // The first tap starts listening. Each recognizer callback after it is reported to the
            // PC, and its text is mirrored in the voice frame.
            tap();
            pc.expect("recv", speech("state", "listening"));
            recognizer().triggerOnPartialResults(results("你好"));
            pc.expect("recv", speech("optionresult", "你好"));
            assertEquals("你好", voiceFrame());
            // The final result replaces the partial text in the frame rather than being added to
            // it: the frame goes from 你好 to 你好。, not to 你好你好。.
            recognizer().triggerOnResults(results("你好。"));
            pc.expect("recv", speech("result", "你好。"));
            assertEquals("你好。", voiceFrame());
            // The error reaches the PC as an errorstate, while the toggle is left as it was. The
            // next tap then moves the pad to recognizing, and the pad reports ready once the ring
            // has run out.
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
            pc.expect("recv", speech("errorstate", "networkerror"));
            tap();
            pc.expect("recv", speech("state", "recognizing"));
            ringRunsOut();
            pc.expect("recv", speech("state", "ready"));

            // Delete and enter are sent to the PC as ctrl messages and also edit the frame: delete
            // drops the last character (你好。 becomes 你好) and enter appends a newline.
            mPad.findViewById(R.id.btn_delete).performClick();
            pc.expect("recv", speech("ctrl", "delete"));
            assertEquals("你好", voiceFrame());
            mPad.findViewById(R.id.btn_enter).performClick();
            pc.expect("recv", speech("ctrl", "enter"));
            assertEquals("你好\n", voiceFrame());

            // Picking the second entry of the language list changes the label, and the recognizer
            // intent of the next tap carries en-GB in its language extra.
            mPad.findViewById(R.id.language_text_selected).performClick();
            InputFragmentTest.click(mPad, R.id.language_text2, "英语");
            assertEquals("英语", ((TextView) mPad.findViewById(R.id.language_text_selected)).getText().toString());
            tap();
            assertEquals("en-GB", recognizer().getLastRecognizerIntent().getStringExtra("language"));
        }
    }

    @Test
    public void theSpeechModeDecidesBetweenTapAndHold() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, true);
            // Under mode 1 a plain tap is too short: the PC is told audiotimeshort and the toggle
            // stays off. A hold listens, and its release starts recognizing.
            mode(1);
            tap();
            pc.expect("recv", speech("errorstate", "audiotimeshort"));
            assertFalse(mTalk.isChecked());
            hold();
            pc.expect("recv", speech("state", "listening"));
            release();
            pc.expect("recv", speech("state", "recognizing"));
            ringRunsOut();

            // Under mode 0 it goes the other way: a hold does nothing, a tap starts listening, a
            // release leaves the toggle checked, and only a second tap ends listening.
            mode(0);
            hold();
            assertFalse(mTalk.isChecked());
            tap();
            pc.expect("recv", speech("state", "listening"));
            release();
            assertTrue(mTalk.isChecked());
            tap();
            pc.expect("recv", speech("state", "recognizing"));
            ringRunsOut();

            // Under mode 2 a hold listens and a release recognizes. The choreographer is paused,
            // so after 500 ms the ring is only half done, and a hold at that point must still
            // start listening and pass on partial results.
            mode(2);
            hold();
            pc.expect("recv", speech("state", "listening"));
            ShadowChoreographer.setPaused(true); // the ring advances with the test clock only
            release();
            pc.expect("recv", speech("state", "recognizing"));
            // talking again half way through the recognising ring
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hold();
            pc.expect("recv", speech("state", "listening"));
            recognizer().triggerOnPartialResults(results("你"));
            pc.expect("recv", speech("optionresult", "你"));
        }
    }

    @Test
    public void theVolumeShowsWhileListening() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, true);
            ImageView speaker = (ImageView) mPad.findViewById(R.id.img_speaker);
            tap();
            // An RMS of 5 must choose one of the middle speaker images, levels 2 to 8, and never
            // the silent one. The exact level is left to the pad's mapping.
            recognizer().triggerOnRmsChanged(5f);
            idle();
            int level = shadowOf(speaker.getDrawable()).getCreatedFromResId();
            assertTrue(level >= R.mipmap.voice_yinbo_2 && level <= R.mipmap.voice_yinbo_8);
            tap();
            // Ending the listening puts the speaker back to level 0 at once, without an idle.
            assertEquals(R.mipmap.voice_yinbo_0, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aDroppedLinkStopsListening() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, true);
            tap();
            pc.expect("recv", speech("state", "listening"));
            // The network service is stopped from outside while the pad is listening. The toggle
            // must turn off and the delete button must be visible.
            SINetWorkHelper.INSTANCE.stopService();
            idle();
            assertFalse(mTalk.isChecked());
            assertEquals(View.VISIBLE, mPad.findViewById(R.id.btn_delete).getVisibility());
        }
    }

    @Test
    public void theEndedPadLeavesNoBroadcastReceiver() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, true);
            mController.pause().stop().destroy();
            // Cleared because the activity is already destroyed, so end() does not pause and
            // destroy it a second time.
            mController = null;
            // Every receiver still registered with the application is checked. A
            // MyBroadcastReceiver among them would mean the pad registered it and kept it after
            // destroy.
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                assertFalse(wrapper.broadcastReceiver instanceof SpeechInputFragment.MyBroadcastReceiver);
            }
        }
    }

    @Test
    public void withoutTheMicrophoneItAsksAndExplainsARefusalForGood() throws Exception {
        try (TestPc pc = new TestPc()) {
            start(pc, false);
            // A raw ACTION_DOWN is enough for the pad to ask for RECORD_AUDIO. The toggle must
            // stay off while the permission is missing.
            mTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertFalse(mTalk.isChecked());
            assertEquals(Manifest.permission.RECORD_AUDIO,
                    shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);

            String[] asked = {Manifest.permission.RECORD_AUDIO};
            int[] refused = {PackageManager.PERMISSION_DENIED};
            // While a rationale may still be shown, a refusal gets no nopermission dialog. Once
            // the system reports that no rationale will be shown, the same refusal counts as final
            // and the explaining dialog is added.
            shadowOf(mMain.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
            mMain.onRequestPermissionsResult(1, asked, refused);
            idle();
            assertNull(mMain.getSupportFragmentManager().findFragmentByTag("nopermission"));
            shadowOf(mMain.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
            mMain.onRequestPermissionsResult(1, asked, refused);
            idle();
            assertNotNull(mMain.getSupportFragmentManager().findFragmentByTag("nopermission"));
        }
    }
}
