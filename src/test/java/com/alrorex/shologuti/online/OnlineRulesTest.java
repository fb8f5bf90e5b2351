/*
 * Tests, under Robolectric, the shared singletons that replay online moves, play the fake opponent
 * and load player profiles. Before each test, board() inflates the online layout into a real
 * activity, resets the shared match and board, and collects each completed move's value in taken.
 * Move paths are comma-separated cell numbers, with chains separated by semicolons. Each check on
 * a cell also asserts that its view agrees with its state.
 */
package com.alrorex.shologuti.online;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ImageView;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;
import com.alrorex.shologuti.online.timepass.FakePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The rules the online jobs rest on: path replay, the fake opponent's turn, profiles from the database. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    private Activity activity;
    private final List<Integer> taken = new ArrayList<Integer>();

    @Before
    public void board() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_online_board);
        Match.shared().resetGame();
        // The opponent's serial and this player's id are set before the board is built from them.
        Match.shared().game.opserial = 2;
        Board.shared().MY_PLAYER_ID = 1;
        Board.shared().initObjects(activity);
        Board.shared().resetBoard(null);
        // Collects each completed move's value for the tests to compare, in order.
        BoardController.shared().setMoveCompletedListener(taken::add);
    }

    /**
     * An empty cell must have no child view and state 0; an occupied cell's guti view id must
     * equal its colour.
     */
    private int owner(int cell) {
        ImageView guti = (ImageView) Board.shared().cells[cell].getChildAt(0);
        assertEquals(Board.shared().currentState[cell], guti == null ? 0 : guti.getId());
        return Board.shared().currentState[cell];
    }

    @Test
    public void stepsAndCapturesAreReplayedAndCounted() {
        BoardController.shared().completeMove(2, "21,16");
        assertEquals(0, owner(21));
        assertEquals(2, owner(16));
        // Colour 1 jumps from 11 over 16 to 21, capturing the colour 2 guti that the previous move
        // left on 16.
        BoardController.shared().completeMove(1, "11,16,21");
        assertEquals(0, owner(11));
        assertEquals(0, owner(16));
        assertEquals(1, owner(21));
        assertEquals(List.of(0, 1), taken);
    }

    @Test
    public void chainWithLeadingSemicolonTakingTheLastGutiEndsTheGame() {
        Board b = Board.shared();
        // Clears state and views in all 37 cells, so the three gutis set below are the only ones
        // on the board.
        for (int i = 0; i < 37; i++) {
            b.currentState[i] = 0;
            b.cells[i].removeAllViews();
        }
        b.currentState[0] = 1;
        b.currentState[1] = 2;
        b.currentState[5] = 2;
        // The leading semicolon gives an empty first segment. The chain goes 0 to 2 over 1, then 2
        // to 8 over 5.
        BoardController.shared().completeMove(1, ";0,1,2;2,5,8");
        assertEquals(1, owner(8));
        for (int cell : new int[]{0, 1, 2, 5}) assertEquals(0, owner(cell));
        assertEquals(List.of(16), taken);
    }

    @Test
    public void fakePlayerAnswersWithTheAIsMoveAsTurnData() {
        List<String> got = new ArrayList<String>();
        FakePlayer.shared().enabled = true;
        FakePlayer.shared().updateDelegate((event, data) -> got.add(event + "|" + data));
        Config.EXPERTISE_LEVEL = 1;
        FakePlayer.shared().takeFakeTurn();
        // Runs three seconds of the main looper so that the fake turn's delayed post fires.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        FakePlayer.shared().stopFakeTimer();
        assertEquals(1, got.size());
        // Turn data fields are separated by ";..;". The first field must be "5", and the second
        // and third must be equal.
        String[] parts = got.get(0).split("\\|")[1].split(";\\.\\.;");
        assertEquals("your_turn", got.get(0).split("\\|")[0]);
        assertEquals("5", parts[0]);
        assertEquals(parts[1], parts[2]);
        // a legal step of colour 1 out of the start position
        String[] step = parts[1].split(",");
        assertEquals(1, Board.shared().currentState[Integer.parseInt(step[0])]);
        assertEquals(-1, AI.shared().move(1, true, Board.shared().cells, Integer.parseInt(step[0]), Integer.parseInt(step[1])));
    }

    @Test
    public void profilesAreLoadedFromTheDatabaseKeepingKnownStatus() {
        Config.TOKEN = "me";
        // The record for this player's own token "me" and the malformed record "x" are both
        // dropped, so only t2 is loaded.
        Util.shared().setKeyValue(activity, 0, "PLAYER:-me", "1;..;Me;..;0;..;;..;;..;;..;BD;..;0");
        Util.shared().setKeyValue(activity, 0, "PLAYER:-t2", "2;..;Rana;..;3;..;;..;hi;..;;..;BD;..;5");
        Util.shared().setKeyValue(activity, 0, "PLAYER:-bad", "x");
        Util.shared().setKeyValue(activity, 0, "P:TOKEN", "me");
        UserProfiles up = UserProfiles.shared();
        ArrayList<String> list = up.tokens;
        up.players.clear();
        up.loadFromDB(activity);
        // loadFromDB refills the existing tokens list rather than replacing it.
        assertSame(list, up.tokens);
        assertEquals(List.of("t2"), up.tokens);
        Player p = up.players.get("t2");
        assertEquals("Rana", p.uname);
        assertEquals(3, p.photoid);
        // The stored last field is 5, yet status stays 0.
        assertEquals(0, p.status);
        p.status = 2;
        // Reloading keeps the status already set on a player that is already loaded.
        up.loadFromDB(activity);
        assertEquals(2, up.players.get("t2").status);
    }
}
