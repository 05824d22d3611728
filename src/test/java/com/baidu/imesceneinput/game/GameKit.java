/*
 * Shared helpers for the Game tab tests. They read the game list the way the app does, inject
 * touches and sensor readings through Robolectric shadows, wait for dialogs and started activities
 * with TestPc.waitFor, and play the PC's side of game loading and key commands. Each input helper
 * advances the main looper by 10 ms afterwards, so handlers the app posts in reply have run before
 * the caller checks anything.
 */
package com.baidu.imesceneinput.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.utils.FileUtil;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Test support for the Game tab's tests: the shipped games, touches, dialogs and the PC's part. */
public final class GameKit {
    private GameKit() {
    }

    /** The game of gamelist.json with this id, read as the app reads it. */
    public static Pojo.GameInfo game(int id) {
        // The asset is parsed in full with Gson on every call, and the first entry with a matching
        // id is returned. An id missing from the list fails the test with an AssertionError rather
        // than returning null.
        Pojo.GameInfo[] games = new Gson().fromJson(
                FileUtil.readAssetFile("gamelist.json", RuntimeEnvironment.getApplication()), Pojo.GameInfo[].class);
        for (Pojo.GameInfo game : games) {
            if (game.getId() == id) {
                return game;
            }
        }
        throw new AssertionError("no game " + id);
    }

    /** Runs what the main looper still holds, once the test's screens are gone. */
    public static void drain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due in that span, whereas
     * drain() runs only what is already due.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One touch event at this point of the view. */
    public static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, and each touch idles 10 ms, so the
        // up sent by press() is stamped 10 ms after its down.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        // The event is returned to the pool once dispatched, so it must not be used after this
        // line.
        event.recycle();
        idle(10);
    }

    /** A press and release at the middle of the view. */
    public static void press(View v) {
        // Coordinates are local to the view. A view not yet laid out has width and height 0, so
        // its touch lands at 0,0.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Waits for the shown dialog fragment with this tag. */
    public static DialogFragment dialog(final FragmentManager fm, final String tag) throws Exception {
        TestPc.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
                // Being found by tag is not enough: the fragment must be added and its dialog
                // created and showing, so that callers can use getDialog() and its views at once.
                return f != null && f.isAdded() && f.getDialog() != null && f.getDialog().isShowing();
            }
        }, 5000, "dialog " + tag);
        // Looked up again after the wait, since the fragment seen inside the callable is not
        // passed out.
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Presses the sure button of the dialog with this tag. */
    public static void sure(FragmentManager fm, String tag) throws Exception {
        // The dialog's layout must contain sure_button. The click runs at once, and the 10 ms idle
        // lets what it posts run.
        dialog(fm, tag).getDialog().findViewById(R.id.sure_button).performClick();
        idle(10);
    }

    /** Waits for the command the game pad sends for a key: {"msg":"ctrl","ctrl":[{name,type,value}]}. */
    public static String ctrl(TestPc pc, String name, String type, String value) throws Exception {
        // Each field is a separate fragment, e.g. ctrl(pc, "A", "key", "down") looks for
        // "msg":"ctrl", "name":"A", "type":"key" and "value":"down".
        return pc.expect("recv", "\"msg\":\"ctrl\"", "\"name\":\"" + name + "\"",
                "\"type\":\"" + type + "\"", "\"value\":\"" + value + "\"");
    }

    /**
     * Plays the PC's part while the phone loads a game: answers the state poll with another game,
     * waits for the phone's run command, then reports this game loaded.
     */
    public static void loadOnPc(TestPc pc, int gid) throws Exception {
        // The order is fixed: the phone's state poll is answered before it sends run, and the
        // loaded state is sent only after the run for this gid has been seen.
        pc.expect("recv", "\"pid\":8", "\"msg\":\"state\"");
        pc.send("{\"msg\":\"state\",\"pid\":8,\"state\":{\"kernel\":1,\"gid\":0,\"complete\":0}}");
        pc.expect("recv", "\"msg\":\"run\"", "\"gid\":" + gid);
        pc.send("{\"msg\":\"state\",\"pid\":8,\"state\":{\"kernel\":1,\"gid\":" + gid + ",\"complete\":1}}");
    }

    public static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The host's sensor of this type, added to the host first if it has none. */
    public static Sensor sensor(int type) {
        // The shadow sensor manager may have no sensor of this type. One created here is added to
        // the manager, so later calls find it through getDefaultSensor.
        Sensor sensor = sensors().getDefaultSensor(type);
        if (sensor == null) {
            sensor = ShadowSensor.newInstance(type);
            shadowOf(sensors()).addSensor(sensor);
        }
        return sensor;
    }

    /** The host reports a reading of this sensor to its listeners. */
    public static void sense(Sensor sensor, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
        idle(10);
    }

    /** Waits until the activity has asked for the next activity, and returns the intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the callable hand out the intent. getNextStartedActivity
        // removes the intent it returns, so the one seen in the poll is kept rather than fetched
        // again.
        final Intent[] next = new Intent[1];
        TestPc.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        }, 5000, "an activity started from " + activity);
        return next[0];
    }
}
