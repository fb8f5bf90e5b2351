package com.alrorex.shologuti.offline;

import android.view.View;
import android.widget.LinearLayout;

import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;

import java.util.ArrayList;
import java.util.Random;

/**
 * <p>
 * Pro Level: This is an AI class, which learn moving the pieces.<br>
 * </p>
 */
public class AI extends GameRules {
    /**
     * One shared instance, so the histories in mh persist across calls and are shared by the
     * search levels and both move() overloads.
     */
    private static AI instance = new AI();
    private String TAG = "@AI";
    /**
     * Per-colour record of back-and-forth steps, indexed by colour minus one, so colours must be 1
     * or 2.
     */
    private MoveHistory[] mh = new MoveHistory[2];

    private AI() {
        mh[0] = new MoveHistory();
        mh[1] = new MoveHistory();
    }

    public static AI shared() {
        return instance;
    }

    /**
     * It is a preprocessing method for add moves
     * 
     * @param state
     * @param movingPath
     * @param myColor
     * @return
     */
    private int[] applyMove(int[] state, String movingPath, int myColor) {
        // The caller's board is modified, so callers pass a clone.
        // "from,to" is a one-step move. Jumps are "from,jumped,to" joined by ';'. Any single-field
        // path, such as "", changes nothing.
        String[] split = movingPath.split(",");
        if (split.length == 2) {
            state[Integer.parseInt(split[0])] = 0;
            state[Integer.parseInt(split[1])] = myColor;
        } else if (split.length > 2) {
            String[] split1 = movingPath.split(";");
            for (int i = 0; i < split1.length; i++) {
                String[] split2 = split1[i].split(",");
                state[Integer.parseInt(split2[0])] = 0;
                state[Integer.parseInt(split2[1])] = 0;
                state[Integer.parseInt(split2[2])] = myColor;
            }
        }
        return state;
    }

    /**
     * This method returns the chained moves from a specific cell
     * 
     * @param fromCell
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private String getMovingPath(int fromCell, int[] state, int myColor,
            int yourColor) {
        String tmp = "";
        String greaterString = "";
        // killingMove[c] holds landing cells in its first half and the jumped cell for each at the
        // same offset in the second half.
        for (int i = 0; i < killingMove[fromCell].length / 2; i++) {
            int targtCell = killingMove[fromCell][(killingMove[fromCell].length / 2)
                    + i];
            int movingTo = killingMove[fromCell][i];
            // A jump needs an empty landing cell and an opponent piece on the jumped cell.
            if (state[movingTo] == 0 && state[targtCell] == yourColor) {// good
                                                                        // move
                int[] modified_state = state.clone();
                modified_state[fromCell] = 0;
                modified_state[targtCell] = 0;
                modified_state[movingTo] = myColor; // good move

                tmp = getMovingPath(movingTo, modified_state, myColor,
                        yourColor);
                String moveChainLine = "";
                if (tmp.length() > 0) {
                    moveChainLine = fromCell + "," + targtCell + ","
                            + movingTo + ";" + tmp;
                } else {
                    moveChainLine = fromCell + "," + targtCell + ","
                            + movingTo;
                }
                // Chains are compared by comma field count, which is 2*jumps+1: "0,1,2" gives 3
                // and a two-jump chain gives 5. On a tie the first chain found is kept. With no
                // capture the result is "".
                if (moveChainLine.split(",").length > greaterString
                        .split(",").length)
                    greaterString = moveChainLine;

            }
        }

        return greaterString;
    }

    /**
     * This function Checks whether the next move prevent forming of move chain
     * or not
     * 
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private String decideRivalPath(int[] state, int myColor, int yourColor) {
        String[] path = new String[37];
        String greaterString = "";
        for (int i = 0; i < 37; i++) {
            if (state[i] == yourColor) {
                int[] tmpArray = state.clone();
                // Colours are swapped, so the search runs for the opponent's pieces.
                path[i] = getMovingPath(i, tmpArray, yourColor, myColor)
                        .trim();
                // "".split(",") has length 1, so any single jump (3) replaces the empty start
                // value. The result is "" when the opponent cannot capture.
                if (path[i].split(",").length > greaterString.split(",").length) { // update
                                                                                   // the
                                                                                   // greater
                                                                                   // string
                    greaterString = path[i];
                }
            }
        }
        return greaterString;
    }

    /**
     * This function gets the difference of coins between me and opponent
     * 
     * @param stateArray
     * @param myColor
     * @param yourColor
     * @return
     */
    private int getDiff(int[] stateArray, int myColor, int yourColor) {
        // pieceCount is indexed by colour minus one, so only colours 1 and 2 work. The result is my
        // count minus the opponent's, e.g. 14 and 12 give 2.
        int[] pieceCount = { 0, 0 };
        for (int i = 0; i < stateArray.length; i++) {
            if (stateArray[i] == myColor) {
                pieceCount[myColor - 1]++;
            } else if (stateArray[i] == yourColor) {
                pieceCount[yourColor - 1]++;
            }
        }
        return pieceCount[myColor - 1] - pieceCount[yourColor - 1];
    }

