package com.alrorex.shologuti.gamelog;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogMoveHandlerTest {
    /** Each logged board is told apart by how many of its first cells are set. */
    private static int set(LogMove m) {
        int n = 0;
        while (n < 37 && m.state[n] == 1) n++;
        return n;
    }

    @Test
    public void undoAndRedoStepOverAPlayersWholeRun() {
        LogMoveHandler log = new LogMoveHandler();
        int[] s = new int[37];
        // the opening board (logged for the first mover), 2 moves, 1 captures twice, 2 moves
        int[] players = {2, 2, 1, 1, 2};
        for (int i = 0; i < players.length; i++) {
            s[i] = 1;
            log.addNewMove(s, players[i]);
        }
        s[0] = 0; // the log keeps copies
        assertEquals(5, set(log.undo()));
        assertEquals(3, set(log.undo()));
        assertEquals(1, set(log.undo()));
        assertFalse(log.canUndo());
        assertEquals(2, set(log.redo()));
        assertEquals(4, set(log.redo()));
        assertTrue(log.canRedo());
        log.addNewMove(s, 2);
        assertFalse(log.canRedo());
    }
}
