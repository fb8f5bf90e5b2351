/*
 * Learns board-game moves into a local SQLite table and picks stored moves back out for the robot
 * player. A board is an int array of cell owners (0 empty, 1 or 2 a player) that is hashed into a
 * long key, and a move is a list of cell indices stored as one character per cell. learn() records
 * each played move twice, once as played and once mirrored for the other side, while
 * getLearnedMove() returns the highest-scoring stored move that is legal for player 1.
 * updateRecords() uploads local counts, and onRequestCallBack() replaces the table with the
 * server's rows, advancing counters that getCompletedPercentage() reads for progress.
 * initLearnDB() must run first, since the public methods other than shared() and
 * getCompletedPercentage() use the context or database it sets.
 */
package com.alrorex.learn;

import android.content.Context;
import android.database.Cursor;

import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Learn implements RequestCallBackListener {
    /**
     * Single eager instance returned by shared(); its context, database and progress counters are
     * shared by every caller.
     */
    private static Learn _this = new Learn();
    private Context context;
    private String TAG = "@Learn";
    /**
     * Cell index to code, 37 entries, so each index 0–36 becomes one character: 12 → 'C' and 18 →
     * 'I'.
     */
    private char[] encodingMap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a'};
    /**
     * Reverse lookup filled by the constructor, so 'C' → 12.
     */
    private HashMap<Character, Integer> decodingMap = new HashMap<>();
    private LearnedDB ldb;
    /**
     * Progress of the current download; completedRows advances row by row in onRequestCallBack
     * while another thread can poll getCompletedPercentage.
     */
    private int totalRows = 0, completedRows = 0;

    private Learn() {
        for (int i = 0; i < encodingMap.length; i++)
            decodingMap.put(encodingMap[i], i);
    }


    public static Learn shared() {
        return _this;
    }

    public void initLearnDB(Context context) {
        ldb = new LearnedDB(context);
        this.context = context;
    }

    /**
     * True only when a sync time has been stored and more than 500 rows have a positive combined
     * score; a missing timestamp skips the query entirely.
     */
    public boolean isLearnedRowAvailable() {
        boolean isAvailable = false;
        String lastUpdatedAt = Util.shared().getValueByKey(context, "LASTLEARNEDUPDATED");
        if (lastUpdatedAt != null && !lastUpdatedAt.isEmpty()) {
            Cursor cursor = ldb.getLearnRows("SELECT COUNT(board) FROM learn WHERE (score+myscore)>0;");
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 500) {
                isAvailable = true;
            }
            cursor.close();
        }
        return isAvailable;
    }

    /**
     * Folds the cells in order into a 31-based polynomial hash, so the same layout always yields
     * the same key and the order of cells matters; long arithmetic wraps on overflow as Java
     * defines.
     */
    private long getCurrentStatusKey(int[] boardStatus) {
        long sum = 1125899906842597L; // a prime number
        for (int currentStone : boardStatus) sum = (31 * sum) + currentStone;
        return sum;
    }

    /**
     * Turns a comma list into the compact stored form, one encodingMap character per index:
     * "12,18" → "CI". Each part must parse as an index 0–36, or parseInt or the array access
     * throws.
     */
    private String encodeMove(String moveString) {
        String[] moves = moveString.split(",");
        moveString = "";
        for (int i = 0; i < moves.length; i++)
            moveString += encodingMap[Integer.parseInt(moves[i])];
        return moveString;
    }

    /**
     * Inverse of encodeMove: each character appends ",index" and the leading comma is cut, so "CI"
     * → "12,18". An empty input makes substring(1) throw.
     */
    private String decodeMove(String moveString) {
        char[] moves = moveString.toCharArray();
        moveString = "";
        for (int i = 0; i < moves.length; i++)
            moveString += "," + decodingMap.get(moves[i]);
        return moveString.substring(1);
    }

    /**
     * Logs the row count, then the board, move and combined score of each row.
     */
    private void showAllRecords() {
        Cursor cursor = ldb.getLearnRows("SELECT board,move,score+myscore FROM learn;");
        if (cursor != null) {

            Util.shared().printLog(TAG, "showAllRecords(): " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    long board = cursor.getLong(0);
                    String move = cursor.getString(1);
                    long score = cursor.getLong(2);
                    Util.shared().printLog(TAG, board + " " + move + " " + score);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
    }

    /**
     * A two-cell move is a step: the source holds player and the target is empty. Any other length
     * is read as a three-cell jump: the source holds player, the middle cell holds the opponent
     * and the landing cell is empty. For "CIO" (12,18,24), player 1 needs cell 12 = 1, cell 18 = 2
     * and cell 24 = 0.
     */
    private boolean isMovePossible(int player, String move, int[] boardStatus) {
        char[] moveArr = move.toCharArray();
        int[] moveMap = new int[moveArr.length];
        for (int i = 0; i < moveArr.length; i++)
            moveMap[i] = decodingMap.get(moveArr[i]);
        if (moveMap.length == 2) {
            if (boardStatus[moveMap[0]] == player && boardStatus[moveMap[1]] == 0)
                return true;
        } else {
            int opponent = player == 1 ? 2 : 1;
            if (boardStatus[moveMap[0]] == player && boardStatus[moveMap[2]] == 0 && boardStatus[moveMap[1]] == opponent)
                return true;
        }
        return false;
    }

    /**
     * Scans the stored moves for this board from the best combined score down and returns the
     * first one legal for player 1 in comma form, or "" when there is none.
     */
    public String getLearnedMove(int[] boardStatus) {
        String move = "";
        String query = "SELECT move FROM learn WHERE board=" + getCurrentStatusKey(boardStatus) + " ORDER BY (score+myscore) DESC;";
        Cursor cursor = ldb.getLearnRows(query);
        if (cursor != null && cursor.moveToFirst()) {
            boolean isFound = false;
            do {
                move = cursor.getString(0);
                // Rows may hold the comma form; it is encoded first because isMovePossible reads
                // one character per cell.
                if (move.contains(","))
                    move = encodeMove(move);
                if (isMovePossible(1, move, boardStatus)) {
                    move = decodeMove(move);
                    isFound = true;
                    break;
                }
            } while (cursor.moveToNext());
            // Every row was illegal, so the last move read must not be returned.
            if (!isFound) move = "";
        } else move = "";
        cursor.close();
        return move;
    }

    /**
     * Counts the move as played on boardStatus, then counts its mirror: cell i becomes 36 − i and
     * players 1 and 2 swap, so the same move is learned from the other side. Any failure, such as
     * an unparsable move, is printed and dropped.
     */
    public void learn(String move, int[] boardStatus) {

        try {
            long status = getCurrentStatusKey(boardStatus);
            String encodedMove = encodeMove(move);
            // Score -1 makes insertLearnedRow set myscore to 1; false means the (board, move) pair
            // already exists, so its myscore is raised instead.
            boolean isAdded = ldb.insertLearnedRow(status, encodedMove, -1);
            // if already available
            if (!isAdded) {
                String query = "UPDATE learn SET myscore=myscore+1 WHERE board=" + status + " AND move='" + encodedMove + "';";
                ldb.updateLearnRow(query);
            }

            //---- Add robot move, as opposite format
            String[] moves = move.split(",");

            // Mirrors each index: the step "12,18" becomes "24,18", and for a jump the middle cell
            // is mirrored too, so "12,18,24" becomes "24,18,12".
            move = "" + (36 - Integer.parseInt(moves[0]));
            if (moves.length > 2) move += "," + (36 - Integer.parseInt(moves[1]));
            move += "," + (36 - Integer.parseInt(moves[moves.length - 1]));
            int[] oppBoardStatus = new int[boardStatus.length];

            // Assumes exactly 37 cells (indices 0–36); empty cells stay 0 and owners 1 and 2 swap.
            for (int i = 0; i < boardStatus.length; i++)
                oppBoardStatus[36 - i] = (boardStatus[i] == 0) ? 0 : (boardStatus[i] == 1) ? 2 : 1;
            status = getCurrentStatusKey(oppBoardStatus);
            move = encodeMove(move);
            isAdded = ldb.insertLearnedRow(status, move, -1);
            // if already available
            if (!isAdded) {
                String query = "UPDATE learn SET myscore=myscore+1 WHERE board=" + status + " AND move='" + move + "';";
                ldb.updateLearnRow(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a sync only when online and when the last one was at least 1440 minutes (24 hours)
     * ago, uploading every row with a local count. Returns true once the request is sent, and
     * false when the sync is skipped or any step throws. The counters are reset first so progress
     * starts fresh.
     */
    public boolean updateRecords() {
        completedRows = 0;
        totalRows = 0;
        if (Util.shared().isConnectingToInternet(context)) {
            try {
                //---- Calculate minutes since last update
                long lastUpdatedMins = 1500;
                String lastUpdatedAt = Util.shared().getValueByKey(context, "LASTLEARNEDUPDATED");
                if (lastUpdatedAt != null && !lastUpdatedAt.isEmpty()) {
                    // A stamp 90 000 000 ms old gives 1500 minutes, which is enough to sync.
                    lastUpdatedMins = (System.currentTimeMillis() - Long.parseLong(lastUpdatedAt)) / 1000 / 60;
                    Util.shared().printLog(TAG + "-updateRecords()", "Last updated " + lastUpdatedMins + " minutes ago.");
                }
                //----  If more than 24Hours, update server and download new record
                if (lastUpdatedMins >= 1440) {
                    String data = "";
                    Cursor cursor = ldb.getLearnRows("SELECT board,move,myscore FROM learn WHERE myscore>0;");
                    if (cursor != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (cursor.moveToFirst()) {
                            do {
                                String board = cursor.getString(0);
                                String move = cursor.getString(1);
                                long myScore = cursor.getLong(2);
                                // Rows are sent as board,move,myscore joined by ';', e.g.
                                // "5,CI,2;7,OV,1"; the leading ';' is removed below.
                                stringBuilder.append(";" + board + "," + move + "," + myScore);
                            } while (cursor.moveToNext());
                        }
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(0);
                            data = stringBuilder.toString();
                        }
                    }
                    cursor.close();
                    // This object is passed as the listener, so the reply is handled by
                    // onRequestCallBack.
                    Util.shared().httpRequest(new String[]{"action", "data", "type"}, new String[]{"update_by_my_data", data, "json-multi"}, this, "updateRecords");
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Each element of the reply's "data" array is one SQL statement that is executed on its own.
     * The table is wiped only when at least one statement arrives, and a failing statement is
     * printed and skipped. The sync time is stored after the loop even for an empty array, which
     * starts the next 24-hour wait.
     */
    @Override
    public void onRequestCallBack(String callBackType, JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray jArray = jsonObject.getJSONArray("data");
                totalRows = jArray.length();
                if (totalRows > 0)
                    ldb.deleteAll();
                long startTS = System.currentTimeMillis();

                for (completedRows = 0; completedRows < totalRows; completedRows++) {
                    try {
                        ldb.insertMultipleRows(jArray.getString(completedRows));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Util.shared().printLog(TAG, "Elapsed Time: " + (System.currentTimeMillis() - startTS));
                Util.shared().setKeyValue(context, Context.MODE_PRIVATE, "LASTLEARNEDUPDATED", "" + System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Integer percentage of rows written: 250 of 1000 gives 25. It reports 100 whenever totalRows
     * is 0, which includes the time between updateRecords and the reply.
     */
    public int getCompletedPercentage() {
        if (totalRows != 0)
            return completedRows * 100 / totalRows;
        else
            return 100;
    }

}
