/*
 * Drives a game's detail page through Robolectric, with a TestPc session where a test needs a PC.
 * Each test opens the page with a game from GameKit as its intent extra, checks what it shows,
 * presses start and then follows the dialogs or the started activity. The controller in mInfo and
 * the PC version in GlobalData are shared with the @After step, which clears them so the next test
 * starts clean. The order matters: connect before opening the page, and click before reading the
 * next started intent.
 */
package com.baidu.imesceneinput.activity;

import static com.baidu.imesceneinput.game.GameKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.game.GameKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A game's page (GameInfoActivity) and starting the game from it (GameLoadAdapter), against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameInfoTest {

    /** Robolectric's looper reset can leave the app's singletons stuck from the last test. */
    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }
    /**
     * Kept so closeInfo can pause, stop and destroy the page. It stays null if a test fails before
     * open.
     */
    private ActivityController<GameInfoActivity> mInfo;

    @After
    public void closeInfo() {
        // The low-version test sets this, and clearing it keeps a later test from reading that
        // version.
        GlobalData.INSTANCE.setPcVersion(null);
        if (mInfo != null) {
            mInfo.pause().stop().destroy();
        }
        GameKit.drain();
    }

    /** The page of this game of gamelist.json, opened as the game list opens it. */
    private GameInfoActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameInfoActivity.class)
                .putExtra(Pojo.GameInfo.class.getName(), GameKit.game(id));
        // setup() runs create, start and resume, so the page is in the foreground when it is
        // returned.
        mInfo = Robolectric.buildActivity(GameInfoActivity.class, intent).setup();
        return mInfo.get();
    }

    private static String text(GameInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGameAndStartsItOnThePc() throws Exception {
        Pojo.GameInfo roadRash = GameKit.game(2);
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            pc.connect();
            final GameInfoActivity info = open(2);
            assertEquals(roadRash.getName(), text(info, R.id.text_center));
            assertEquals(roadRash.getDescDetail(), text(info, R.id.desc_context));
            assertEquals(roadRash.getOperation(), text(info, R.id.operatetype_context));
            // Picasso hands the picture over after a delay of the host's clock.
            TestPc.waitFor(() -> {
                // Each poll moves the main looper on by 100 ms so the delayed hand-over can run.
                // The wait gives up after 5000 ms.
                idle(100);
                return ((ImageView) info.findViewById(R.id.gamepic)).getDrawable() != null;
            }, 5000, "picture");

            info.findViewById(R.id.btn_start_game).performClick();
            GameKit.loadOnPc(pc, 2);
            Intent game = GameKit.nextStarted(info);
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            // The game reaches GameActivity under the same extra key the list uses, the GameInfo
            // class name, and id 2 must come through.
            assertEquals(2, ((Pojo.GameInfo) game.getSerializableExtra(Pojo.GameInfo.class.getName())).getId());

            // The game comes back closed on the PC: the page says so.
            shadowOf(info).receiveResult(game, 10001, null);
            // Pausing and resuming puts the page through onResume after the delivered result.
            // After that, the gameclosed dialog is expected.
            mInfo.pause().resume();
            GameKit.dialog(info.getSupportFragmentManager(), "gameclosed");
        }
    }

    @Test
    public void startAsksForAPcAndForANewEnoughOne() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            GameInfoActivity info = open(1);
            FragmentManager fm = info.getSupportFragmentManager();
            info.findViewById(R.id.btn_start_game).performClick();
            // With no PC connected, the click shows connfailed. Cancelling it is expected to start
            // ConnectActivity once 10 ms of looper time have run.
            GameKit.dialog(fm, "connfailed").getDialog().findViewById(R.id.cancel_button).performClick();
            idle(10);
            assertEquals(ConnectActivity.class.getName(), GameKit.nextStarted(info).getComponent().getClassName());

            pc.connect();
            GlobalData.INSTANCE.setPcVersion("1.9.0.0");
            info.findViewById(R.id.btn_start_game).performClick();
            GameKit.dialog(fm, "lowversion");
            // No gameloading fragment means the load never began for the old PC.
            assertNull(fm.findFragmentByTag("gameloading"));
        }
    }
}
