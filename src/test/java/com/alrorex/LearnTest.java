package com.alrorex;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.alrorex.learn.Learn;
import com.alrorex.learn.LearnedDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LearnTest {
    // player 2 (the human) on 26 can jump over the robot's 21 to 16; m is the same board seen from the robot
    private final int[] b = new int[37], m = new int[37];

    @Before
    public void setUp() {
        Learn.shared().initLearnDB(RuntimeEnvironment.getApplication());
        b[26] = 2;
        b[21] = 1;
        m[10] = 1;
        m[15] = 2;
    }

    @Test
    public void playedMovesTeachTheRobotOnlyLegalMoves() {
        Learn.shared().learn("26,21,16", b);
        Learn.shared().learn("26,21,16", b);
        Learn.shared().learn("15,20", m);
        Cursor rows = new LearnedDB(RuntimeEnvironment.getApplication())
                .getLearnRows("SELECT move, myscore FROM learn ORDER BY move");
        StringBuilder all = new StringBuilder();
        while (rows.moveToNext()) all.append(rows.getString(0)).append(rows.getInt(1)).append(' ');
        // encoded moves (0-9, A=10 .. Z=35, a=36); a repeated move counts up
        assertEquals("AFK2 FK1 LG1 QLG2 ", all.toString());
        // on b the human's capture QLG is no move for the robot (player 1): the mirrored 21,16 is
        assertEquals("21,16", Learn.shared().getLearnedMove(b));
        // the robot's mirror of the human's capture
        assertEquals("10,15,20", Learn.shared().getLearnedMove(m));
        assertEquals("", Learn.shared().getLearnedMove(new int[37]));
    }
}
