/*
 * Checks the Game tab of MainActivity with a TestPc connected. Each test opens the screen through
 * gameTab(), which stores the controller in mMain, and closeMain tears it down afterwards. The
 * test first stores a last-use time for one game in shared preferences. It then checks the row
 * order shown, what the start button, a row and the handler icon each launch, and that the list
 * reorders after a game is played.
 */
package com.baidu.imesceneinput.fragment.game;

import static com.baidu.imesceneinput.game.GameKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.activity.GameInfoActivity;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.activity.SuperGameControllerActivity;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.game.GameKit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Game tab (GameListFragment on MainActivity) against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTabTest {
    /**
     * Set only by gameTab(), so it stays null in a test that never opens the screen; closeMain
     * checks for that.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void closeMain() {
        if (mMain != null) {
            // Runs the remaining lifecycle in system order so the screen does not outlive the
            // test.
            mMain.pause().stop().destroy();
        }
        // Runs after every test, even one that never built the screen.
        GameKit.drain();
    }

    private RecyclerView gameTab() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking rb_game switches MainActivity to the Game tab, and idle(100) lets that switch
        // finish before game_list is looked up.
        mMain.get().findViewById(R.id.rb_game).performClick();
        idle(100);
        return (RecyclerView) mMain.get().findViewById(R.id.game_list);
    }

    /** The names the list's rows show, in order (each row bound as the list binds it). */
    private static List<String> names(RecyclerView list) {
        // Builds a new holder for every position instead of reading attached children, so rows
        // scrolled out of view are also read; every row is assumed to be view type 0 with a
        // tv_game_name.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.tv_game_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsGamesByLastUseAndStartsOneOnThePc() throws Exception {
        String fc = GameKit.game(1).getName();
        String roadRash = GameKit.game(2).getName();
        String templeRun = GameKit.game(3).getName();
        String fruitNinja = GameKit.game(13).getName();
        String tank = GameKit.game(14).getName();
        // Stores a last-use time one minute ago for this game only, so it is expected to lead the
        // list ahead of the four games without a stored time.
        RuntimeEnvironment.getApplication().getSharedPreferences(GameListFragment.GAMELASTUSETIME,
                Context.MODE_PRIVATE).edit().putLong(tank, System.currentTimeMillis() - 60000).commit();
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            RecyclerView list = gameTab();
            pc.connect();
            assertEquals(Arrays.asList(tank, fc, roadRash, templeRun, fruitNinja), names(list));

            // Child 1 is the second attached row, which is fc in the order just asserted.
            list.getChildAt(1).findViewById(R.id.btn_startgame).performClick();
            GameKit.loadOnPc(pc, 1);
            Intent game = GameKit.nextStarted(mMain.get());
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(fc, ((Pojo.GameInfo) game.getSerializableExtra(Pojo.GameInfo.class.getName())).getName());

            // Back on the tab, the game just played comes first.
            mMain.pause().resume();
            idle(100);
            assertEquals(Arrays.asList(fc, tank, roadRash, templeRun, fruitNinja), names(list));

            // Child 2 in the new order is roadRash; clicking the row itself, rather than its start
            // button, opens GameInfoActivity for that game.
            list.getChildAt(2).performClick();
            Intent info = GameKit.nextStarted(mMain.get());
            assertEquals(GameInfoActivity.class.getName(), info.getComponent().getClassName());
            assertEquals(roadRash, ((Pojo.GameInfo) info.getSerializableExtra(Pojo.GameInfo.class.getName())).getName());

            mMain.get().findViewById(R.id.icon_gamehandler).performClick();
            assertEquals(SuperGameControllerActivity.class.getName(),
                    GameKit.nextStarted(mMain.get()).getComponent().getClassName());
        }
    }
}
