package com.baidu.imesceneinput.activity;

import static com.baidu.imesceneinput.game.GameKit.idle;
import static com.baidu.imesceneinput.game.GameKit.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.game.GameKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The general game pad (SuperGameControllerActivity) against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SuperGamePadTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }
    /**
     * Controller of the pad now open; null until open() runs, and replaced on every later open.
     */
    private ActivityController<SuperGameControllerActivity> mPad;

    @After
    public void closePad() {
        // Guarded because closePad() runs even when a test failed before opening a pad.
        if (mPad != null) {
            mPad.pause().stop().destroy();
        }
        GameKit.drain();
    }

    /** The pad opened as the Game tab opens it. */
    private SuperGameControllerActivity open() {
        // A second open() in one test destroys the first pad before replacing it, so the field
        // always names the one live instance that closePad() must end.
        if (mPad != null) {
            mPad.pause().stop().destroy();
        }
        // setup() takes the activity through create, start, resume and visible, using an explicit
        // intent like the one the Game tab builds.
        mPad = Robolectric.buildActivity(SuperGameControllerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperGameControllerActivity.class)).setup();
        // Lets 100 ms of posted work run, so the pad's views have sizes before tests touch them at
        // fractions of their width and height.
        idle(100);
        return mPad.get();
    }

    private static SuperGameControllerActivity.GameViewHolder pad(SuperGameControllerActivity activity) {
        // Fails with a ClassCastException or NullPointerException if fl_content's first child
        // stops carrying a GameViewHolder as its tag.
        return (SuperGameControllerActivity.GameViewHolder)
                ((ViewGroup) activity.findViewById(R.id.fl_content)).getChildAt(0).getTag();
    }

    /** The key message the pad sends: {"msg":"key<KEY>","state":0 down | 1 up}. */
    private static void key(TestPc pc, String key, int state) throws Exception {
        // Every fragment must appear in one "recv" line, so the key name and the state are matched
        // together; a down is 0 and an up is 1.
        pc.expect("recv", "\"pid\":11", "\"msg\":\"key" + key + "\"", "\"state\":" + state);
    }

    @Test
    public void padShowsHelpOnTheFirstVisitSendsKeysAndBackAsks() throws Exception {
        // Wi-Fi is reported on before connecting, because connect() goes through the app's network
        // path.
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SuperGameControllerActivity activity = open();
            ViewPager help = (ViewPager) activity.findViewById(R.id.vp_help);
            assertEquals(View.VISIBLE, help.getVisibility());
            // The dismiss button sits on the last of the three help pages, so the test jumps to
            // index 2 without animation before clicking it.
            assertEquals(3, help.getAdapter().getCount());
            help.setCurrentItem(2, false);
            idle(10);
            help.findViewById(R.id.btn_gamekown).performClick();
            assertEquals(View.INVISIBLE, help.getVisibility());

            SuperGameControllerActivity.GameViewHolder pad = pad(activity);
            // A new pad starts on the two-button layout, with the four-button layout hidden but
            // still laid out.
            assertEquals(View.VISIBLE, pad.layoutAB.getVisibility());
            assertEquals(View.INVISIBLE, pad.layoutABXY.getVisibility());
            // A press is a down and then an up, so the two key messages must arrive in that order.
            GameKit.press(pad.btnMaxA);
            key(pc, "A", 0);
            key(pc, "A", 1);
            View rocker = pad.rocker;
            assertEquals(View.VISIBLE, rocker.getVisibility());
            // A touch near the rocker's top centre reads as up; on a 200 by 200 rocker it lands at
            // (110, 10).
            touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            key(pc, "up", 0);
            touch(rocker, MotionEvent.ACTION_UP, rocker.getWidth() * 0.55f, rocker.getHeight() * 0.05f);
            key(pc, "up", 1);
            pad.btnStart.performClick();
            key(pc, "start", 0);

            // With a PC connected, back asks first through the "exitgame" dialog, and confirming
            // it finishes the activity.
            activity.onBackPressed();
            GameKit.sure(activity.getSupportFragmentManager(), "exitgame");
            assertTrue(activity.isFinishing());

            // Help shows only on the first visit, so a freshly opened pad after the dismissal
            // keeps it invisible.
            assertEquals(View.INVISIBLE, open().findViewById(R.id.vp_help).getVisibility());
        }
    }

    @Test
    public void menuSetsFourButtonsAndTheCrossAndKeysOnThePc() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SuperGameControllerActivity activity = open();
            SuperGameControllerActivity.GameViewHolder pad = pad(activity);
            activity.findViewById(R.id.iv_setting).performClick();
            // The settings icon opens the menu as a dialog fragment tagged
            // "superGameMenuFragment"; its dialog holds the radio buttons.
            Dialog menu = GameKit.dialog(activity.getSupportFragmentManager(), "superGameMenuFragment").getDialog();

            // Choosing four buttons swaps which layout is visible, and btnMinA belongs to the
            // four-button layout.
            menu.findViewById(R.id.rb_4btn).performClick();
            idle(10);
            assertEquals(View.VISIBLE, pad.layoutABXY.getVisibility());
            assertEquals(View.INVISIBLE, pad.layoutAB.getVisibility());
            GameKit.press(pad.btnMinA);
            key(pc, "A", 0);

            menu.findViewById(R.id.rb_cross_button).performClick();
            idle(10);
            // The cross replaces the rocker with GONE rather than INVISIBLE, so the rocker takes
            // no space in the layout.
            assertEquals(View.GONE, pad.rocker.getVisibility());
            View cross = pad.btnDirection;
            assertEquals(View.VISIBLE, cross.getVisibility());
            // A touch at the cross's right edge, just below its middle, reads as right; on a 100
            // by 100 cross it lands at (95, 55).
            touch(cross, MotionEvent.ACTION_DOWN, cross.getWidth() * 0.95f, cross.getHeight() * 0.55f);
            key(pc, "right", 0);

            menu.findViewById(R.id.tv_setonpc).performClick();
            // The on-PC key setting sends only a "showkeyset" message on pid 11 and leaves the pad
            // unchanged.
            pc.expect("recv", "\"pid\":11", "\"msg\":\"showkeyset\"");
        }
    }

    @Test
    public void withoutAPcKeysAskToConnectAndBackLeavesAtOnce() throws Exception {
        SuperGameControllerActivity activity = open();
        GameKit.press(pad(activity).btnMaxA);
        GameKit.dialog(activity.getSupportFragmentManager(), "connfailed");

        // The first back only hides the help that a first visit shows, and the activity stays
        // open.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.vp_help).getVisibility());
        assertFalse(activity.isFinishing());
        // The second back finishes at once, because without a PC there is no exit confirmation.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
