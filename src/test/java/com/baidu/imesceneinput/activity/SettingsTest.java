/*
 * Opens SettingActivity from MainActivity's settings button as the system would, and walks its
 * pages with clicks and back keys. Afterwards it returns to MainActivity, or opens
 * MouseControllerActivity, to check that the stored choices take effect there. setUp gives each
 * test a fresh process, Wi-Fi on and a resumed MainActivity. openSettings stops that main screen
 * and backToMain brings it back, so the two calls must pair up. Helpers idle the main looper after
 * every click or key, read drawn paints from a recording Canvas, step view animations by hand and
 * count StatService log lines.
 */
package com.baidu.imesceneinput.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.customerview.HandInputSurface;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.LocalDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Settings (issue 7): SettingActivity as MainActivity's settings button opens it, its pages, the
 * help tutorials, feedback and the network test, and the screens that use what the pages store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SettingsTest {
    /**
     * Resumed in setUp. openSettings pauses and stops it, and backToMain restarts it, as when
     * SettingActivity covers and then uncovers it.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        TestPc.newProcess();
        TestPc.wifi(true);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void listOpensEachPageWithItsTitleAndBackOrTheArrowReturns() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals("设置", text(settings, R.id.text_center));
        // Entries and titles are paired by index.
        int[] entries = {R.id.btn_setting_handinput, R.id.btn_setting_speech, R.id.btn_setting_mouse,
                R.id.btn_setting_ppt, R.id.btn_setting_help, R.id.btn_setting_feedback, R.id.btn_setting_about};
        String[] titles = {"手写设置", "语音设置", "鼠标设置", "PPT设置", "帮助", "反馈", "关于"};
        for (int i = 0; i < entries.length; i++) {
            click(settings, entries[i]);
            assertEquals(titles[i], text(settings, R.id.text_center));
            assertEquals("设置", text(settings, R.id.title));
            if (entries[i] == R.id.btn_setting_about) {
                String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
                assertEquals("版本 " + version, text(settings, R.id.about_version));
            }
            // Even indexes leave by the back key and odd ones by the toolbar arrow, so handwriting
            // uses back, speech the arrow, and so on. Both routes get tried across the pages.
            if (i % 2 == 0) {
                pressBack(settings);
            } else {
                arrow(settings).performClick();
                idle();
            }
            assertEquals("设置", text(settings, R.id.text_center));
            // The about entry being shown proves the list itself is back, not just its title.
            assertTrue(settings.findViewById(R.id.btn_setting_about).isShown());
        }
        pressBack(settings);
        // From the list, back finishes the activity. A second instance checks that the arrow does
        // the same.
        assertTrue(settings.isFinishing());

        SettingActivity again = openSettings();
        arrow(again).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void handwritingSettingsReachTheInputPadAndItsCandidates() throws Exception {
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SettingActivity settings = openSettings();
            click(settings, R.id.btn_setting_handinput);
            // Sets big candidates, the thickest pen, the last colour at full progress and the
            // slowest recognition at zero progress.
            click(settings, R.id.candidate_radio_big);
            ((SeekBar) settings.findViewById(R.id.seek_bar_handwriting_thinkness)).setProgress(100);
            ((SeekBar) settings.findViewById(R.id.color_seek)).setProgress(100);
            ((SeekBar) settings.findViewById(R.id.seek_bar_recognize_speed)).setProgress(0);
            assertEquals(settings.getString(R.string.str_slow), text(settings, R.id.recognize_speed_text));
            // Back twice: once from the handwriting page to the list, then from the list to
            // MainActivity.
            pressBack(settings);
            backToMain(settings);

            mMain.get().findViewById(R.id.handinput_btn_mouse).performClick();
            idle();
            HandInputSurface pad = (HandInputSurface) mMain.get().findViewById(R.id.hand_input_surface);
            // Draws a stroke from x 10 to x 30 at y 10, in the pad's own coordinates.
            touch(pad, MotionEvent.ACTION_DOWN, 10);
            touch(pad, MotionEvent.ACTION_MOVE, 30);
            touch(pad, MotionEvent.ACTION_UP, 30);
            // Wall-clock time of the lift, measured against the fade below.
            final long lifted = System.currentTimeMillis();
            Paint stroke = strokePaint(pad);
            int colour = pad.getResources().getColor(CommonDefine.COLORS[CommonDefine.COLORS.length - 1]);
            // Only the red, green and blue bytes are compared, so the paint's alpha, which the
            // fade lowers, does not count.
            assertEquals(colour & 0xFFFFFF, stroke.getColor() & 0xFFFFFF);
            // The full thickness setting is expected to draw at 15 dp.
            assertEquals(LocalDisplay.dp2px(15f), stroke.getStrokeWidth(), 0.01f);

            pc.send("{\"msg\":\"handinput\",\"pid\":2,\"json\":{\"name\":\"recoresult\",\"args\":[0,[{\"text\":\"中\",\"type\":0}]]}}");
            final ViewGroup table = (ViewGroup) child(mMain.get().getSupportFragmentManager().findFragmentByTag("InputFragment"),
                    "KBCandidateFragment").getView().findViewById(R.id.candidate_table);
            // The candidate table fills asynchronously, so its first cell is polled for the sent
            // text.
            TestPc.waitFor(() -> table.getChildCount() > 0 && ((ViewGroup) table.getChildAt(0)).getChildCount() > 0
                    && "中".equals(((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString()),
                    5000, "the candidate");
            TextView candidate = (TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
            // The big candidate setting is expected to give an 18 dp text size.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f,
                    pad.getResources().getDisplayMetrics()), candidate.getTextSize(), 0.01f);

            // The slow speed (1000 ms) passes before the strokes fade, not the 800 ms of a fresh install.
            TestPc.waitFor(() -> strokePaint(pad).getAlpha() == 0, 5000, "strokes faded");
            // 950 ms leaves 50 ms of slack below the slow 1000 ms while still ruling out 800 ms.
            assertTrue(System.currentTimeMillis() - lifted >= 950);
        }
    }

    @Test
    public void speechMouseAndPptSettingsReachTheScreensThatUseThem() throws Exception {
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SettingActivity settings = openSettings();
            click(settings, R.id.btn_setting_speech);
            click(settings, R.id.speech_mode_tap);
            pressBack(settings);
            click(settings, R.id.btn_setting_mouse);
            click(settings, R.id.switch_show_mouse_btn);
            click(settings, R.id.switch_mouse_click_promote);
            pressBack(settings);
            click(settings, R.id.btn_setting_ppt);
            click(settings, R.id.btn_setting_ppt_click);
            // Choosing click mode shows the click illustration and hides the slide one.
            assertTrue(settings.findViewById(R.id.image_click_ppt).isShown());
            assertFalse(settings.findViewById(R.id.image_slide_ppt).isShown());
            pressBack(settings);
            backToMain(settings);

            Fragment speech = child(mMain.get().getSupportFragmentManager().findFragmentByTag("InputFragment"),
                    "SpeechInputFragment");
            // Tap mode is expected to give the main speech button the select_a background.
            assertEquals(R.drawable.speech_btn_main_select_a,
                    shadowOf(speech.getView().findViewById(R.id.speech_btn_main).getBackground()).getCreatedFromResId());

            MouseControllerActivity mouse = Robolectric.buildActivity(MouseControllerActivity.class).setup().get();
            // The mouse is opened straight away on the connected session. Its button zone is
            // hidden because of the switch toggled above.
            assertEquals(View.GONE, mouse.findViewById(R.id.zone_mouse_buttons_new).getVisibility());
            SoundPool sounds = soundPool();
            shadowOf(sounds).clearPlayed();
            mouse.findViewById(R.id.btn_mouse_left_new).performClick();
            pc.expect("recv", "\"msg\":\"lc\"");
            // The click still reaches the PC as lc, but the toggled sound setting keeps
            // R.raw.click silent.
            assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.click));
            mouse.finish();

            mMain.get().findViewById(R.id.rb_control).performClick();
            idle();
            // A note message with an empty note is expected to show, in click mode, the click zone
            // meant for slides without notes.
            pc.send("{\"msg\":\"note\",\"pid\":1,\"note\":\"\"}");
            final View clickZone = child(mMain.get().getSupportFragmentManager().findFragmentByTag("ControlFragment"),
                    "PPTPlayingFragment").getView().findViewById(R.id.ppt_click_zone_without_note);
            TestPc.waitFor(() -> clickZone.getVisibility() == View.VISIBLE, 5000, "the click zone");
        }
    }

    @Test
    public void helpShowsTheGestureThePptAndTheNewUserTutorials() throws Exception {
        SettingActivity settings = openSettings();
        click(settings, R.id.btn_setting_help);
        RadioGroup dots = (RadioGroup) settings.findViewById(R.id.explan_dots);

        click(settings, R.id.gensture_explan);
        ViewPager gesture = (ViewPager) settings.findViewById(R.id.explan_gesture);
        assertTrue(gesture.isShown());
        // Two gesture pages, each with its own dot. Moving to page 1 must check the second dot.
        assertEquals(2, gesture.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        gesture.setCurrentItem(1, false);
        idle();
        assertEquals(dots.getChildAt(1).getId(), dots.getCheckedRadioButtonId());
        // The I-know button hides both the pager and the dots.
        gesture.findViewById(R.id.explan_iknow).performClick();
        assertFalse(gesture.isShown());
        assertFalse(dots.isShown());

        click(settings, R.id.ppt_explan);
        ViewPager ppt = (ViewPager) settings.findViewById(R.id.explan__ppt);
        assertTrue(ppt.isShown());
        View point = ppt.findViewById(R.id.point);
        int shown = 0;
        boolean wasShown = false;
        // Steps 50 ms at a time for up to 8000 ms and counts only changes of the point from hidden
        // to shown. It stops after the second change, which shows the demo loops.
        for (int ms = 0; ms < 8000 && shown < 2; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame(ppt.findViewById(R.id.finger), ppt.findViewById(R.id.laser));
            if (point.getVisibility() == View.VISIBLE && !wasShown) {
                shown++;
            }
            wasShown = point.getVisibility() == View.VISIBLE;
        }
        assertEquals("the laser point shows in two rounds of the loop", 2, shown);
        // Back closes the tutorial, not the activity.
        pressBack(settings);
        assertFalse(ppt.isShown());
        assertFalse(settings.isFinishing());

        click(settings, R.id.first_launch_explan);
        ViewPager guide = (ViewPager) settings.findViewById(R.id.explan_first_launch);
        assertTrue(guide.isShown());
        assertTrue(settings.findViewById(R.id.explan_first_launch_close).isShown());
        // Five guide pages and five dots. Page 4 is the last one and holds the privacy link.
        assertEquals(5, guide.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        guide.setCurrentItem(4, false);
        idle();
        guide.findViewById(R.id.first_privacy).performClick();
        // The link goes out as a chooser, and its wrapped EXTRA_INTENT is the https view request.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https", browse.getData().getScheme());
        guide.findViewById(R.id.first_launch_explan_exit).performClick();
        assertFalse(guide.isShown());
        assertFalse(dots.isShown());
    }

    @Test
    public void feedbackIsSentAsItsStatEventAndTheListComesBack() throws Exception {
        SettingActivity settings = openSettings();
        click(settings, R.id.btn_setting_feedback);
        click(settings, R.id.question_feedback);
        ((EditText) settings.findViewById(R.id.content)).setText("连不上电脑");
        ((EditText) settings.findViewById(R.id.contact)).setText("me@example.com");
        // Clearing the log makes the count below see only this submit's events.
        ShadowLog.clear();
        click(settings, R.id.submit);
        // The stat event joins a leading 2, the text and the contact with ** separators, and it
        // must appear exactly once.
        assertEquals(1, feedbackEvents("event feedback: 2**连不上电脑**me@example.com"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // After a successful submit, the page returns to the list.
        assertEquals("设置", text(settings, R.id.text_center));
    }

    @Test
    public void feedbackRefusesAnEmptyTextKeepsTwoHundredCharactersAndNeedsTheNetwork() throws Exception {
        SettingActivity settings = openSettings();
        click(settings, R.id.btn_setting_feedback);
        ShadowLog.clear();
        click(settings, R.id.submit);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

        EditText content = (EditText) settings.findViewById(R.id.content);
        // Sets 201 copies of one character, and the field keeps only 200.
        content.setText(new String(new char[201]).replace('\0', '字'));
        assertEquals(200, content.length());
        // With Wi-Fi off, non-empty text is refused for lack of network, no stat event is logged
        // and the feedback page stays open.
        TestPc.wifi(false);
        click(settings, R.id.submit);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(0, feedbackEvents("event feedback"));
        assertEquals("反馈", text(settings, R.id.text_center));
    }

    @Test
    public void networkTestSendsTheDelayProbesToThePc() throws Exception {
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SettingActivity settings = openSettings();
            click(settings, R.id.btn_setting_testnetwork);
            pc.expect("recv", "\"msg\":\"testnetdelaybegin\"");
            // Each probe carries 256 '1' characters, and 100 of them must arrive between the begin
            // and end messages.
            String content = new String(new char[256]).replace('\0', '1');
            for (int i = 0; i < 100; i++) {
                pc.expect("recv", "\"msg\":\"testnetdelay\"", "\"testcontent\":\"" + content + "\"");
            }
            pc.expect("recv", "\"msg\":\"testnetdelayend\"");
        }
    }

    private SettingActivity openSettings() {
        mMain.get().findViewById(R.id.btn_setting).performClick();
        // The click only asks for the activity. The test builds it itself from the recorded
        // intent.
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped, as when another activity covers it, so that backToMain can
        // restart it.
        mMain.pause().stop();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Leaves the settings from the list, and MainActivity comes back. */
    private void backToMain(SettingActivity settings) {
        pressBack(settings);
        assertTrue(settings.isFinishing());
        // restart, start, resume is the order Android uses when a stopped activity comes back to
        // the front.
        mMain.restart().start().resume();
        idle();
    }

    private static Fragment child(Fragment parent, String tag) {
        return parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void click(SettingActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void pressBack(SettingActivity activity) {
        // Both halves of the press are sent, since the default back handling acts on the key up
        // that follows a tracked key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static View arrow(SettingActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The navigation arrow has no id here, so it is found as the toolbar's first ImageButton
        // child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View pad, int action, int x) {
        // Down time and event time are 0 and y is fixed at 10. The event goes straight to the pad,
        // so x is in the pad's own coordinates.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** The paint of the first stroke the pad draws. */
    private static Paint strokePaint(HandInputSurface pad) {
        // createBitmap rejects a zero size, so a pad that has not been laid out still gets a 1 by
        // 1 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, pad.getWidth()), Math.max(1, pad.getHeight()),
                Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        // The class's legacy graphics mode makes the Canvas shadow record each drawn path and its
        // paint. Index 0 is the first one.
        assertTrue("the pad drew a stroke", shadowOf(canvas).getPathPaintHistoryCount() > 0);
        return shadowOf(canvas).getDrawnPathPaint(0);
    }

    /**
     * Robolectric's host lays views out but draws no frames, and a view animation moves only when
     * its view is drawn: play the frame for these views at the current time.
     */
    private static void frame(View... views) {
        for (View view : views) {
            Animation animation = view.getAnimation();
            if (animation != null && !animation.hasEnded()) {
                // Taking a transformation at the current time applies the animation's progress and
                // fires its listeners, as a drawn frame would.
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            }
        }
    }

    /** The pool the mouse click sound plays from. */
    private static SoundPool soundPool() throws Exception {
        Field pool = KeySoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(KeySoundManager.INSTANCE);
    }

    private static int feedbackEvents(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            // A line counts if it merely contains the text, so a partial text such as "event
            // feedback" matches any feedback event.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
