/*
 * Drives the Input tab of MainActivity against a TestPc, checking key presses, handwriting
 * candidates, the focus warning and the mouse button. Most tests call handwriting(), which
 * connects the PC and switches the tab to handwriting, and keep the controller in mController so
 * destroy() can end the screen. The tests click keys through find and click, which search only
 * shown views and then drain the main looper. They check what the PC received with pc.expect and
 * feed replies with pc.send. Replies arrive from another thread, so the tests wait on the visible
 * result with TestPc.waitFor rather than asserting at once.
 */
package com.baidu.imesceneinput.fragment.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.activity.MouseControllerActivity;
import com.baidu.imesceneinput.net.NetCallBackBase;
import com.baidu.imesceneinput.net.SINetWorkHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Input tab's keyboards, handwriting, focus warning and mouse button, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InputFragmentTest {

    private ActivityController<MainActivity> mController;

    /**
     * Robolectric empties the main looper between tests. If another thread had just handed EventBus
     * an event for the main thread (a screen of an earlier test left running), the message that
     * would deliver it is gone and EventBus waits for it for good: no PC message would reach the
     * tab. Hand EventBus that message again (it runs with the test's first idle).
     */
    @Before
    public void releaseEventBus() throws Exception {
        // Reads a private EventBus field by name through reflection; the message is obtained from
        // that same handler so that its handleMessage runs on the main looper.
        Field field = EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Handler poster = (Handler) field.get(EventBus.getDefault());
        poster.sendMessage(poster.obtainMessage());
    }

    /** Ends the screen as the system would, so that nothing of it (its loading timer) outlives the test. */
    @After
    public void destroy() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** MainActivity on Wi-Fi, connected to the stand-in, its Input tab switched to handwriting. */
    private InputFragment handwriting(TestPc pc) throws Exception {
        // Wi-Fi must be on before the activity is set up, and the PC is connected only once the
        // screen exists.
        TestPc.wifi(true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mController.get();
        pc.connect();
        InputFragment input = (InputFragment) main.getSupportFragmentManager().findFragmentByTag("InputFragment");
        input.getView().findViewById(R.id.handinput_btn_mouse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    /** The shown view under root with this id and, if given, this text; null if none. */
    static View find(View root, int id, String text) {
        // Depth-first, parent before children, returning the first match. A view that is not shown
        // never matches, so keys on hidden keyboards are skipped. A null text matches any view,
        // while a given text matches only a TextView showing exactly that text.
        if (root.isShown() && root.getId() == id && (text == null
                || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(View root, int id, String text) {
        View view = find(root, id, text);
        // Fails with the key's text and id so a missing key names itself in the test output.
        if (view == null) {
            throw new AssertionError("no shown key " + text + " (id " + id + ")");
        }
        view.performClick();
        // Drains the main looper so that work posted by the click has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String frame(InputFragment input) {
        return ((TextView) input.getView().findViewById(R.id.hand_inputed_frame)).getText().toString();
    }

    static String commit(String text) {
        // Builds only a fragment of a message, meant to be found inside what the PC received;
        // commit("A") gives "type":"commit","value":"A".
        return "\"type\":\"commit\",\"value\":\"" + text + "\"";
    }

    /** A finger drawn on the pad from (x1,y1) to (x2,y2) and lifted. */
    static void stroke(View surface, int x1, int y1, int x2, int y2) {
        // All three events share the down time t, with the move and lift 10 and 20 ms later; a
        // stroke from (20,20) to (60,60) is expected to reach the PC as [20,20,60,60,-1,0].
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** The PC's recognition reply holding these words (type 0). */
    static String recoresult(String... words) {
        StringBuilder list = new StringBuilder();
        for (String word : words) {
            // Words are inserted without escaping, so a caller passes text already in JSON form.
            // recoresult("中","口") yields args [0,[{"text":"中","type":0},{"text":"口","type":0}]].
            // Tests turn every word into type 1 by replacing "type":0.
            list.append(list.length() == 0 ? "" : ",").append("{\"text\":\"").append(word).append("\",\"type\":0}");
        }
        return "{\"msg\":\"handinput\",\"json\":{\"name\":\"recoresult\",\"args\":[0,[" + list + "]]}}";
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick an unused port, which is read off and the socket closed so
        // the broker can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    static void waitShown(View root, int id, String text) throws Exception {
        // Polls up to 5000 ms, because the view appears only after a reply handled off the test
        // thread.
        TestPc.waitFor(() -> find(root, id, text) != null, 5000, text + " shown");
    }

    @Test
    public void keyboardsSendTheirKeysAndEchoThem() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            click(root, R.id.kb_self, "，");
            pc.expect("recv", commit("，"));
            // The letter keyboard with shift pressed yields the capital "A"; kb_back then returns
            // to the keyboard before it.
            click(root, R.id.kb_letter, null);
            click(root, R.id.kb_shift, null);
            click(root, R.id.kb_self, "A");
            pc.expect("recv", commit("A"));
            click(root, R.id.kb_back, null);
            click(root, R.id.kb_number, null);
            click(root, R.id.kb_self, "7");
            pc.expect("recv", commit("7"));
            click(root, R.id.kb_space, null);
            pc.expect("recv", commit("space"));
            click(root, R.id.kb_back, null);
            click(root, R.id.kb_punctuation, null);
            // Five next-page presses reach the punctuation page holding "＜". That key has no id,
            // so it is found by its text with View.NO_ID.
            for (int i = 0; i < 5; i++) {
                click(root, R.id.kb_nextpage, null);
            }
            click(root, View.NO_ID, "＜");
            pc.expect("recv", commit("＜"));
            click(root, R.id.kb_back, null);
            click(root, R.id.kb_return, null);
            pc.expect("recv", commit("enter"));
            // The space key shows in the frame as a blank but reaches the PC as "space", and
            // return sends "enter" while adding nothing to the frame, giving "，A7 ＜".
            assertEquals("，A7 ＜", frame(input));
            click(root, R.id.kb_delete, null);
            pc.expect("recv", commit("backspace"));
            assertEquals("，A7 ", frame(input));
        }
    }

    @Test
    public void deleteRepeatsWhileHeld() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            click(root, R.id.kb_number, null);
            click(root, R.id.kb_self, "1");
            click(root, R.id.kb_self, "2");
            click(root, R.id.kb_self, "3");
            View delete = find(root, R.id.kb_delete, null);
            // A long press starts the repeat. The frame empties over time, hence the wait, and
            // each of the three digits costs one backspace at the PC.
            delete.performLongClick();
            TestPc.waitFor(() -> frame(input).isEmpty(), 5000, "the frame emptied");
            for (int i = 0; i < 3; i++) {
                pc.expect("recv", commit("backspace"));
            }
            // Lifting the finger must end the repeat: after a fresh "4" and 500 ms, a repeat still
            // running would have erased it, and the frame would not read "4".
            delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            click(root, R.id.kb_self, "4");
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("4", frame(input));

            click(root, R.id.kb_back, null);
            click(root, R.id.kb_letter, null);
            delete = find(root, R.id.kb_delete, null);
            delete.performLongClick();
            TestPc.waitFor(() -> frame(input).isEmpty(), 5000, "the frame emptied");
            // A cancelled touch must stop the repeat just as a lift does, checked the same way
            // with "a" on the letter keyboard.
            delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            click(root, R.id.kb_self, "a");
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a", frame(input));

            click(root, R.id.kb_back, null);
            click(root, R.id.kb_punctuation, null);
            delete = find(root, R.id.kb_delete, null);
            // On the punctuation keyboard, a long press and release of delete must leave that
            // keyboard shown.
            delete.performLongClick();
            delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(input.mPunctuationFragment.isHidden());
        }
    }

    @Test
    public void endingTheScreenMidDeleteStopsTheRepeat() throws Exception {
        // Any throwable left uncaught on any thread is collected in crashes until the finally
        // block restores the previous handler.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            find(input.getView(), R.id.kb_delete, null).performLongClick();
            // Ends the screen while delete is still held, then waits 500 ms so a repeat still
            // scheduled would have fired and crashed.
            destroy();
            mController = null;
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void handwritingSendsStrokesAndOffersTheCandidates() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            stroke(root.findViewById(R.id.hand_input_surface), 20, 20, 60, 60);
            pc.expect("recv", "\"type\":\"handinput\"", "\"strokes\":[20,20,60,60,-1,0]");
            // With two candidates, "口" is shown on the text_btn strip. The full candidate list has
            // entries with no id, and choosing "口" there sends select value 2, its position in the
            // reply counted from 1.
            pc.send(recoresult("中", "口"));
            waitShown(root, R.id.text_btn, "口");
            click(root, R.id.show_candidate_btn, null);
            waitShown(root, View.NO_ID, "口");
            click(root, View.NO_ID, "口");
            pc.expect("recv", "\"type\":\"select\",\"value\":2");
            assertEquals("口", frame(input));
        }
    }

    @Test
    public void aCandidateIsFoundByItsNumberPastASkippedWord() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            // The second word is not shown as a candidate, yet choosing "口" sends value 3, its
            // position in the PC's reply and not in the shown strip.
            pc.send(recoresult("中", "\\ue800", "口"));
            waitShown(root, R.id.text_btn, "口");
            click(root, R.id.text_btn, "口");
            pc.expect("recv", "\"type\":\"select\",\"value\":3");
            assertEquals("口", frame(input));
        }
    }

    @Test
    public void aHintLeftForSpeechIsNoLongerCutFromTheFrame() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            click(root, R.id.kb_self, "，");
            // Type-1 words are placed in the frame as a hint after the text already typed, so the
            // frame reads "，中国人".
            pc.send(recoresult("中国人").replace("\"type\":0", "\"type\":1"));
            TestPc.waitFor(() -> frame(input).equals("，中国人"), 5000, "the hint in the frame");
            // After a trip to voice input and back, two deletes must empty the whole frame, hint
            // included, and a backspace must reach the PC.
            root.findViewById(R.id.voice_btn_mouse).performClick();
            click(root, R.id.handinput_btn_mouse, null);
            click(root, R.id.kb_delete, null);
            click(root, R.id.kb_delete, null);
            pc.expect("recv", commit("backspace"));
            assertEquals("", frame(input));
        }
    }

    @Test
    public void theCandidatePageTurnsByFourRows() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View root = input.getView();
            // Builds 21 one-letter candidates, "a" to "u".
            String[] words = new String[21];
            for (int i = 0; i < words.length; i++) {
                words[i] = String.valueOf((char) ('a' + i));
            }
            pc.send(recoresult(words));
            waitShown(root, R.id.text_btn, "a");
            click(root, R.id.show_candidate_btn, null);
            waitShown(root, View.NO_ID, "u");
            View pre = find(root, R.id.kb_prepage, null);
            View next = find(root, R.id.kb_nextpage, null);
            // Twenty-one candidates make exactly two pages: page one has only next enabled, one
            // turn reaches the last page and disables next, and turning back restores the first
            // state.
            assertFalse(pre.isEnabled());
            assertTrue(next.isEnabled());
            click(root, R.id.kb_nextpage, null);
            assertTrue(pre.isEnabled());
            assertFalse(next.isEnabled());
            click(root, R.id.kb_prepage, null);
            assertFalse(pre.isEnabled());
            assertTrue(next.isEnabled());
        }
    }

    @Test
    public void aStrokeAfterTheRecognitionDelayStartsTheNextCharacter() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View surface = input.getView().findViewById(R.id.hand_input_surface);
            stroke(surface, 20, 20, 60, 60);
            // Strokes drawn in quick succession go out together, so the second message carries
            // both strokes in order.
            stroke(surface, 30, 30, 70, 70);
            pc.expect("recv", "\"strokes\":[20,20,60,60,-1,0]");
            pc.expect("recv", "\"strokes\":[20,20,60,60,-1,0,30,30,70,70,-1,0]");
            pc.send(recoresult("中").replace("\"type\":0", "\"type\":1"));
            TestPc.waitFor(() -> frame(input).equals("中"), 5000, "the hint in the frame");
            // Waits 2000 ms, past the recognition delay. The next stroke must first commit the
            // hint "中" and then start a new character whose message holds only the new stroke.
            Thread.sleep(2000);
            stroke(surface, 40, 40, 80, 80);
            pc.expect("recv", commit("中"));
            pc.expect("recv", "\"strokes\":[40,40,80,80,-1,0]");
        }
    }

    @Test
    public void theNoFocusWarningFollowsThePolledFocus() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            View warning = input.getView().findViewById(R.id.tv_warning_tips);
            // Waits until the app has polled focus before answering. A focus of -1 must show the
            // warning and a focus of 1 must hide it as GONE.
            pc.expect("recv", "\"msg\":\"focus\"");
            pc.send("{\"msg\":\"focus\",\"focus\":-1}");
            TestPc.waitFor(() -> warning.getVisibility() == View.VISIBLE, 5000, "the warning");
            pc.send("{\"msg\":\"focus\",\"focus\":1}");
            TestPc.waitFor(() -> warning.getVisibility() == View.GONE, 5000, "no warning");
        }
    }

    @Test
    public void theMouseButtonOpensTheMousePadOnAUdpSession() throws Exception {
        try (TestPc pc = new TestPc()) {
            InputFragment input = handwriting(pc);
            // On the UDP session set up by handwriting(), the mouse button starts
            // MouseControllerActivity.
            input.getView().findViewById(R.id.input_btn_mouse).performClick();
            assertEquals(MouseControllerActivity.class.getName(),
                    shadowOf(input.getActivity()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theMouseButtonOnAnMqttSessionShowsTheNote() throws Exception {
        int port = freePort();
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).start();
        String url = "tcp://127.0.0.1:" + port;
        // The app reads the broker address from this property, so it must be set before the screen
        // and the service start.
        System.setProperty("sceneinput.mqtt.url", url);
        TestPc.wifi(true);
        // Probes the port until the broker accepts a connection, for up to 5000 ms, so neither
        // side connects before it listens.
        TestPc.waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 5000, "the broker");
        try (TestPc pc = new TestPc("--broker", url)) {
            mController = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = mController.get();
            // the QR names a UDP port nobody answers on, so the app goes on to MQTT
            SINetWorkHelper.INSTANCE.startService(TestPc.QR.replace("a0f4", "a0f5"), new NetCallBackBase(), 0);
            pc.expect("phone connected over mqtt");
            ImageView state = (ImageView) main.findViewById(R.id.iv_connect);
            // Waits up to 15000 ms, since the app tries UDP first, for the nav icon to switch to
            // its connected image.
            TestPc.waitFor(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.mipmap.icon_nav_connected,
                    15000, "shown as connected");
            main.findViewById(R.id.input_btn_mouse).performClick();
            // On MQTT the mouse button shows the str_mousectrlnote toast and starts no activity.
            assertEquals(main.getString(R.string.str_mousectrlnote), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // Points the property away from this broker before stopping it, and waits for the
            // process to exit so its port is free before later tests run.
            System.setProperty("sceneinput.mqtt.url", "tcp://127.0.0.1:1");
            broker.destroy();
            broker.waitFor();
        }
    }
}
