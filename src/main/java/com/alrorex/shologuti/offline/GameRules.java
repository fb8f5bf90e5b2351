/*
 * Defines the 37-cell board geometry and the move checks shared by subclasses. updateForMove
 * checks a move against the pieces shown in the cell layouts, records it in movingPath and reports
 * what kind of move it is. getCandidateCellToMove lists the destinations open from a state array,
 * where 0 is an empty cell and 1 and 2 are the two colours.
 */
package com.alrorex.shologuti.offline;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Game Rules Class
 *
 */
public abstract class GameRules {
    /**
     * Row c lists the cells one step away from cell c, e.g. row 0 is {1, 3}.
     */
    public int[][] oneStepMove = { 
            { 1, 3 }, { 0, 2, 4 }, { 1, 5 },
            { 0, 4, 8 }, { 1, 3, 5, 8 },
            { 2, 4, 8 }, { 7, 11, 12 }, { 6, 8, 12 }, { 3, 4, 5, 7, 9, 12, 13,
                    14 },
            { 8, 10, 14 }, { 9, 14, 15 }, { 6, 12, 16 }, { 6, 7, 8, 11, 13, 16,
                    17, 18 },
            { 8, 12, 14, 18 }, { 8, 9, 10, 13, 15, 18, 19, 20 },
            { 10, 14, 20 },
            { 11, 12, 17, 21, 22 }, { 12, 16, 18, 22 }, { 12, 13, 14, 17, 19,
                    22, 23, 24 },
            { 14, 18, 20, 24 }, { 14, 15, 19, 24, 25 },
            { 16, 22, 26 },
            { 16, 17, 18, 21, 23, 26, 27, 28 }, { 18, 22, 24, 28 },
            { 18, 19, 20, 23, 25, 28, 29, 30 },
            { 20, 24, 30 }, { 21, 22, 27 }, { 22, 26, 28 }, { 22, 23, 24, 27,
                    29, 31, 32, 33 },
            { 24, 28, 30 }, { 24, 25, 29 }, { 28, 32, 34 }, { 28, 31, 33, 35 },
            { 28, 32, 36 }, { 31, 35 }, { 32, 34, 36 }, { 33, 35 } 
            };
    
    /**
     * Row c holds landing cells in its first half and, at the same offset in the second half, the
     * cell jumped over; row 0 {2, 8, 1, 3} means 0 to 2 over 1, or 0 to 8 over 3.
     */
    public int[][] killingMove = { 
            { 2, 8, 1, 3 }, { 8, 4 }, { 0, 8, 1, 5 }, { 5, 14, 4,
                    8 }, { 13, 8 },
            { 3, 12, 4, 8 }, { 8, 16, 18, 7, 11, 12 }, { 9, 17, 8, 12 }, { 0,
                    1, 2, 6, 10, 16, 18, 20, 3, 4, 5, 7, 9, 12, 13, 14 },
            { 7, 19, 8, 14 }, { 8, 18, 20, 9, 14, 15 }, { 13, 21, 12, 16 },
            { 5, 14, 22, 24, 8, 13, 17, 18 }, { 4, 11, 15, 23, 8, 12, 14, 18 },
            { 3, 12, 22, 24, 8, 13, 18, 19 }, { 13, 25, 14, 20 },
            { 6, 8, 18, 26, 28, 11, 12, 17, 21, 22 }, { 7, 19, 27, 12, 18, 22 },
            { 6, 8, 10, 16, 20, 26, 28, 30, 12, 13, 14, 17, 19, 22, 23, 24 },
            { 9, 17, 29, 14, 18, 24 },
            { 8, 10, 18, 28, 30, 14, 15, 19, 24, 25 }, { 11, 23, 16, 22 }, {
                    12, 14,
                    24, 33, 17, 18, 23, 28 },
            { 13, 21, 25, 32, 18, 22, 24, 28 },
            { 12, 14, 22, 31, 18, 19, 23, 28 }, { 15, 23, 20, 24 }, {
                    16, 18, 28, 21,
                    22, 27 },
            { 17, 29, 22, 28 },
            { 16, 18, 20, 26, 30, 34, 35, 36, 22, 23, 24, 27, 29, 31, 32, 33 },
            { 19, 27, 24, 28 }, { 18, 20, 28, 24, 25, 29 }, { 24, 33, 28, 32 },
            { 23, 28 }, { 22, 31, 28, 32 }, { 28, 36, 31, 35 }, { 28, 32 }, {
                    28,
                    34, 33, 35 } 
            };
    /**
     * Set by updateForMove to "from,to" or "from,jumped,to", or to "" when the move is refused.
     */
    public String movingPath = "";
    /**
     * Cell values by index: cells 0 to 15 hold colour 1, cells 16 to 20 are empty, and cells 21 to
     * 36 hold colour 2.
     */
    public String INIT_STATE = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1," // first mc
                              +"0,0,0,0,0," // Empty cells
                              +"2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2"; // 2nd mc
    
