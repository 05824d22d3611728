/*
 * Tests app start-up in Robolectric. The first launch keeps the launcher activity open with its
 * guide visible. A second launch with the same intent finishes at once and starts MainActivity,
 * whose rb_control, rb_input and rb_game views are shown. launch turns an explicit intent into a
 * fully set-up activity; AppRunner reuses it.
 */
package com.baidu.imesceneinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.application.SceneInputApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // The intent must name a component. Its class is loaded by name so any manifest activity
        // can be built, and setup drives it through create, start and resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void launcherShowsTheGuideOnceThenTheMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SceneInputApp);
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        ActivityController<? extends Activity> firstController = launch(start);
        Activity first = firstController.get();
        assertFalse(first.isFinishing());
        assertEquals(View.VISIBLE, first.findViewById(R.id.guide_frame).getVisibility());

        // The intent is the same as the first launch, so the different outcome comes only from
        // what the first launch left behind; the order of the two launches matters.
        Activity again = launch(start).get();
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> mainController = launch(next);
        Activity main = mainController.get();
        for (int id : new int[] {R.id.rb_control, R.id.rb_input, R.id.rb_game}) {
            assertTrue(main.findViewById(id).isShown());
        }
        // Both controllers are torn down so their activities' destroy callbacks run before the
        // test ends.
        mainController.pause().stop().destroy();
        firstController.pause().stop().destroy();
    }
}
