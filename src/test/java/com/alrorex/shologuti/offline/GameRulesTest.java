/*
 * Checks the offline rules through AI.shared() on boards from board(), and on cells() laid out
 * like the game's when move() needs views. move() returns -1 for a step, the landing cell for a
 * capture, -2 for an illegal move and -3 for a refused repeat, and leaves the path in movingPath.
 * assertLegal replays a robot answer on a copy of the board against oneStepMove and killingMove.
 * The AI and Learn singletons keep their state across tests.
 */
package com.alrorex.shologuti.offline;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrorex.learn.Learn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules the offline game plays by (GameRules, AI) and the robot's answers. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AI ai = AI.shared();

    /**
     * The twos are written last, so a cell listed in both arrays ends up owned by 2.
     */
    static int[] board(int[] ones, int[] twos) {
        int[] s = new int[37];
        for (int c : ones) s[c] = 1;
        for (int c : twos) s[c] = 2;
        return s;
    }

    /** The cells as the board lays them out: cell view id = point, guti view id = side. */
    private LinearLayout[] cells(int[] state) {
        LinearLayout[] cells = new LinearLayout[37];
        for (int i = 0; i < 37; i++) {
            cells[i] = new LinearLayout(app);
            cells[i].setId(i);
            if (state[i] > 0) {
                ImageView guti = new ImageView(app);
                guti.setId(state[i]);
                cells[i].addView(guti);
            }
        }
        return cells;
    }

    @Test
    public void stepsFollowTheLinesAndCapturesJumpAnOpponent() {
        int[] s = board(new int[] {16}, new int[] {21, 22, 27});
        LinearLayout[] c = cells(s);
        assertEquals(-1, ai.move(2, true, c, 22, 17));
        assertEquals("22,17", ai.movingPath);
        assertEquals(-2, ai.move(2, true, c, 22, 13));
        assertEquals("", ai.movingPath);
        assertEquals(-2, ai.move(2, true, c, 27, 17)); // over its own guti
        assertEquals(-2, ai.move(2, true, c, 22, 12)); // over an empty point
        assertEquals(11, ai.move(2, true, c, 21, 11));
        assertEquals("21,16,11", ai.movingPath);
        // in a chain only captures go on
        assertEquals(-2, ai.move(2, false, c, 22, 17));
        assertEquals(11, ai.move(2, false, c, 21, 11));
        // From 21 the candidates are 26 by a step and 11 by capture; when the flag is true only
        // the capture is kept.
        assertEquals(Arrays.asList(26, 11), ai.getCandidateCellToMove(21, s, false));
        assertEquals(Arrays.asList(11), ai.getCandidateCellToMove(21, s, true));
    }

    @Test
    public void theFourthStepBackAndForthIsRefused() {
        LinearLayout[] c = cells(board(new int[] {11}, new int[] {36}));
        assertEquals(-1, ai.move(1, true, c, 11, 16));
        assertEquals(-1, ai.move(1, true, c, 16, 11));
        assertEquals(-1, ai.move(1, true, c, 11, 16));
        // The same guti's fourth consecutive back-and-forth step gets -3; the count is kept inside
        // the shared AI object, not in the views.
        assertEquals(-3, ai.move(1, true, c, 16, 11));
        // the robot keeps the rule too: 16,11 would be its first choice otherwise
        assertEquals("16,12", ai.getNewMoveForMe(board(new int[] {16}, new int[] {36}), 0));
    }

    @Test
    public void theRobotTakesTheLongestChain() {
        // From 8 the chain jumps 13 to land on 18, then 23 to land on 28: two captures, with ';'
        // separating the segments.
        assertEquals("8,13,18;18,23,28", ai.getNewMoveForMe(board(new int[] {0, 8}, new int[] {13, 23, 36}), 0));
    }

    @Test
    public void everyLevelAnswersWithALegalMove() {
        // Learn's database is opened first because levels 0 to 3 are all asked for a move.
        Learn.shared().initLearnDB(app);
        int[][] boards = {board(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, new int[] {21, 22, 23, 24, 25, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35, 36}), board(new int[] {0, 8, 12, 19}, new int[] {13, 17, 23, 24, 36}),
                board(new int[] {3, 4}, new int[] {0, 1, 2, 8, 9})};
        for (int[] s : boards)
            for (int level = 0; level < 4; level++) assertLegal(s, ai.getNewMoveForMe(s, level));
    }

    private void assertLegal(int[] state, String move) {
        int[] s = state.clone();
        for (String segment : move.split(";")) {
            String[] p = segment.split(",");
            int from = Integer.parseInt(p[0]), to = Integer.parseInt(p[p.length - 1]);
            assertTrue(move, s[from] == 1 && s[to] == 0);
            if (p.length == 2) {
                assertTrue(move, Arrays.stream(ai.oneStepMove[from]).anyMatch(x -> x == to));
            } else {
                // killingMove[from] holds landing cells in its first half and, at the same index
                // in the second half, the cell jumped over; a landing at index j is valid only if
                // index j+half names an opposing guti.
                int over = Integer.parseInt(p[1]), half = ai.killingMove[from].length / 2;
                int j = Arrays.stream(ai.killingMove[from]).boxed().toList().indexOf(to);
                assertTrue(move, j >= 0 && j < half && ai.killingMove[from][j + half] == over && s[over] == 2);
                // The jumped guti is removed so a later segment of the same chain sees the updated
                // board.
                s[over] = 0;
            }
            s[from] = 0;
            s[to] = 1;
        }
    }

    @Test
    public void aLearnedCaptureIsKeptMirroredForTheRobot() {
        Learn.shared().initLearnDB(app);
        int[] s = board(new int[] {0, 16}, new int[] {21, 36});
        Learn.shared().learn("21,16,11", s);
        int[] mirrored = new int[37];
        // Mirroring reverses the cell order (i goes to 36-i) and swaps owners 1 and 2 (3 minus the
        // owner), leaving empty cells at 0; so 21,16,11 becomes 15,20,25.
        for (int i = 0; i < 37; i++) mirrored[36 - i] = s[i] == 0 ? 0 : 3 - s[i];
        assertEquals("15,20,25", Learn.shared().getLearnedMove(mirrored));
    }
}
