/*
 * Plays games through GameActivity against a connected TestPc and checks the controls the PC
 * receives. play starts the activity with GameKit.game(id) as its extra and records the controller
 * in mGames, so closeGames can destroy every game and then drain GameKit. pad reads the
 * SampleViewHolder stored as the tag of fl_content's first child. Touches, sensor readings and
 * clicks go in through GameKit, and ctrl(pc, name, kind, value) is how each test asserts a control
 * the PC received. The last test checks DynamicView's JSON inflation into that holder on its own,
 * with no PC.
 */
package com.baidu.imesceneinput.activity;

import static com.baidu.imesceneinput.game.GameKit.ctrl;
import static com.baidu.imesceneinput.game.GameKit.idle;
import static com.baidu.imesceneinput.game.GameKit.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avocarrot.json2view.DynamicView;
import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.game.GameButton;
import com.baidu.imesceneinput.game.GameKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Playing a PC game with the pad GameActivity builds for it, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }
    /**
     * Every game built by play is recorded here, so closeGames tears it down even when an
     * assertion fails partway through a test.
     */
    private final List<ActivityController<GameActivity>> mGames = new ArrayList<ActivityController<GameActivity>>();

    @After
    public void closeGames() {
        // Each game is paused, stopped and destroyed so it unregisters its listeners.
        // GameKit.drain runs only after all games are gone.
        for (ActivityController<GameActivity> game : mGames) {
            game.pause().stop().destroy();
        }
        GameKit.drain();
    }

    /** GameActivity started for this game of gamelist.json as the game list starts it. */
    private GameActivity play(int id) {
        // The game goes in as a Pojo.GameInfo extra keyed by that class's name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(Pojo.GameInfo.class.getName(), GameKit.game(id));
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        mGames.add(game);
        // A short idle lets the pad layout settle before its holder is read.
        idle(100);
        return game.get();
    }

    private static GameActivity.SampleViewHolder pad(GameActivity game) {
        // The cast yields null if the first child carries no tag.
        return (GameActivity.SampleViewHolder) ((ViewGroup) game.findViewById(R.id.fl_content)).getChildAt(0).getTag();
    }

    /** A message from the PC about a game: {"pid":8,"gid":g,"value":close|min|max}. */
    private static void pcGame(TestPc pc, int gid, String value) throws Exception {
        // value and gid are pasted into the JSON unescaped, so value must not contain a quote.
        pc.send("{\"msg\":\"game\",\"pid\":8,\"gid\":" + gid + ",\"value\":\"" + value + "\"}");
    }

    @Test
    public void fcPadSendsItsKeys() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            GameActivity.SampleViewHolder pad = pad(play(1));
            // Game 1 shows the rocker and hides the cross pad.
            assertEquals(View.VISIBLE, pad.rocker.getVisibility());
            assertEquals(View.GONE, pad.btnDirection.getVisibility());

            View rocker = pad.rocker;
            // A touch 55% across and 5% down the rocker, near its top centre, is read as up.
            touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            ctrl(pc, "up", "key", "down");
            touch(rocker, MotionEvent.ACTION_UP, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            ctrl(pc, "up", "key", "up");
            // The game button sends a down followed by an up, so two ctrl messages are expected.
            // Start and select each send a single click.
            GameKit.press(pad.btnA);
            ctrl(pc, "A", "key", "down");
            ctrl(pc, "A", "key", "up");
            pad.btnStart.performClick();
            ctrl(pc, "start", "key", "click");
            pad.btnSelect.performClick();
            ctrl(pc, "select", "key", "click");
        }
    }

    @Test
    public void cancelledDirectionIsReleased() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            View rocker = pad(play(1)).rocker;
            touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            ctrl(pc, "up", "key", "down");
            // ACTION_CANCEL must release the held direction just as ACTION_UP does.
            touch(rocker, MotionEvent.ACTION_CANCEL, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            ctrl(pc, "up", "key", "up");
        }
    }

    @Test
    public void fruitNinjaCountsEachTurnOnceWhenReadingsComeFast() throws Exception {
        Sensor gyroscope = GameKit.sensor(Sensor.TYPE_GYROSCOPE);
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            View screen = play(13).findViewById(R.id.fl_content);
            // Wall time is taken before the touch, so the bound below covers every reading.
            long start = System.currentTimeMillis();
            touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
            // Readings 2 ms apart, closer than the 16 ms between sends: at 1 rad/s the cursor goes
            // no further than the time taken.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(2);
                GameKit.sense(gyroscope, 0f, 0f, -1f);
            }
            // The bound on the sent x: x starts at 0.5 and, at 1 rad/s, can move at most the
            // elapsed seconds divided by π/6. After 50 ms that allows 0.5 + 0.0955, and the extra
            // 0.001 absorbs rounding.
            float most = 0.5f + (System.currentTimeMillis() - start) / 1000f / (float) (Math.PI / 6) + 0.001f;
            touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f);
            // Reads ctrl lines until the one whose value is up. In each mousemove line, the number
            // before the comma in value must not exceed most.
            for (String line; !(line = pc.expect("recv", "\"msg\":\"ctrl\"")).contains("\"value\":\"up\""); ) {
                if (line.contains("mousemove")) {
                    assertTrue(line + " beyond " + most,
                            Float.parseFloat(line.replaceAll(".*\"value\":\"([0-9.]+),.*", "$1")) <= most);
                }
            }
        }
    }

    @Test
    public void tankPadHasItsOwnKeysAndATouchPadForTheMouse() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            // The rocker stays visible for game 14 even with the rocker setting turned off.
            GlobalData.INSTANCE.setUseRocker(false);
            GameActivity.SampleViewHolder pad = pad(play(14));
            assertEquals(View.VISIBLE, pad.rocker.getVisibility());

            // This pad maps its buttons to its own keys: B sends M, Y sends down, and prop sends a
            // click on space.
            GameKit.press(pad.btnB);
            ctrl(pc, "M", "key", "down");
            GameKit.press(pad.buttonY);
            ctrl(pc, "down", "key", "down");
            pad.btnProp.performClick();
            ctrl(pc, "space", "key", "click");

            assertEquals(View.GONE, pad.zoneTouch.getVisibility());
            // mouseControl sends a click on up and shows the touch pad that drives the PC's mouse.
            pad.mouseControl.performClick();
            ctrl(pc, "up", "key", "click");
            assertEquals(View.VISIBLE, pad.zoneTouch.getVisibility());
            // A 40-pixel drag to the right arrives as a pid 4 "p" message with x 20 and y 0, so
            // here 40 becomes 20.
            touch(pad.zoneTouch, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad.zoneTouch, MotionEvent.ACTION_MOVE, 140, 100);
            touch(pad.zoneTouch, MotionEvent.ACTION_UP, 140, 100);
            pc.expect("recv", "\"pid\":4", "\"msg\":\"p\"", "\"x\":20", "\"y\":0");
            // buttonM sends a click on M and hides the touch pad again.
            pad.buttonM.performClick();
            ctrl(pc, "M", "key", "click");
            assertEquals(View.GONE, pad.zoneTouch.getVisibility());
        }
    }

    @Test
    public void tiltSwipesAndGyroscopeSteerTheirGames() throws Exception {
        Sensor accelerometer = GameKit.sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = GameKit.sensor(Sensor.TYPE_GYROSCOPE);
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            // RoadRash: tilting steers and turns the wheel.
            ImageView wheel = (ImageView) pad(play(2)).ivDirection;
            // A reading that splits gravity between y and z tilts the phone enough to hold right
            // down, and the non-identity matrix shows the wheel image has turned. A flat (0, 0,
            // 9.8) reading releases right.
            GameKit.sense(accelerometer, 0f, 5f, 8f);
            ctrl(pc, "right", "key", "down");
            assertFalse(wheel.getImageMatrix().isIdentity());
            GameKit.sense(accelerometer, 0f, 0f, 9.8f);
            ctrl(pc, "right", "key", "up");

            // TempleRun: a swipe up jumps, a tilt to the left moves.
            View zone = pad(play(3)).zoneTouch;
            // A drag from 80% to 20% of the zone's height is an upward swipe, sent as a click on
            // up.
            touch(zone, MotionEvent.ACTION_DOWN, zone.getWidth() / 2f, zone.getHeight() * 0.8f);
            touch(zone, MotionEvent.ACTION_MOVE, zone.getWidth() / 2f, zone.getHeight() * 0.2f);
            ctrl(pc, "up", "key", "click");
            touch(zone, MotionEvent.ACTION_UP, zone.getWidth() / 2f, zone.getHeight() * 0.2f);
            // Here an x reading of 3 is the tilt to the left, sent as A held down.
            GameKit.sense(accelerometer, 3f, 0f, 9f);
            ctrl(pc, "A", "key", "down");

            // FruitNinja: while the screen is held, turning the phone moves the PC's mouse.
            View screen = play(13).findViewById(R.id.fl_content);
            touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
            // Holding the screen presses the left mouse button and puts the cursor at the centre,
            // 0.5,0.5.
            ctrl(pc, "lbutton", "mouse", "down");
            ctrl(pc, "mousemove", "mouse", "0.5,0.5");
            // The readings are 40 ms apart, more than the 16 ms between sends, so a mousemove away
            // from the centre must go out.
            for (int i = 0; i < 2; i++) {
                Thread.sleep(40);
                GameKit.sense(gyroscope, 0.5f, 0f, -1f);
            }
            assertFalse(pc.expect("recv", "\"name\":\"mousemove\"").contains("0.5,0.5"));
            touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f);
            ctrl(pc, "lbutton", "mouse", "up");
        }
    }

    @Test
    public void menuSetsSoundAndPadAndQuitsReplayRestarts() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            GameActivity game = play(1);
            GameActivity.SampleViewHolder pad = pad(game);
            // Replay asks the PC to refresh game 1.
            game.findViewById(R.id.iv_replay).performClick();
            pc.expect("recv", "\"msg\":\"refresh\"", "\"gid\":1");

            game.findViewById(R.id.iv_setting).performClick();
            Dialog menu = GameKit.dialog(game.getSupportFragmentManager(), "gameMenuFragment").getDialog();
            // The sound toggle reaches the PC as voice 0 for game 1. The key-sound toggle is
            // checked through GlobalData.
            menu.findViewById(R.id.cb_sound).performClick();
            pc.expect("recv", "\"msg\":\"voice\"", "\"voice\":0", "\"gid\":1");
            menu.findViewById(R.id.cb_key_voice).performClick();
            assertFalse(GlobalData.INSTANCE.getGameKeySound());
            // Choosing the cross pad in the menu swaps the rocker for btnDirection after a short
            // idle. A touch 95% across and 55% down then holds right.
            menu.findViewById(R.id.rb_cross_button).performClick();
            idle(10);
            assertEquals(View.GONE, pad.rocker.getVisibility());
            assertEquals(View.VISIBLE, pad.btnDirection.getVisibility());
            View cross = pad.btnDirection;
            touch(cross, MotionEvent.ACTION_DOWN, cross.getWidth() * 0.95f, cross.getHeight() * 0.55f);
            ctrl(pc, "right", "key", "down");

            // Quitting from the menu sends close for game 1.
            menu.findViewById(R.id.btn_game_quit).performClick();
            idle(10);
            pc.expect("recv", "\"msg\":\"close\"", "\"gid\":1");
        }
    }

    @Test
    public void backAsksAndClosesTheGameAndThePcClosesMinimizesAndRestoresIt() throws Exception {
        // An accelerometer is set up so RoadRash registers a sensor listener that min and max can
        // switch off and on.
        GameKit.sensor(Sensor.TYPE_ACCELEROMETER);
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            final GameActivity roadRash = play(2);
            assertFalse(shadowOf(GameKit.sensors()).getListeners().isEmpty());
            // From the PC, min removes the game's sensor listeners and max adds them back. The
            // messages arrive over the network, hence the waits.
            pcGame(pc, 2, "min");
            TestPc.waitFor(() -> shadowOf(GameKit.sensors()).getListeners().isEmpty(), 5000, "sensors off");
            pcGame(pc, 2, "max");
            TestPc.waitFor(() -> !shadowOf(GameKit.sensors()).getListeners().isEmpty(), 5000, "sensors on");

            // Back asks first through the exitgame fragment. Confirming sends close, and the game
            // finishes after the PC's close message arrives, with RESULT_CANCELED.
            roadRash.onBackPressed();
            GameKit.sure(roadRash.getSupportFragmentManager(), "exitgame");
            pc.expect("recv", "\"msg\":\"close\"", "\"gid\":2");
            pcGame(pc, 2, "close");
            TestPc.waitFor(roadRash::isFinishing, 5000, "game left");
            assertEquals(Activity.RESULT_CANCELED, shadowOf(roadRash).getResultCode());

            // A game the PC closes on its own tells the page that started it.
            final GameActivity fc = play(1);
            pcGame(pc, 1, "close");
            TestPc.waitFor(fc::isFinishing, 5000, "game left");
            // A game the PC closes on its own ends with result code 10001 instead.
            assertEquals(10001, shadowOf(fc).getResultCode());
        }
    }

    @Test
    public void lostLinkEndsTheGameWhenReconnectingGivesUp() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            final GameActivity game = play(1);
            // The PC goes away without a word: the phone notices the silence and reconnects.
            pc.kill();
            // The connect fragment appears once the phone notices the silence. That notice runs on
            // real timers, so the wait allows up to 15 s.
            TestPc.waitFor(() -> {
                Fragment f = game.getSupportFragmentManager().findFragmentByTag("connect");
                return f != null && f.isAdded();
            }, 15000, "reconnect dialog");
            // Reconnecting gives up after 15 s (the dialog itself would wait 15 s more); the
            // session's own timers run in real time, the app's handlers on the looper's clock.
            for (int i = 0; i < 100 && !game.isFinishing(); i++) {
                idle(300);
                Thread.sleep(100);
            }
            assertTrue(game.isFinishing());
            // Giving up finishes the game with result code 10002 and leaves the connect dialog
            // removed.
            assertEquals(10002, shadowOf(game).getResultCode());
            Fragment dialog = game.getSupportFragmentManager().findFragmentByTag("connect");
            assertTrue(dialog == null || !dialog.isAdded());
        }
    }

    @Test
    public void dynamicViewFillsTheGamePadHolderFromJson() throws Exception {
        // A plain Activity is enough here, because DynamicView is given only the activity as
        // context and a parent layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON covers a custom widget named by class, sizes in dp and as a bare number,
        // combined gravity flags, a nested layout with a drawable name and a visibility, and an
        // unknown widget.
        JSONObject json = new JSONObject("{\"widget\":\"FrameLayout\",\"views\":["
                + "{\"widget\":\"com.baidu.imesceneinput.game.GameButton\",\"id\":\"btn_A\",\"width\":\"40dp\","
                + "\"height\":40,\"layout_gravity\":\"bottom|right\",\"margin\":\"8dp\"},"
                + "{\"widget\":\"LinearLayout\",\"views\":[{\"widget\":\"ImageView\",\"id\":\"ivDirection\","
                + "\"src\":\"game_roadrash_wheel\",\"visibility\":\"gone\"}]},"
                + "{\"widget\":\"NoSuchView\",\"id\":\"btn_B\"}]}");
        // Views whose ids match SampleViewHolder fields are assigned to it, and the holder is set
        // as the root's tag, which is what pad() relies on.
        View root = DynamicView.createView(activity, json, new FrameLayout(activity), GameActivity.SampleViewHolder.class);

        GameActivity.SampleViewHolder pad = (GameActivity.SampleViewHolder) root.getTag();
        assertTrue(pad.btnA instanceof GameButton);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pad.btnA.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        float density = activity.getResources().getDisplayMetrics().density;
        // "40dp" becomes a width of round(40 × density), and the 8dp margin is converted the same
        // way.
        assertEquals(Math.round(40 * density), params.width);
        assertEquals(Math.round(8 * density), params.rightMargin);
        assertTrue(((ImageView) pad.ivDirection).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, pad.ivDirection.getVisibility());
        // btn_B belongs to a widget that can't be built, and btnStart is never declared, so both
        // stay null while the rest of the tree is still built.
        assertNull(pad.btnB);
        assertNull(pad.btnStart);
    }
}