    /**
     * Returns -2 for a refused move, -1 for a plain step, or the destination cell for a capture;
     * e.g. from 0 to 2 with an enemy piece in cell 1 sets movingPath to "0,1,2" and returns 2.
     */
    protected int updateForMove(boolean isForAI, LinearLayout[] allCells, int to,
            int from, int myColor) {

        boolean jolulu = false;
        boolean nishana = false;
        int nishanaCell = -1;
        if (isForAI) // Safe point check for AI
        {
            // Plain steps are checked only when isForAI is true, so other calls succeed only
            // through a capture.
            for (int i = 0; i < oneStepMove[from].length; i++) // Check for one-step move
            {
                if (to == oneStepMove[from][i]) {
                    jolulu = true;
                    break;
                }
            }
        }
        if (!jolulu) {
            for (int i = 0; i < killingMove[from].length / 2; i++) {
                int l = killingMove[from][i];
                // A capture needs a piece in the jumped cell whose view id, used as its colour,
                // differs from myColor.
                if (to == l) // Check if this move is a good move
                {
                    nishanaCell = killingMove[from][i + (killingMove[from].length / 2)]; // Middle
                                                                                         // cell
                                                                                         // which
                                                                                         // is
                                                                                         // enemy
                    if (allCells[nishanaCell].getChildCount() != 0
                            && myColor != allCells[nishanaCell].getChildAt(0)
                                    .getId()) {
                        // means good move
                        nishana = true;
                    }
                    // Stops at the first matching landing cell, whether or not it captures.
                    break;
                }
            }
        }

        movingPath = "";
        if (!nishana && !jolulu)
            return -2; // Invalid Move
        movingPath = from + "," + to;
        if (nishana) {
            movingPath = from + "," + nishanaCell + "," + to;
            return to;
        }
        return -1;
    }

    /**
     * With nishanaCheck true, only capture landings are listed. E.g. for cell 12 in the initial
     * state, the steps to the empty cells 16, 17 and 18 are kept, while its landing cells 5, 14,
     * 22 and 24 are all occupied, which gives [16, 17, 18].
     */
    public ArrayList<Integer> getCandidateCellToMove(int cellNo,
            int[] stateArray, boolean nishanaCheck) {
        ArrayList<Integer> candidateToMove = new ArrayList<Integer>();
        int stepCell = 0;
        if (!nishanaCheck) {
            for (int i = 0; i < oneStepMove[cellNo].length; i++) {
                stepCell = oneStepMove[cellNo][i];
                if (stateArray[stepCell] == 0) {
                    candidateToMove.add(oneStepMove[cellNo][i]);
                }
            }
        }
        // The opponent is 2 only when the cell holds 1; any other value, 0 included, makes it 1.
        int myColor = stateArray[cellNo];
        int yourColor = 1;
        if (myColor == 1)
            yourColor = 2;
        for (int j = 0; j < killingMove[cellNo].length / 2; j++) {
            int l = killingMove[cellNo][(killingMove[cellNo].length / 2) + j];
            int allowedMove = killingMove[cellNo][j];
            // A landing counts only if it is empty and the cell jumped over holds the opponent.
            if (stateArray[allowedMove] == 0) {
                if (stateArray[l] == yourColor) {
                    candidateToMove.add(allowedMove);
                }
            }
        }
        return candidateToMove;
    }
}
