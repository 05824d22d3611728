/*
 * Works as a launcher inside Robolectric. It follows the chain of activities started from the
 * launcher intent and prints each screen's visible texts. It then connects through TestPc and
 * prints the last screen again. Texts are found by a depth-first walk of the decor view that skips
 * hidden branches.
 */
package com.baidu.imesceneinput;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, outside the test run (README: the start command). It starts the
 * PC stand-in on loopback and points the app at it, fires the manifest's launcher intent with the
 * real Application, closes the first-launch guide as a user would, connects to the stand-in as a
 * scan does, and prints each activity shown with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Wi-Fi is set first so the app sees a connected network from its first startup work.
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Each pass builds the started activity with LaunchTest.launch. The loop ends when a
            // screen starts no further activity, leaving activity holding the last one shown.
            while (intent != null) {
                activity = LaunchTest.launch(intent).get();
                show(activity);
                View close = activity.findViewById(R.id.first_launch_explan_close);
                // isShown also checks the ancestors, so a close button inside a hidden guide is
                // not clicked.
                if (close != null && close.isShown()) {
                    close.performClick();
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
            pc.connect();
            System.out.println("connected to the PC stand-in");
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        // A condition that already holds, with a zero timeout, just runs the main looper until
        // idle, so pending posts and UI updates land before printing.
        TestPc.waitFor(() -> true, 0, "");
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any parent is not visible, so the whole hidden subtree
        // is skipped at its root.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