    /**
     * Get Available moves of a particular state
     * 
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private ArrayList<String> getCandidateMoves(int[] state, int myColor,
            int yourColor) {
        ArrayList<String> candidateMoves = new ArrayList<String>();
        for (int i = 0; i < 37; i++) {
            // if my color then search next possible move
            if (state[i] == myColor) {
                // Searching for one-step moves
                for (int j = 0; j < oneStepMove[i].length; j++) {
                    int l = oneStepMove[i][j];
                    if (state[l] == 0) {
                        // A step that reverses this colour's previous step is dropped once
                        // moveCount exceeds 2, the same limit move() enforces.
                        if (this.mh[myColor - 1].lastMovedTo != i
                                || this.mh[myColor - 1].lastMovedFrom != l
                                || this.mh[myColor - 1].moveCount <= 2) {
                            candidateMoves.add(i + "," + l);
                        }
                    }
                }
                // Only the longest capture chain from each piece is offered, not every single
                // jump.
                String chainPath = getMovingPath(i, state, myColor,
                        yourColor);

                if (chainPath.length() > 0) {
                    candidateMoves.add(chainPath);
                }
            }
        }
        return candidateMoves;
    }

    /**
     * Getting Moves for level 0
     * 
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private String getMoveForLevel_0(int[] state, int myColor, int yourColor) {
        // pick the candidate move that gives the best piece difference
        String movingPath = "";
        ArrayList<String> candidateMoves = getCandidateMoves(state, myColor,
                yourColor);
        // An empty list may come only from the repetition filter. Resetting moveCount lifts it for
        // one retry.
        if (candidateMoves.size() == 0) {
            this.mh[myColor - 1].moveCount = 0;
            candidateMoves = getCandidateMoves(state, myColor, yourColor);
        }

        int bestIndex = -1;
        // Every real move scores at least -16, so the first candidate always beats -99 and
        // bestIndex stays -1 only for an empty list. Ties keep the earliest candidate.
        int diffScore = -99;
        for (int i = 0; i < candidateMoves.size(); i++) {
            int[] newState = state.clone();
            newState = applyMove(newState, candidateMoves.get(i), myColor);
            int d = getDiff(newState, myColor, yourColor);
            if (diffScore < d) {
                diffScore = d;
                bestIndex = i;
            }
        }
        try {
            // For an empty list the modulo divides by zero, and the swallowed exception leaves ""
            // as the result, which getNewMoveForMe treats as no move.
            if (bestIndex == -1) {
                Random random = new Random();
                int r = random.nextInt();
                bestIndex = r % candidateMoves.size();
                bestIndex = bestIndex < 0 ? -bestIndex : bestIndex;
            }
            movingPath = candidateMoves.get(bestIndex);
            String[] split = movingPath.split(",");
            // Reversing the previous step again keeps counting. Any other step restarts the count
            // at 1, and a capture chain clears the history.
            if (split.length == 2) {
                int from = Integer.parseInt(split[0]);
                int to = Integer.parseInt(split[1]);
                if (from != this.mh[myColor - 1].lastMovedTo
                        || to != this.mh[myColor - 1].lastMovedFrom)
                    this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].moveCount++;
                this.mh[myColor - 1].lastMovedTo = to;
                this.mh[myColor - 1].lastMovedFrom = from;
            } else {
                this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].lastMovedTo = -1;
                this.mh[myColor - 1].lastMovedFrom = -1;
            }
        } catch (Exception ex) {

        }
        return movingPath;
    }

    /**
     * This function check whether a move should be played or not or is it
     * prevent me in forming moving chain
     * 
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private String getMoveForLevel_1(int[] state, int myColor, int yourColor) {
        String[] path = new String[37];
        String[] rivalPath = new String[37];
        String movingPath = "";
        for (int i = 0; i < 37; i++) {
            // Only cells holding 1 are examined, and every caller passes myColor 1.
            if (state[i] == 1) {
                int[] tmpArray = state.clone();
                // path selection for current players piece
                path[i] = getMovingPath(i, tmpArray, myColor, yourColor).trim();
                // if killing move available
                if (path[i].length() > 0) {
                    // With a capture available, the rival threat is measured on the unchanged
                    // board, since getMovingPath works on clones.
                    rivalPath[i] = decideRivalPath(tmpArray, myColor, yourColor);
                }
                // if no killing move available then take next possible move
                else {
                    rivalPath[i] = "";

                    // assuming this as the best Survival chain length
                    int bestSurivalChainLength = 10000;
                    for (int j = 0; j < oneStepMove[i].length; j++) {
                        int l = oneStepMove[i][j];
                        // if this move is available (Empty cell) then
                        if (tmpArray[l] == 0) {
                            if (this.mh[myColor - 1].lastMovedTo != i
                                    || this.mh[myColor - 1].lastMovedFrom != l
                                    || this.mh[myColor - 1].moveCount <= 2) {
                                int[] tmpArray2 = tmpArray.clone();
                                tmpArray2[l] = myColor;
                                tmpArray2[i] = 0;
                                movingPath = i + "," + l;
                                /*
                                 * Pick up the move that made the least survival
                                 * chain of rival
                                 */
                                String rivalChainPath = decideRivalPath(tmpArray2,
                                        myColor, yourColor);
                                // Keeps the step that leaves the opponent the shortest capture
                                // chain. Ties keep the earlier step.
                                if (bestSurivalChainLength > rivalChainPath
                                        .split(",").length) {

                                    rivalPath[i] = rivalChainPath;
                                    path[i] = movingPath;
                                    bestSurivalChainLength = rivalChainPath
                                            .split(",").length;
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * According to best paths array, get the best path with best deal
         */
        ArrayList<String> bestPaths = new ArrayList<String>();
        int greaterPathLength = -999;

        for (int i = 0; i < 37; i++) {
            if (path[i] != null && path[i].length() > 0) {
                int pathLength = path[i].split(",").length;

                // if the length of the rivalPath is greater than 0 then
                // calculate the moving chain diff
                if ((rivalPath[i] != null && rivalPath[i].length() > 0)) {
                    // Score is own field count minus the rival's. A jump (3) against a two-jump
                    // reply (5) scores -2, and a step with no rival capture scores 2.
                    pathLength = pathLength
                            - rivalPath[i].split(",").length;
                }
                // assign the greater length with greater path
                if (greaterPathLength < pathLength) {
                    bestPaths = new ArrayList<String>();
                    bestPaths.add(path[i]);
                    greaterPathLength = pathLength;
                }
                // or add the path if it has same diff of rival
                else if (greaterPathLength == pathLength) {
                    bestPaths.add(path[i]);
                }

            }
        }
        // pick up one path from the best index
        // the case is when there are different pieces are have equal length
        // moving chain diff
        try {
            Random random = new Random();
            int r = random.nextInt();
            r = r < 0 ? -r : r;
            // Equal best scores are picked at random. An empty list divides by zero here and the
            // catch returns "", so the caller tries another level.
            movingPath = bestPaths.get(r % bestPaths.size());
            String[] splitedMovingPath = movingPath.split(",");
            // A capture chain clears the repetition history. One-step moves are recorded in the
            // next block.
            if (splitedMovingPath.length != 2) {
                this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].lastMovedTo = -1;
                this.mh[myColor - 1].lastMovedFrom = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }

        try {
            String[] split = movingPath.split(",");
            if (split.length == 2) {
                int from = Integer.parseInt(split[0]);
                int to = Integer.parseInt(split[1]);
                if (from != this.mh[myColor - 1].lastMovedTo
                        || to != this.mh[myColor - 1].lastMovedFrom)
                    this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].moveCount++;
                this.mh[myColor - 1].lastMovedTo = to;
                this.mh[myColor - 1].lastMovedFrom = from;
            }
        } catch (Exception e) {

        }
        return movingPath;
    }

    /**
     * Getting Detail moves that analyze more
     * 
     * @param state
     * @param myColor
     * @param yourColor
     * @return
     */
    private String getMoveForLevel_2(int[] state, int myColor, int yourColor) {
        int i,
                j,
                r,
                greaterPathLength;
        String movingPath = "";
        String[] path = new String[37],
                rivalPath = new String[37];

        for (i = 0; i < 37; i++) {
            // As in level 1, only cells holding 1 are examined, with myColor 1 from every caller.
            if (state[i] == 1) {
                int[] tmpArray = state.clone();

                path[i] = getMovingPath(i, tmpArray, myColor, yourColor)
                        .trim();
                if (path[i].length() > 0) {
                    rivalPath[i] = decideRivalPath(tmpArray, myColor, yourColor);
                } else {
                    rivalPath[i] = "";
                    int bestSurivalChainLength = 10000; // assigning a huge
                                                        // length to find the
                                                        // best survival chain
                    for (j = 0; j < oneStepMove[i].length; j++) {
                        int l = oneStepMove[i][j];
                        if (tmpArray[l] == 0) {
                            if (this.mh[myColor - 1].lastMovedTo != i
                                    || this.mh[myColor - 1].lastMovedFrom != l
                                    || this.mh[myColor - 1].moveCount <= 2) {
                                int[] tmpArray2 = tmpArray.clone();
                                tmpArray2[l] = myColor;
                                tmpArray2[i] = 0;
                                movingPath = i + "," + l;
                                /*
                                 * Pick up the move that made the least survival
                                 * chain of rival
                                 */
                                String rivalChainPath = decideRivalPath(tmpArray2,
                                        myColor, yourColor);
                                if (bestSurivalChainLength > rivalChainPath
                                        .split(",").length) {

                                    rivalPath[i] = rivalChainPath;
                                    path[i] = movingPath;
                                    bestSurivalChainLength = rivalChainPath
                                            .split(",").length;
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * According to best paths array, get the best path with best deal
         */
        ArrayList<String> bestPaths = new ArrayList<String>();
        greaterPathLength = -999;

        for (i = 0; i < 37; i++) {
            if (path[i] != null && path[i].length() > 0) {
                int pathLength = path[i].split(",").length;

                // if the length of the rivalPath is greater than 0 then
                // calculate the moving chain diff
                if ((rivalPath[i] != null && rivalPath[i].length() > 0)) {
                    pathLength = pathLength
                            - rivalPath[i].split(",").length;

                    // This plays the path and the rival's reply on a copy, then adds the field
                    // count of a chain searched from the cell the piece landed on, if it is still
                    // there, e.g. 3 - 5 + 3 = 1.
                    int[] tmpArray = state.clone();
                    tmpArray = applyMove(tmpArray, path[i], myColor);
                    tmpArray = applyMove(tmpArray, rivalPath[i], yourColor);
                    int landed = Integer.parseInt(path[i].substring(path[i].lastIndexOf(',') + 1));
                    String followUpPath = tmpArray[landed] != myColor ? "" : getMovingPath(landed, tmpArray, myColor,
                            yourColor).trim();
                    if (followUpPath.length() > 0) {
                        pathLength = pathLength
                                + followUpPath.split(",").length;
                    }
                }
                if (greaterPathLength < pathLength) {
                    bestPaths.clear();
                    bestPaths.add(path[i]);
                    greaterPathLength = pathLength;
                } else if (greaterPathLength == pathLength) {
                    bestPaths.add(path[i]);
                }

            }
        }
        // pick up one path from the best index
        // the case is when there are different pieces are have equal length
        // moving chain diff
        try {
            Random random = new Random();
            r = random.nextInt();
            r = r < 0 ? -r : r;
            movingPath = bestPaths.get(r % bestPaths.size());
            String[] splitedMovingPath = movingPath.split(",");
            if (splitedMovingPath.length != 2) {
                this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].lastMovedTo = -1;
                this.mh[myColor - 1].lastMovedFrom = -1;
            }
        } catch (Exception ex) {
            return "";
        }

        try {
            String[] split = movingPath.split(",");
            if (split.length == 2) {
                int from = Integer.parseInt(split[0]);
                int to = Integer.parseInt(split[1]);
                if (from != this.mh[myColor - 1].lastMovedTo
                        || to != this.mh[myColor - 1].lastMovedFrom)
                    this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].moveCount++;
                this.mh[myColor - 1].lastMovedTo = to;
                this.mh[myColor - 1].lastMovedFrom = from;
            }
        } catch (Exception e) {

        }
        return movingPath;
    }

    /**
     * This method provides a better move for AI
     * 
     * @param state
     * @param level
     * @return
     */
    public String getNewMoveForMe(int[] state, int level) {

        String moves = "";

        // The AI always plays colour 1 against colour 2. Each level falls back to the others while
        // the result is "". An unknown level returns "".
        switch (level) {
            case 0:
                moves = getMoveForLevel_0(state, 1, 2);
                if (moves.length() == 0) {
                    moves = getMoveForLevel_1(state, 1, 2);
                    if (moves.length() == 0) {
                        moves = getMoveForLevel_2(state, 1, 2);
                    }
                }
                break;
            case 1:
                moves = getMoveForLevel_1(state, 1, 2);
                if (moves.length() == 0) {
                    moves = getMoveForLevel_2(state, 1, 2);
                    if (moves.length() == 0) {
                        moves = getMoveForLevel_0(state, 1, 2);
                    }
                }
                break;
            case 2:
                moves = getMoveForLevel_2(state, 1, 2);
                if (moves.length() == 0) {
                    moves = getMoveForLevel_1(state, 1, 2);
                    if (moves.length() == 0) {
                        moves = getMoveForLevel_0(state, 1, 2);
                    }
                }
                break;

            case 3:
                // Level 3 first asks Learn for a move stored for this exact state.
                moves = Learn.shared().getLearnedMove(state);
                if (moves.length() == 0) {
                    moves = getMoveForLevel_2(state, 1, 2);
                    if (moves.length() == 0) {
                        moves = getMoveForLevel_1(state, 1, 2);
                        if (moves.length() == 0) {
                            moves = getMoveForLevel_0(state, 1, 2);
                        }
                    }
                } else {
                    Util.shared().printLog(TAG, "Got from learned");
                }
                break;

            default:
                break;
        }

        return moves;
    }

    /**
     * Helper method to move pieces
     * 
     * @param isForAI
     *            : if it is AI calling the method
     * @param allcells
     *            : list of all cells
     * @param targetCell
     *            : cell
     * @param view
     *            : piece
     * @return cellId (0-36): means cellId to capture the piece -3: piece cannot
     *         move anywhere according to rules -2: This is a invalid move -1:
     *         means move is successful
     */
    public int move(boolean isForAI, LinearLayout[] allcells, View targetCell,
            View view) {
        try {
            // View ids carry game values here. Cell ids must be indexes 0-36, and the piece id
            // must be its colour, 1 or 2.
            LinearLayout movingFrom = (LinearLayout) view.getParent();
            LinearLayout movingTo = (LinearLayout) targetCell;
            int from = movingFrom.getId(), to = movingTo.getId();
            int myColor = view.getId();

            // Reversing the previous step continues the count, and the fourth reversal in a row is
            // refused. For example, 4→8 (1), 8→4 (2), 4→8 (3), then 8→4 returns -3. Any other move
            // resets the count.
            if (this.mh[myColor - 1].lastMovedTo == from
                    && this.mh[myColor - 1].lastMovedFrom == to) {
                if (this.mh[myColor - 1].moveCount > 2) {
                    return -3;
                }
            } else {
                this.mh[myColor - 1].moveCount = 0;
            }
            int result = this.updateForMove(isForAI, allcells, to, from, myColor);
            // Only a plain step (-1) is counted. A capture (landing cell ≥ 0) clears the history,
            // and -2 leaves it as set above.
            if (result == -1) {
                this.mh[myColor - 1].moveCount++;
                this.mh[myColor - 1].lastMovedTo = to;
                this.mh[myColor - 1].lastMovedFrom = from;
            } else if (result > -1) {
                this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].lastMovedTo = -1;
                this.mh[myColor - 1].lastMovedFrom = -1;
            }
            return result;
        } catch (Exception e) {
        }
        // Any exception, such as a failed cast or a colour outside 1-2, is reported as -3.
        return -3;
    }

    /**
     * Move pieces for AI
     * 
     * @param myColor
     * @param isForAI
     * @param allcells
     * @param from
     * @param to
     * @return
     */
    public int move(int myColor, boolean isForAI, LinearLayout[] allcells,
            int from, int to) {
        try {
            // This applies the same repetition rule as the view overload, using explicit cell
            // indexes.
            if (this.mh[myColor - 1].lastMovedTo == from
                    && this.mh[myColor - 1].lastMovedFrom == to) {
                if (this.mh[myColor - 1].moveCount > 2)
                    return -3;
            } else
                this.mh[myColor - 1].moveCount = 0;
            int result = this.updateForMove(isForAI, allcells, to, from, myColor);
            if (result == -1) {
                this.mh[myColor - 1].moveCount++;
                this.mh[myColor - 1].lastMovedTo = to;
                this.mh[myColor - 1].lastMovedFrom = from;
            } else if (result > -1) {
                this.mh[myColor - 1].moveCount = 0;
                this.mh[myColor - 1].lastMovedTo = -1;
                this.mh[myColor - 1].lastMovedFrom = -1;
            }
            return result;
        } catch (Exception e) {
        }
        return -3;
    }

    /**
     * this an internal class that keeps track of the previous moves and no of
     * step of a piece
     *
     */
    private class MoveHistory {
        private int moveCount = 0;
        /**
         * -1 means no step is recorded, and it never equals a cell index.
         */
        private int lastMovedTo = -1;
        private int lastMovedFrom = -1;
    }

}
