package com.baidu.imesceneinput.fragment.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.activity.MouseControllerActivity;
import com.baidu.imesceneinput.activity.MouseControllerActivityTest;
import com.baidu.imesceneinput.customerview.PlayerControllerView;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.WakeLockManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The Control tab (ControlFragment on MainActivity) against the PC stand-in: the PPT remote in
 * each PC state, the video remote, PC power, and switching between them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTabTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }
    /**
     * Tags of every child ControlFragment holds; shown() checks only these, and child() returns
     * null for a missing one, which fails with a NullPointerException.
     */
    private static final String[] CHILDREN = {"PPTInactiveFragment", "PPTActiveFragment",
            "PPTPlayingFragment", "VideoControllerFragment"};

    /**
     * Activity controller made by controlTab(); closeMain() takes it through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void closeMain() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        // 0 lets the PPT guide show again, which switchingSendsSwitchPidAndShowsThePptGuideOnce
        // sets on purpose after building the tab.
        GlobalData.INSTANCE.setShowGuidMask(0);
    }

    /**
     * MainActivity on its Control tab, connected to the stand-in first when one is given; the PPT
     * guide counts as seen.
     */
    private ControlFragment controlTab(TestPc pc) throws Exception {
        // 1 marks the guide as seen, so its overlay does not cover the tab's buttons while other
        // tests click them.
        GlobalData.INSTANCE.setShowGuidMask(1);
        TestPc.wifi(true);
        // The activity exists before connect() runs, so the connection comes up while the tab is
        // being opened, as it does in use.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        if (pc != null) {
            pc.connect();
        }
        mMain.get().findViewById(R.id.rb_control).performClick();
        idle(100);
        // Found by tag after the tab click; null if MainActivity stops adding it under
        // "ControlFragment".
        return (ControlFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("ControlFragment");
    }

    /** The Control tab showing a running show, with this page-turn setting (1 slide, 2 click). */
    private ControlFragment pptPlaying(TestPc pc, int changePage) throws Exception {
        // Set before the tab is built, so the playing page reads it when it lays out.
        GlobalData.INSTANCE.setPPTChangePage(changePage);
        ControlFragment control = controlTab(pc);
        control.getView().findViewById(R.id.btn_ppt).performClick();
        // State 3 is the one that shows PPTPlayingFragment, as the state-switch test traces.
        pc.send("{\"msg\":\"state\",\"state\":3}");
        waitShown(control, "PPTPlayingFragment");
        return control;
    }

    private static void idle(long ms) {
        // The main looper is paused in these tests, so posted work and clock-driven updates run
        // only when this advances it by the given milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Fragment child(ControlFragment control, String tag) {
        return control.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static View view(ControlFragment control, String tag, int id) {
        return child(control, tag).getView().findViewById(id);
    }

    /** The tag of the one child the tab shows. */
    private static String shown(ControlFragment control) {
        String found = null;
        for (String tag : CHILDREN) {
            if (!child(control, tag).isHidden()) {
                // A second visible child fails the test, because at most one child may show.
                assertEquals("one child shown", null, found);
                found = tag;
            }
        }
        return found;
    }

    private static void waitShown(final ControlFragment control, final String tag) throws Exception {
        TestPc.waitFor(() -> tag.equals(shown(control)), 5000, tag + " shown");
    }

    private static String text(ControlFragment control, String tag, int id) {
        return ((TextView) view(control, tag, id)).getText().toString();
    }

    /** Presses the dialog's button with this id (cancel_button carries the action). */
    private static void pressDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
    }

    /**
     * A finger down, moving and up, 20 ms apart, at these points of view v: dispatched from the
     * window, so whatever lies on top of v gets the touches first.
     */
    private static void swipe(View v, float... xy) {
        // Touches go to the root view, so the view's location in the window is added to each
        // point.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is the down, the last pair the up and the rest moves: six values give
            // DOWN, MOVE, UP. With one pair there is a down and no up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the same down time, as a single gesture must.
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + xy[i], at[1] + xy[i + 1], 0));
            idle(20);
        }
    }

    private static boolean screenKeptOn() throws Exception {
        // Reads WakeLockManager's private lock by reflection; renaming the field throws
        // NoSuchFieldException, and an unset lock throws NullPointerException.
        Field lock = WakeLockManager.class.getDeclaredField("mWakeLock");
        lock.setAccessible(true);
        return ((PowerManager.WakeLock) lock.get(WakeLockManager.INSTANCE)).isHeld();
    }

    @Test
    public void pptWithNoShowRefreshesOrOffersToConnect() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(null);
            control.getView().findViewById(R.id.btn_ppt).performClick();
            idle(100);
            assertEquals("PPTInactiveFragment", shown(control));
            View refresh = view(control, "PPTInactiveFragment", R.id.ppt_btn_refresh);
            refresh.performClick();
            idle(100);
            // The dialog's cancel_button carries the action, which starts ConnectActivity.
            pressDialog(R.id.cancel_button);
            assertEquals(ConnectActivity.class.getName(),
                    shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());

            pc.connect();
            // Connecting while the PPT remote shows sends a hello on pid 1, and a refresh then
            // sends another.
            pc.expect("recv", "\"pid\":1", "\"msg\":\"hello\"", "\"note\":1");
            refresh.performClick();
            pc.expect("recv", "\"pid\":1", "\"msg\":\"hello\"", "\"note\":1");
        }
    }

    @Test
    public void pptReadyStartsTheShow() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(pc);
            control.getView().findViewById(R.id.btn_ppt).performClick();
            // State 1 shows the ready page, whose start button sends a "start" message.
            pc.send("{\"msg\":\"state\",\"state\":1}");
            waitShown(control, "PPTActiveFragment");
            view(control, "PPTActiveFragment", R.id.ppt_btn_start).performClick();
            pc.expect("recv", "\"pid\":1", "\"value\":{\"msg\":\"start\"}");
        }
    }

    @Test
    public void pptPlayingShowsClockNotesPagesKeepsScreenOnAndStops() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = pptPlaying(pc, 1);
            // While a show runs, the video button is hidden and the screen is kept on.
            assertEquals(View.INVISIBLE, control.getView().findViewById(R.id.btn_video).getVisibility());
            assertTrue(screenKeptOn());

            pc.send("{\"msg\":\"note\",\"note\":\"opening remarks\"}");
            pc.send("{\"msg\":\"pageinfo\",\"pptcount\":12,\"currentindex\":3}");
            // The page count appears split across two fields: currentindex 3 shows as "3" and
            // pptcount 12 as "/12".
            TestPc.waitFor(() -> text(control, "PPTPlayingFragment", R.id.ppt_current_page).equals("3"), 5000, "page");
            assertEquals("/12", text(control, "PPTPlayingFragment", R.id.ppt_total_pages));
            assertEquals("opening remarks", text(control, "PPTPlayingFragment", R.id.ppt_note));
            // The clock runs on looper time, so 2000 ms of idling reads "00:00:02".
            idle(2000);
            assertEquals("00:00:02", text(control, "PPTPlayingFragment", R.id.ppt_clock));

            view(control, "PPTPlayingFragment", R.id.ppt_btn_stop).performClick();
            idle(100);
            pressDialog(R.id.cancel_button);
            pc.expect("recv", "\"pid\":1", "\"value\":{\"msg\":\"stop\"}");
            // The PC's state 0 ends the show on the phone too, returns to the inactive page and
            // releases the wake lock.
            pc.send("{\"msg\":\"state\",\"state\":0}");
            waitShown(control, "PPTInactiveFragment");
            assertFalse(screenKeptOn());
        }
    }

    @Test
    public void pageTurnSettingClickShowsButtonsOrSlideFlings() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = pptPlaying(pc, 2);
            // An empty note is sent after each setting change, and the test then waits for the
            // matching zone, so the page lays out the setting when the note arrives.
            pc.send("{\"msg\":\"note\",\"note\":\"\"}");
            View page = child(control, "PPTPlayingFragment").getView();
            // Setting 2 shows the down and up buttons, which send "next" and "prev", and hides the
            // slide zone.
            TestPc.waitFor(() -> page.findViewById(R.id.btn_ppt_down).isShown(), 5000, "click zone");
            assertFalse(page.findViewById(R.id.ppt_zone_without_note).isShown());
            page.findViewById(R.id.btn_ppt_down).performClick();
            pc.expect("recv", "\"value\":{\"msg\":\"next\"}");
            page.findViewById(R.id.btn_ppt_up).performClick();
            pc.expect("recv", "\"value\":{\"msg\":\"prev\"}");

            GlobalData.INSTANCE.setPPTChangePage(1);
            pc.send("{\"msg\":\"note\",\"note\":\"\"}");
            TestPc.waitFor(() -> page.findViewById(R.id.ppt_zone_without_note).isShown(), 5000, "slide zone");
            idle(100);
            assertFalse(page.findViewById(R.id.btn_ppt_down).isShown());
            View zone = page.findViewById(R.id.ppt_control_zone);
            float x = zone.getWidth() / 2f;
            float h = zone.getHeight();
            // An upward slide turns to the next slide and a downward one to the previous; with a
            // height of 500 the points run 400, 250, 100.
            swipe(zone, x, h * 0.8f, x, h * 0.5f, x, h * 0.2f);
            pc.expect("recv", "\"value\":{\"msg\":\"next\"}");
            swipe(zone, x, h * 0.2f, x, h * 0.5f, x, h * 0.8f);
            pc.expect("recv", "\"value\":{\"msg\":\"prev\"}");
        }
    }

    @Test
    public void pptLaserFollowsTheGyroscopeWhileLongPressed() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are added before the tab is built, so the laser can register its listeners
        // when a press starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(gyroscope);
        try (TestPc pc = new TestPc()) {
            ControlFragment control = pptPlaying(pc, 1);
            idle(100);
            View zone = view(control, "PPTPlayingFragment", R.id.ppt_control_zone);
            int[] at = new int[2];
            zone.getLocationInWindow(at);
            long down = SystemClock.uptimeMillis();
            // A press held for 1000 ms starts the laser at the centre, (0.5, 0.5).
            zone.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                    at[0] + 100, at[1] + 100, 0));
            idle(1000);
            pc.expect("recv", "\"msg\":\"laser_down\",\"x\":\"0.5\",\"y\":\"0.5\"");

            // The app integrates over wall-clock time: a still reading restarts its clock, then
            // two turning readings a real 25 ms apart (a baseline, then a move).
            float[][] rates = {{0f, 0f, 0f}, {0f, 0f, -0.5f}, {0f, 0f, -0.5f}};
            for (float[] rate : rates) {
                // Real sleeps, not idle(), because the readings are timed on the wall clock.
                Thread.sleep(25);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(gyroscope).setValues(rate).build());
            }
            idle(100);
            String move = pc.expect("recv", "\"msg\":\"laser_move\"");
            // Pulls the x value out of the move line; a z rate of -0.5 moves the laser right of
            // centre.
            float x = Float.parseFloat(move.replaceAll(".*\"x\":([0-9.]+).*", "$1"));
            assertTrue(move, x > 0.5f);

            // Readings 2 ms apart, closer than the 16 ms between moves, after a still one: each
            // turn counts once, so the laser goes no further than 0.5 rad/s for the time taken.
            long start = System.currentTimeMillis();
            for (int i = 0; i <= 20; i++) {
                Thread.sleep(2);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(gyroscope).setValues(rates[i == 0 ? 0 : 1]).build());
            }
            // The bound allows 0.5 rad/s for the elapsed time, with π/6 rad covering a whole
            // width; 50 ms allows about 0.048 beyond x, plus 0.001 for rounding.
            float most = x + 0.5f * (System.currentTimeMillis() - start) / 1000f / (float) (Math.PI / 6) + 0.001f;

            zone.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, at[0] + 100, at[1] + 100, 0));
            // Reads every laser message up to the laser_up and checks that none goes past the
            // bound.
            for (String line; !(line = pc.expect("recv", "\"msg\":\"laser_")).contains("laser_up"); ) {
                assertTrue(line + " beyond " + most, Float.parseFloat(line.replaceAll(".*\"x\":([0-9.]+).*", "$1")) <= most);
            }
            // Lifting the finger unregisters every sensor listener.
            assertTrue(shadowOf(sensors).getListeners().isEmpty());

            // A press the system cancels ends the laser as a lift does.
            zone.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 100, 0));
            idle(1000);
            pc.expect("recv", "\"msg\":\"laser_down\"");
            zone.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, at[0] + 100, at[1] + 100, 0));
            pc.expect("recv", "\"msg\":\"laser_up\"");
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        }
    }

    @Test
    public void recreatedScreenStillShowsTheRunningShow() throws Exception {
        try (TestPc pc = new TestPc()) {
            pptPlaying(pc, 1);
            // Recreation replaces the fragments, so the tab is found again by its tag before
            // checking.
            mMain.recreate();
            idle(100);
            ControlFragment control = (ControlFragment) mMain.get().getSupportFragmentManager()
                    .findFragmentByTag("ControlFragment");
            assertEquals("PPTPlayingFragment", shown(control));
            // The recreated tab still follows state changes from the PC.
            pc.send("{\"msg\":\"state\",\"state\":1}");
            waitShown(control, "PPTActiveFragment");
        }
    }

    @Test
    public void stateSwitchRulesPickTheChild() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(pc);
            // The tab opens on the video remote.
            assertEquals("VideoControllerFragment", shown(control));
            pc.send("{\"msg\":\"state\",\"state\":3}");
            idle(500);
            // The state is remembered, so pressing the PPT button later goes straight to the
            // playing page.
            assertEquals("a PPT state is kept while the video remote shows", "VideoControllerFragment", shown(control));
            control.getView().findViewById(R.id.btn_ppt).performClick();
            waitShown(control, "PPTPlayingFragment");
            pc.send("{\"msg\":\"state\",\"state\":1}");
            waitShown(control, "PPTActiveFragment");
            // The video button shows again once no show is running.
            assertEquals(View.VISIBLE, control.getView().findViewById(R.id.btn_video).getVisibility());
            pc.send("{\"msg\":\"state\",\"state\":2}");
            // States 2 and 0 both show the inactive page.
            waitShown(control, "PPTInactiveFragment");
            pc.send("{\"msg\":\"state\",\"state\":1}");
            waitShown(control, "PPTActiveFragment");
            pc.send("{\"msg\":\"state\",\"state\":0}");
            waitShown(control, "PPTInactiveFragment");
        }
    }

    @Test
    public void switchingSendsSwitchPidAndShowsThePptGuideOnce() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(pc);
            // Set after the tab is built, so the guide shows on this test's first PPT press.
            GlobalData.INSTANCE.setShowGuidMask(0);
            control.getView().findViewById(R.id.btn_ppt).performClick();
            // Leaving the video remote for PPT sends a switch from pid 6 to pid 1, the pids each
            // remote sends on.
            pc.expect("recv", "\"msg\":\"switch\"", "\"srcpid\":6", "\"dstpid\":1");
            assertTrue(mMain.get().findViewById(R.id.ppt_explan_close).isShown());
            mMain.get().findViewById(R.id.ppt_explan_close).performClick();

            control.getView().findViewById(R.id.btn_video).performClick();
            pc.expect("recv", "\"msg\":\"switch\"", "\"srcpid\":1", "\"dstpid\":6");
            assertEquals("VideoControllerFragment", shown(control));
            control.getView().findViewById(R.id.btn_ppt).performClick();
            pc.expect("recv", "\"msg\":\"switch\"", "\"srcpid\":6", "\"dstpid\":1");
            View guide = mMain.get().findViewById(R.id.ppt_explan_close);
            // The guide shows once; after it is closed it may be gone from the view tree or only
            // hidden.
            assertFalse(guide != null && guide.isShown());
        }
    }

    @Test
    public void videoRemoteSendsPadMuteAndPowerAndOpensTheMouse() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(pc);
            // vediostate 1 tells the phone the PC has a player, so the pad reacts to taps.
            pc.send("{\"msg\":\"vediostate\",\"vediostate\":1}");
            PlayerControllerView player = (PlayerControllerView) view(control, "VideoControllerFragment", R.id.player);
            TestPc.waitFor(() -> player.isPcPlayerOk(), 5000, "player ok");
            float w = player.getWidth();
            float h = player.getHeight();
            // Each tap is a down and an up at one point: centre, top, bottom, left and right edge.
            // With a width of 400, "kt" lands at x 40.
            String[][] pad = {{"playpause", "0.5", "0.5"}, {"voladd", "0.5", "0.1"}, {"voldec", "0.5", "0.9"},
                    {"kt", "0.1", "0.5"}, {"kj", "0.9", "0.5"}};
            for (String[] key : pad) {
                float x = w * Float.parseFloat(key[1]);
                float y = h * Float.parseFloat(key[2]);
                swipe(player, x, y, x, y);
                pc.expect("recv", "\"pid\":6", "\"value\":{\"msg\":\"" + key[0] + "\"}");
            }

            view(control, "VideoControllerFragment", R.id.btn_no_sound).performClick();
            // The mute button sends the "setslient" message.
            pc.expect("recv", "\"value\":{\"msg\":\"setslient\"}");

            view(control, "VideoControllerFragment", R.id.btn_mouse_controller).performClick();
            assertEquals(MouseControllerActivity.class.getName(),
                    shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());

            view(control, "VideoControllerFragment", R.id.btn_shutdown).performClick();
            assertTrue(view(control, "VideoControllerFragment", R.id.popup_shutdown).isShown());
            view(control, "VideoControllerFragment", R.id.device_sleep_system_video).performClick();
            idle(100);
            pressDialog(R.id.cancel_button);
            pc.expect("recv", "\"value\":{\"msg\":\"sleeppc\"}");
            pc.expect("phone left");
        }
    }

    @Test
    public void videoMouseButtonOnMqttExplainsInsteadOfOpening() throws Exception {
        int port = MouseControllerActivityTest.freePort();
        Process broker = MouseControllerActivityTest.mqttBroker(port);
        try (TestPc pc = new TestPc("--broker", "tcp://127.0.0.1:" + port)) {
            ControlFragment control = controlTab(null);
            MouseControllerActivityTest.startOverMqtt(port);
            pc.expect("phone connected over mqtt");
            TestPc.waitFor(() -> SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED,
                    5000, "connected");
            view(control, "VideoControllerFragment", R.id.btn_mouse_controller).performClick();
            // Over MQTT the mouse button shows a toast and opens no activity.
            assertEquals(mMain.get().getString(R.string.str_mousectrlnote), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(mMain.get()).getNextStartedActivity());
        } finally {
            // Runs even when the test fails, and waits for the broker to exit so its port is
            // released.
            broker.destroy();
            broker.waitFor();
        }
    }

    @Test
    public void videoBannerShowsUntilThePcHasAPlayerAndTheDemoIsOffered() throws Exception {
        try (TestPc pc = new TestPc()) {
            ControlFragment control = controlTab(pc);
            PlayerControllerView player = (PlayerControllerView) view(control, "VideoControllerFragment", R.id.player);
            View banner = view(control, "VideoControllerFragment", R.id.can_not_use_player);
            idle(100);
            float x = player.getWidth() / 2f;
            float y = player.getHeight() / 2f;
            swipe(player, x, y, x, y);
            // Before the PC reports a player, a tap shows the banner instead of sending a key.
            assertTrue(banner.isShown());
            pc.send("{\"msg\":\"vediostate\",\"vediostate\":1}");
            TestPc.waitFor(() -> !banner.isShown(), 5000, "banner hidden");

            pc.send("{\"msg\":\"demovedio\",\"demovedio\":1}");
            // demovedio 1 makes a tap offer the demo; confirming with sure_button sends
            // "vedioStart".
            TestPc.waitFor(() -> player.isPcRadioOk(), 5000, "demo offered");
            swipe(player, x, y, x, y);
            pressDialog(R.id.sure_button);
            pc.expect("recv", "\"value\":{\"msg\":\"vedioStart\"}");
        }
    }
}
