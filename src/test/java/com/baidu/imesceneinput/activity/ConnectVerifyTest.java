/*
 * Exercises VerifyActivity, the code-entry page a ConnectActivity row opens when the PC asks for a
 * verification code. TestPc runs with --ec 6 or 0, the values that ConnectActivityTest maps to
 * Install "yes" and "no". tapPc waits for the PC's row and returns the VerifyActivity request,
 * code reads the code TestPc prints, and type presses the pad buttons found by their labels.
 * Results are handed back to ConnectActivity and MainActivity with receiveResult. Two tests run
 * with no TestPc at all, to check teardown and the 5 s timeout.
 */
package com.baidu.imesceneinput.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.GlobalData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The verify code page (VerifyActivity with its number pad) reached from a ConnectActivity row,
 * against the PC stand-in, which prints the code it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectVerifyTest {

    @Rule
    public final OpenedActivities mActivities = new OpenedActivities();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the PC's row on ConnectActivity; returns the verify page it opens, for its result. */
    private static ShadowActivity.IntentForResult tapPc(ConnectActivity connect) throws Exception {
        // As in ConnectActivityTest, position 1 is the first PC row. Discovery runs on real
        // threads, so each check idles the looper for a second, for up to 15 s.
        RecyclerView list = (RecyclerView) connect.findViewById(R.id.history_list);
        TestPc.waitFor(() -> {
            idle(1000);
            return list.findViewHolderForAdapterPosition(1) != null;
        }, 15000, "the PC's row");
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_container).performClick();
        // The row must start VerifyActivity for a result, and that request is returned so the
        // result can be routed back to ConnectActivity.
        ShadowActivity.IntentForResult verify = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(VerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
        return verify;
    }

    /** Taps these keys of the number pad; "x" is delete. */
    private static void type(VerifyActivity verify, String keys) {
        // 'x' presses kb_delete, and any other character presses the pad button labelled with it.
        // For a character with no button, key returns null and performClick would throw a
        // NullPointerException.
        View pad = verify.findViewById(R.id.verify_number_table);
        for (char key : keys.toCharArray()) {
            if (key == 'x') {
                verify.findViewById(R.id.kb_delete).performClick();
            } else {
                key(pad, String.valueOf(key)).performClick();
            }
        }
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals digit. The first match in
     * child order is returned, and null means there is none.
     */
    private static View key(View view, String digit) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(digit)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), digit);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String code(TestPc pc) throws Exception {
        // expect blocks until TestPc logs a line containing "verification code " and returns that
        // line. The regex drops everything up to and including the phrase, so "... verification
        // code 4821" yields "4821".
        return pc.expect("verification code ").replaceAll(".*verification code ", "").trim();
    }

    private static String text(VerifyActivity verify, int id) {
        return ((TextView) verify.findViewById(id)).getText().toString();
    }

    @Test
    public void theCodeThePcShowsIsTypedOnThePadAndTheRowConnects() throws Exception {
        TestPc.wifi(true);
        // With --ec 6 the row must open VerifyActivity with Install "yes".
        try (TestPc pc = new TestPc("--ec", "6")) {
            ConnectActivity connect = mActivities.start(ConnectActivity.class, null).get();
            ShadowActivity.IntentForResult open = tapPc(connect);
            assertEquals("yes", open.intent.getStringExtra("Install"));
            String code = code(pc);
            VerifyActivity verify = mActivities.start(VerifyActivity.class, open.intent).get();

            // Typing 9 and then delete first checks that delete removes the last digit, so the
            // field ends up holding exactly the code.
            type(verify, "9x" + code);
            assertEquals(code, text(verify, R.id.et_verify_code));
            verify.findViewById(R.id.btn_finish_code_input).performClick();
            TestPc.waitFor(verify::isFinishing, 5000, "code accepted");
            // The accepted code finishes VerifyActivity, and its result makes ConnectActivity
            // connect the phone and then finish.
            shadowOf(connect).receiveResult(open.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
            pc.expect("phone connected");
            TestPc.waitFor(connect::isFinishing, 5000, "ConnectActivity done");
        }
    }

    @Test
    public void aPcWithoutTheSceneProgramInstallsItAfterTheCodeAndThenConnects() throws Exception {
        TestPc.wifi(true);
        // With --ec 0 the row opens the page with Install "no", so the correct code is followed by
        // an install request.
        try (TestPc pc = new TestPc("--ec", "0")) {
            ActivityController<MainActivity> main = mActivities.start(MainActivity.class, null);
            Intent openConnect = ConnectActivityTest.openFromMain(main.get());
            main.pause();
            ConnectActivity connect = mActivities.start(ConnectActivity.class, openConnect).get();
            ShadowActivity.IntentForResult open = tapPc(connect);
            assertEquals("no", open.intent.getStringExtra("Install"));
            VerifyActivity verify = mActivities.start(VerifyActivity.class, open.intent).get();

            type(verify, code(pc));
            verify.findViewById(R.id.btn_finish_code_input).performClick();
            // After the right code the phone sends the PC an install message naming android as the
            // OS, before the connection is made.
            pc.expect("sniffer recv", "\"msg\":\"install\"", "\"os\":\"android\"");
            TestPc.waitFor(verify::isFinishing, 5000, "code accepted");
            shadowOf(connect).receiveResult(open.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
            pc.expect("phone connected");
            TestPc.waitFor(connect::isFinishing, 5000, "ConnectActivity done");

            shadowOf(main.get()).receiveResult(openConnect, shadowOf(connect).getResultCode(), null);
            main.resume();
            idle(0);
            // Once resumed and idled, MainActivity must show the connectsuccess fragment because
            // of the result handed to it.
            assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("connectsuccess").isAdded());
        }
    }

    @Test
    public void aWrongCodeIsToldTryAgainAsksAnewAndCancelLeaves() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc("--ec", "6")) {
            ConnectActivity connect = mActivities.start(ConnectActivity.class, null).get();
            ShadowActivity.IntentForResult open = tapPc(connect);
            String code = code(pc);
            VerifyActivity verify = mActivities.start(VerifyActivity.class, open.intent).get();

            // Submitting the empty field shows a tip that the code can't be empty.
            verify.findViewById(R.id.btn_finish_code_input).performClick();
            assertEquals("连接码不能为空", text(verify, R.id.tv_code_tip));
            // Chooses a four-digit code that is sure to differ from the PC's.
            type(verify, code.equals("1111") ? "2222" : "1111");
            verify.findViewById(R.id.btn_finish_code_input).performClick();
            // The wrong-code tip appears only after the PC's answer comes back over the network,
            // hence the wait.
            TestPc.waitFor(() -> text(verify, R.id.tv_code_tip).equals("连接码错误，请重新输入"), 5000, "wrong code told");

            // After try again, the PC prints a new code, which code(pc) waits for and discards.
            verify.findViewById(R.id.tv_try_again).performClick();
            code(pc);
            // Cancel sends the PC a cancel message over the sniffer channel and finishes the page.
            verify.findViewById(R.id.cancel_contain).performClick();
            pc.expect("sniffer recv", "\"msg\":\"cancel\"");
            assertTrue(verify.isFinishing());
        }
    }

    @Test
    public void leavingThePageLeavesNoWatcherNorVerifyObserver() throws Exception {
        TestPc.wifi(true);
        // mVerifyObservers is GlobalData's private observer list. Its size, like the NetStatus
        // watcher count, must be back at its starting value after close().
        Field observers = GlobalData.class.getDeclaredField("mVerifyObservers");
        observers.setAccessible(true);
        int watchers = ConnectActivityTest.netWatchers();
        int verifiers = ((List<?>) observers.get(GlobalData.INSTANCE)).size();
        // Only the Url and Install extras are supplied, with the PC's QR code as the Url.
        Intent open = new Intent().putExtra("Url", TestPc.QR).putExtra("Install", "yes");
        Robolectric.buildActivity(VerifyActivity.class, open).setup().close();
        TestPc.wifi(false);
        assertEquals(watchers, ConnectActivityTest.netWatchers());
        assertEquals(verifiers, ((List<?>) observers.get(GlobalData.INSTANCE)).size());
    }

    @Test
    public void noAnswerIn5sShowsTheFailure() throws Exception {
        TestPc.wifi(true);
        // No TestPc runs, so the submitted code gets no answer. After 5000 ms on the looper clock
        // the failure fragment must be shown, and its sure_button closes the page.
        Intent open = new Intent().putExtra("Url", TestPc.QR).putExtra("Install", "yes");
        VerifyActivity verify = mActivities.start(VerifyActivity.class, open).get();
        type(verify, "1234");
        verify.findViewById(R.id.btn_finish_code_input).performClick();
        idle(5000);
        assertTrue(verify.getSupportFragmentManager().findFragmentByTag("installconnectsnifferfailure").isAdded());
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_button).performClick();
        idle(0);
        assertTrue(verify.isFinishing());
    }
}
