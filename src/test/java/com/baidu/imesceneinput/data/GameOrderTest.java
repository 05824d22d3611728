/*
 * Checks that Pojo.GameOrderComparator sorts games by lastUseTime, largest first. A game never
 * used carries its order in that field instead, so recent games come first and the unused ones
 * follow, highest order first.
 */
package com.baidu.imesceneinput.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The game list's order: most recently used first, then the unused games by their order. */
public class GameOrderTest {

    /** A game as the list prepares it: its last use time, or its order when never used. */
    private static Pojo.GameInfo game(int id, long order, long lastUse) {
        // Built from JSON, so only id and order are set before lastUseTime is filled in.
        Pojo.GameInfo game = new Gson().fromJson("{\"id\":" + id + ",\"order\":" + order + "}", Pojo.GameInfo.class);
        // A lastUse of 0 means never used, and the order then stands in as the sort key.
        game.setLastUseTime(lastUse == 0 ? game.getOrder() : lastUse);
        return game;
    }

    @Test
    public void recentFirstThenUnusedByOrder() {
        long now = System.currentTimeMillis();
        List<Pojo.GameInfo> games = new ArrayList<Pojo.GameInfo>(Arrays.asList(
                game(1, 5, 0), game(2, 4, now - 1000), game(3, 9, 0), game(4, 1, now)));
        Collections.sort(games, new Pojo.GameOrderComparator());
        List<Integer> ids = new ArrayList<Integer>();
        for (Pojo.GameInfo game : games) {
            ids.add(game.getId());
        }
        assertEquals(Arrays.asList(4, 2, 3, 1), ids);
    }
}
