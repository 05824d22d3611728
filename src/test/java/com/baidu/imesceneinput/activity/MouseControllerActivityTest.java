/*
 * Checks the touchpad screen against a TestPc on a UDP session. It builds MotionEvents in window
 * coordinates, dispatches them through the root view and asserts the messages the PC receives.
 * touchpad() connects and opens the screen. touch() keeps a gesture's down time in mDown across
 * its events and idles the main looper after each one. Other tests read KeySoundManager and
 * GlobalData by reflection to see the click sound and the settings listeners. The MQTT test starts
 * a local broker process, which the finally block must always end.
 */
package com.baidu.imesceneinput.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.net.NetCallBackBase;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.KeySoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/** The mouse (MouseControllerActivity) against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MouseControllerActivityTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }
    /**
     * Ended after each test, unless the screen has already destroyed itself as the disconnect
     * tests expect.
     */
    private ActivityController<MouseControllerActivity> mMouse;
    /**
     * Down time of the current gesture. It is set on ACTION_DOWN and reused by every later event
     * until the next down, so all events of one gesture share it.
     */
    private long mDown;

    @After
    public void closeMouse() {
        if (mMouse != null && !mMouse.get().isDestroyed()) {
            mMouse.pause().stop().destroy();
        }
    }

    /** The touchpad of a mouse screen opened on a connected UDP session. */
    private View touchpad(TestPc pc) throws Exception {
        // Wi-Fi is reported on and the session connected before the activity is built, because
        // without a session the screen finishes during setup.
        TestPc.wifi(true);
        pc.connect();
        mMouse = Robolectric.buildActivity(MouseControllerActivity.class).setup();
        return mMouse.get().findViewById(R.id.zone_mouse_touchpad_new);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends a touch event from the window with the fingers at these x, y pairs of view v; the
     * action's pointer is the last.
     */
    private void touch(View v, int action, float... xy) {
        // Two floats per finger, so four values give n = 2.
        int n = xy.length / 2;
        int[] at = new int[2];
        // The event goes to the root view, so positions relative to v are shifted by where v sits
        // in the window.
        v.getLocationInWindow(at);
        if (action == MotionEvent.ACTION_DOWN) {
            mDown = SystemClock.uptimeMillis();
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT. For three
            // fingers n - 1 = 2, so the third finger is the one going down or up.
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the array index, so each finger keeps its id while later fingers are
            // added or removed.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All other fields of obtain stay neutral: no meta or button state, unit precision, no
        // edge flags. The source is the touchscreen.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, n, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // 50 ms of looper time lets the handlers the event posted run before the next event.
        idle(50);
    }

    private static SoundPool sounds() throws Exception {
        // Reflection reaches the private pool so that its shadow can report which sound resources
        // were played.
        Field pool = KeySoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(KeySoundManager.INSTANCE);
    }

    @Test
    public void oneFingerMovesTapsClickAndDoubleTapsDoubleClick() throws Exception {
        try (TestPc pc = new TestPc()) {
            View pad = touchpad(pc);
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_MOVE, 120, 110);
            touch(pad, MotionEvent.ACTION_UP, 120, 110);
            // A 20 by 10 pixel move is expected to arrive as x 10 and y 5, under pid 4.
            pc.expect("recv", "\"pid\":4", "\"msg\":\"p\",\"x\":10,\"y\":5");
            // Idling 500 ms keeps the next tap apart from this gesture.
            idle(500);

            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
            // The click is checked only after 500 ms of looper time, so a click sent after a delay
            // is covered too.
            idle(500);
            pc.expect("recv", "\"msg\":\"lc\"");

            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
            // Two taps with only the 50 ms idles between them are expected as a double click, ldc.
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
            pc.expect("recv", "\"msg\":\"ldc\"");
        }
    }

    @Test
    public void twoFingersScrollOrRightClickAndThreeFingersDrag() throws Exception {
        try (TestPc pc = new TestPc()) {
            View pad = touchpad(pc);
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            // A second finger goes down 50 px right of the first and lifts without moving. This
            // two-finger tap is expected as rc.
            touch(pad, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 150, 100);
            touch(pad, MotionEvent.ACTION_POINTER_UP, 100, 100, 150, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
            pc.expect("recv", "\"msg\":\"rc\"");

            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 150, 100);
            // Both fingers move 20 px down together. This is expected as spm with x 0 and y 20,
            // then etpm once they lift.
            touch(pad, MotionEvent.ACTION_MOVE, 100, 120, 150, 120);
            touch(pad, MotionEvent.ACTION_POINTER_UP, 100, 120, 150, 120);
            touch(pad, MotionEvent.ACTION_UP, 100, 120);
            pc.expect("recv", "\"msg\":\"spm\",\"x\":0,\"y\":20");
            pc.expect("recv", "\"msg\":\"etpm\"");

            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 150, 100);
            // A third finger is expected to start a drag with stpm. Moving all three fingers 10 px
            // in x is then expected as tpm with x 20.
            touch(pad, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 150, 100, 200, 100);
            pc.expect("recv", "\"msg\":\"stpm\"");
            touch(pad, MotionEvent.ACTION_MOVE, 110, 100, 160, 100, 210, 100);
            pc.expect("recv", "\"msg\":\"tpm\",\"x\":20,\"y\":0");
            touch(pad, MotionEvent.ACTION_POINTER_UP, 110, 100, 160, 100, 210, 100);
            touch(pad, MotionEvent.ACTION_POINTER_UP, 110, 100, 160, 100);
            touch(pad, MotionEvent.ACTION_UP, 110, 100);
            pc.expect("recv", "\"msg\":\"etpm\"");
        }
    }

    @Test
    public void buttonsClickWithTheSoundSettingAndScrollRepeatsWhileHeld() throws Exception {
        try (TestPc pc = new TestPc()) {
            touchpad(pc);
            // Clears sounds played earlier in this process, so wasResourcePlayed sees only this
            // test's clicks.
            shadowOf(sounds()).clearPlayed();
            // With the click setting off, the right button still sends rc but plays no click
            // sound. With it on, the left button plays it.
            GlobalData.INSTANCE.setMouseClickPromote(false);
            mMouse.get().findViewById(R.id.btn_mouse_right_new).performClick();
            pc.expect("recv", "\"msg\":\"rc\"");
            assertFalse(shadowOf(sounds()).wasResourcePlayed(R.raw.click));

            GlobalData.INSTANCE.setMouseClickPromote(true);
            mMouse.get().findViewById(R.id.btn_mouse_left_new).performClick();
            pc.expect("recv", "\"msg\":\"lc\"");
            assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.click));

            View down = mMouse.get().findViewById(R.id.btn_mouse_down_new);
            touch(down, MotionEvent.ACTION_DOWN, 5, 5);
            // Two td messages while the down button is held show that the scroll repeats with no
            // further touch events.
            pc.expect("recv", "\"msg\":\"td\"");
            pc.expect("recv", "\"msg\":\"td\"");
            touch(down, MotionEvent.ACTION_UP, 5, 5);
        }
    }

    @Test
    public void aCancelledScrollPressStopsRepeating() throws Exception {
        try (TestPc pc = new TestPc()) {
            touchpad(pc);
            View down = mMouse.get().findViewById(R.id.btn_mouse_down_new);
            touch(down, MotionEvent.ACTION_DOWN, 5, 5);
            pc.expect("recv", "\"msg\":\"td\"");
            touch(down, MotionEvent.ACTION_CANCEL, 5, 5);
            // Half a second of real time lets any td already on its way arrive, and clear drops
            // it. The next half second must then bring no new td.
            Thread.sleep(500);
            pc.clear();
            Thread.sleep(500);
            mMouse.get().findViewById(R.id.btn_mouse_left_new).performClick();
            // The line returned after the left click must hold lc, so a repeated td arriving first
            // fails here.
            assertTrue(pc.expect("recv").contains("\"msg\":\"lc\""));
        }
    }

    @Test
    public void resumingAndLeavingLeaveNoSettingsListener() throws Exception {
        // GlobalData keeps its settings listeners in a private list. Its size before opening and
        // after several pause and resume cycles and a destroy must match.
        Field listeners = GlobalData.class.getDeclaredField("mObserves");
        listeners.setAccessible(true);
        try (TestPc pc = new TestPc()) {
            int before = ((List<?>) listeners.get(GlobalData.INSTANCE)).size();
            touchpad(pc);
            mMouse.pause().resume().pause().resume().pause().stop().destroy();
            assertEquals(before, ((List<?>) listeners.get(GlobalData.INSTANCE)).size());
        }
    }

    @Test
    public void leavesWhenNotConnectedOrThePcDisconnects() throws Exception {
        TestPc.wifi(true);
        // Without a connected session, the screen finishes during setup.
        ActivityController<MouseControllerActivity> offline = Robolectric.buildActivity(MouseControllerActivity.class).setup();
        assertTrue(offline.get().isFinishing());
        offline.pause().stop().destroy();
        try (TestPc pc = new TestPc()) {
            touchpad(pc);
            assertFalse(mMouse.get().isFinishing());
            // A disc message from the PC must make the open screen finish, polled for up to 5000
            // ms.
            pc.send("disc");
            TestPc.waitFor(() -> mMouse.get().isFinishing(), 5000, "mouse closed");
        }
    }

    @Test
    public void leavesWhenTheSessionIsMqtt() throws Exception {
        int port = freePort();
        Process broker = mqttBroker(port);
        // The PC is given the same broker, so both sides meet there once the phone turns from UDP
        // to MQTT.
        try (TestPc pc = new TestPc("--broker", "tcp://127.0.0.1:" + port)) {
            startOverMqtt(port);
            mMouse = Robolectric.buildActivity(MouseControllerActivity.class).setup();
            pc.expect("phone connected over mqtt");
            TestPc.waitFor(() -> mMouse.get().isFinishing(), 5000, "mouse closed");
        } finally {
            // The broker runs as a separate process, so it is destroyed and waited for even when
            // the test fails.
            broker.destroy();
            broker.waitFor();
        }
    }

    public static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port. The socket closes at once so the broker can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts a loopback MQTT broker (Debian's mosquitto) on this port; returns once it listens. */
    public static Process mqttBroker(int port) throws Exception {
        // The broker's output is merged into one stream and discarded, so a full pipe never blocks
        // it.
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes the port every 50 ms. After about 100 failed tries, some five seconds, the last
        // connect error is rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return broker;
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Starts connecting as a scan does to a QR whose UDP port nobody answers on, so that the app
     * goes on to MQTT (on the broker at this port) after its UDP timeout; returns while connecting.
     */
    public static void startOverMqtt(int port) throws Exception {
        // Points the app's MQTT address at the local broker through this system property.
        System.setProperty("sceneinput.mqtt.url", "tcp://127.0.0.1:" + port);
        TestPc.wifi(true);
        // The QR text is altered from TestPc.QR so the UDP attempt gets no answer.
        SINetWorkHelper.INSTANCE.startService(TestPc.QR.replace("a0f4", "a0f5"), new NetCallBackBase(), 0);
        // Returns as soon as the state is CONNECTING, before the MQTT connection is made.
        TestPc.waitFor(() -> SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTING,
                5000, "connecting");
    }
}
