/*
 * Runs one online match screen, where the local player taps cells to select and move pieces and
 * the opponent's moves come either from FakePlayer or from socket messages. A tap goes through
 * onClick, which checks the target against AI.shared().move and hands the resulting path to
 * BoardController through visualizeMove. BoardController then calls back onMoveCompleted, which
 * ends the game, keeps the turn for another capture by the same piece, or calls changePlayer.
 * changePlayer flips the turn, clears the selection state, restarts the 60-tick clock and, after a
 * local turn, reports the collected path. A background thread ticks once a second on the UI
 * thread; after the opponent runs out of time it polls the opponent's last-seen status every tenth
 * tick. Dialog and chat dismissals come back through onAlertDismiss and
 * onChatBoxDismissedListener, which clear isAlertOpen.
 */
package com.alrorex.shologuti.online;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrorex.chat.ChatBoxDialog;
import com.alrorex.chat.ChatBoxDismissedListener;
import com.alrorex.helper.AlertCallBackListener;
import com.alrorex.helper.Config;
import com.alrorex.helper.MoveCompletedListener;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;
import com.alrorex.shologuti.online.timepass.FakePlayer;
import com.alrorex.socket.SocketHandler;
import com.alrorex.socket.SocketListener;

import org.json.JSONObject;

import java.util.regex.Pattern;

public class OnlineBoardActivity extends Activity implements SocketListener, View.OnClickListener, MoveCompletedListener, AlertCallBackListener, ChatBoxDismissedListener {

    private String TAG = "@OnlineBoardActivity";
    /**
     * Whose turn it is, 1 or 2; taps count only while it equals Board.shared().MY_PLAYER_ID.
     */
    private int currentPlayer = 1;
    /**
     * Index of the selected cell, or -1 for none; after a capture it is moved to the capturing
     * piece's new cell.
     */
    private int toggleSelectedCell = -1;
    /**
     * Cell where the piece that just captured now stands, or -1; onMoveCompleted looks up further
     * captures from it, and tapping it while selected ends the turn.
     */
    private int restrictedMovableId = -1;
    /**
     * True while one of the current player's pieces is selected, so the next tap is read as a
     * target cell.
     */
    private boolean isKillerSelected = false;
    /**
     * Passed to AI.shared().move; true for a fresh selection and false right after a capture,
     * while the same piece continues.
     */
    private boolean allowOneMove = false;
    /**
     * Stops the countdown and blocks taps; set by showChat and gameOver, cleared by dismissals and
     * changePlayer.
     */
    private boolean isTimerPaused = false;
    /**
     * True from the moment a path goes to BoardController until onMoveCompleted; it blocks taps,
     * and timer ticks are skipped while it is set.
     */
    private boolean isAnimating = false;
    /**
     * True while an alert or the chat is up; it blocks back presses and a second chat, and it
     * holds the overtime count.
     */
    private boolean isAlertOpen = false;
    private boolean isGameRunning = false;
    private boolean isTimeUp = false;
    /**
     * Ticks left in the current turn; it drops to -1 right after reaching 0, so the zero branch in
     * timer runs once per turn.
     */
    private int currentTime = 60;
    /**
     * Ticks counted after the opponent's clock ran out; every tenth one triggers a last-seen
     * request.
     */
    private int overTime = 0;
    private Thread gameTimer;
    private boolean isTimerCancelled = false;
    /**
     * Path or paths of the local turn, to be sent to the server; capture steps are joined with ';'
     * by visualizeMove.
     */
    private String movingPathForRemote = "";
    /**
     * Chat dialog, created on first use and then reused.
     */
    private ChatBoxDialog cbd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_board);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        Board.shared().initObjects(this);
        Board.shared().drawCourt();

        BoardController.shared().setMoveCompletedListener(this);
        Board.shared().updateTurnStatus(currentPlayer);
        Board.shared().updateScore();
        Board.shared().resetBoard(this);

        // The game is marked running and the clock started before the opponent source is set up,
        // so the first turn is timed from the start.
        isGameRunning = true;
        isTimeUp = false;
        timer();

        // In FakePlayer mode the chat button and its parent are hidden and FakePlayer receives
        // this activity; otherwise SocketHandler delivers events to onSocketReceived.
        if (FakePlayer.shared().enabled) {

            findViewById(R.id.btnChat).setVisibility(View.INVISIBLE);
            ((View) findViewById(R.id.btnChat).getParent()).setVisibility(View.INVISIBLE); // with its word
            FakePlayer.shared().updateDelegate(this);
            Util.shared().printLog(TAG, "**** Hide Chat option ****");

            FakePlayer.shared().takeFakeTurn();

        } else {

            SocketHandler.shared().updateHandler(OnlineBoardActivity.this, this);
            findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showChat();
                }
            });

        }
    }

    @Override
    public void onClick(View view) {

        // Taps are ignored during a pause, during an animation, or when it is not the local
        // player's turn.
        if (isTimerPaused || isAnimating) return;
        if (currentPlayer != Board.shared().MY_PLAYER_ID) return;

        int id = view.getId();

        ImageView icon;

        if (isKillerSelected) {

            // Tapping the selected piece deselects it. If that piece is also the one that just
            // captured, the turn ends there. Example: after a capture to cell 9, both
            // restrictedMovableId and toggleSelectedCell are 9, so tapping 9 sets endTurn and
            // calls changePlayer(1). With no capture pending, restrictedMovableId is -1, so
            // endTurn is false and the piece is only deselected.
            if (id == restrictedMovableId || id == toggleSelectedCell) {

                boolean endTurn = id == restrictedMovableId;

                Board.shared().normalizeHighLight(toggleSelectedCell, -1);

                try {

                    // Puts back the normal icon for the current player; the exception is ignored
                    // if the cell has no ImageView as its first child.
                    icon = (ImageView) Board.shared().cells[id].getChildAt(0);
                    icon.setImageResource(currentPlayer == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                } catch (Exception e) {
                }

                isKillerSelected = false;
                restrictedMovableId = -1;
                allowOneMove = true;


                if (endTurn) {

                    changePlayer(1);
                }

            } else if (id == toggleSelectedCell) {

                Board.shared().normalizeHighLight(toggleSelectedCell, -1);

                try {

                    icon = (ImageView) Board.shared().cells[id].getChildAt(0);
                    icon.setImageResource(currentPlayer == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);

                } catch (Exception e) {
                }

                isKillerSelected = false;
                toggleSelectedCell = -1;
                allowOneMove = true;

            } else if (Board.shared().currentState[id] == 0) {

                // The returned value decides the case: -1 is handled as a plain move, -2 and -3
                // are refusals, and any other value is taken as the landing cell of a capture.
                int toCell = AI.shared().move(currentPlayer, allowOneMove, Board.shared().cells, toggleSelectedCell, id);

                if (toCell == -1) {

                    // A plain move clears the whole selection before animating, so onMoveCompleted
                    // sees restrictedMovableId at -1 and passes the turn.
                    Board.shared().normalizeHighLight(toggleSelectedCell, id);
                    toggleSelectedCell = -1;
                    isKillerSelected = false;
                    allowOneMove = true;

                    visualizeMove();

                } else if (toCell == -2) {

                    // After a refusal the selection stays, so the player can pick another target.
                    Toast.makeText(this, "Can not be moved", Toast.LENGTH_LONG).show();

                } else if (toCell == -3) {

                    Toast.makeText(this, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();

                } else {

                    // restrictedMovableId is set before the move is animated, because
                    // onMoveCompleted reads it to look for another capture. isKillerSelected stays
                    // true, so the next tap acts on the same piece, and allowOneMove false goes
                    // into the next move check.
                    Board.shared().normalizeHighLight(toggleSelectedCell, id);
                    restrictedMovableId = toCell;

                    visualizeMove();

                    toggleSelectedCell = restrictedMovableId;
                    allowOneMove = false;
                }

            } else {

                // The target cell is occupied and is not the selected piece.
                Toast.makeText(this, "Can not be moved here", Toast.LENGTH_LONG).show();
            }

        } else if (Board.shared().currentState[id] == currentPlayer) {

            // Nothing was selected, and the tapped cell holds one of the current player's pieces,
            // so it becomes the selection.
            allowOneMove = true;
            isKillerSelected = true;
            toggleSelectedCell = id;

            Board.shared().highLight(toggleSelectedCell, !(restrictedMovableId == -1));

            try {

                icon = (ImageView) ((LinearLayout) view).getChildAt(0);
                icon.setImageResource(Board.shared().selectedGutiIcon);
            } catch (Exception e) {
            }
        }

        // Hints are refreshed after every tap that passes the guards, including taps that only
        // showed a message.
        Board.shared().showHints(isKillerSelected);
    }

    private void visualizeMove() {

        // A path with more than two comma-separated parts is appended after ';', and a shorter one
        // replaces what was stored. Example: "3,7" replaces the stored path; "3,7,11" on an empty
        // store gives ";3,7,11", and a second capture adds ";11,15,19".
        if (AI.shared().movingPath.split(",").length > 2) {

            movingPathForRemote += ";" + AI.shared().movingPath;

        } else {

            movingPathForRemote = AI.shared().movingPath;
        }

        // The flag is set before completeMove, so taps and clock ticks wait until onMoveCompleted
        // clears it.
        isAnimating = true;
        BoardController.shared().completeMove(currentPlayer, AI.shared().movingPath);
    }

    protected void changePlayer(int moveState) {

        // Read before the flip, so it tells whether the turn that just ended was the local
        // player's.
        boolean isMyTurn = (currentPlayer == Board.shared().MY_PLAYER_ID);

        currentPlayer = currentPlayer == 1 ? 2 : 1;
        Board.shared().updateTurnStatus(currentPlayer);

        this.restrictedMovableId = -1;
        this.toggleSelectedCell = -1;
        this.isKillerSelected = false;
        this.allowOneMove = true;

        // Each turn gets 60 one-second timer ticks, and the clock is no longer up.
        currentTime = 60;
        isTimeUp = false;
        isTimerPaused = false;

        Board.shared().showHints(isKillerSelected);

        // Only the end of a local turn is reported, to FakePlayer or to the server with the path
        // under both "move" and "board". The stored path is then cleared for the next turn.
        if (isMyTurn) {

            if (FakePlayer.shared().enabled) {

                FakePlayer.shared().takeFakeTurn();

            } else {

                SocketHandler.shared().sendRequest(this, "move_taken", new String[]{"action", "move", "board"}, new String[]{"move_taken", movingPathForRemote, movingPathForRemote});

            }

            movingPathForRemote = "";
        }
    }

    private void gameOver() {

        // The thread is interrupted, so its sleep throws and its loop ends.
        if (gameTimer != null) {
            try {
                gameTimer.interrupt();
                gameTimer = null;
            } catch (Exception e) {
            }
        }

        isTimerPaused = true;
        isGameRunning = false;
        // gameOver runs from onMoveCompleted before any changePlayer, so currentPlayer is still
        // the player who made the last move, and that player is shown as the winner.
        String message = currentPlayer == Board.shared().MY_PLAYER_ID ? "Congratulation !!\n\nYou have won this game." : "You have lost this game";

        isAlertOpen = true;
        // Named "GameOver", so its Ok button reaches onAlertDismiss as code 3.
        Util.shared().showAlertDialog(this, "Gave Over !!!", message, "Ok", null, this, "GameOver");
    }





    @Override
    public void onMoveCompleted(int gameInfo) {

        isAnimating = false;

        // A gameInfo of 16 is handled as the end of the game; every other value goes on to the
        // turn logic.
        if (gameInfo == 16) {

            gameOver();

        } else if (restrictedMovableId != -1) {

            // killingMove[restrictedMovableId] has two halves of equal length: entry i is read as
            // landingCell and entry i + half as jumpedCell. A pair counts only when landingCell is
            // empty and jumpedCell holds the other player's guti. One such pair keeps the turn. With
            // length 4, the pairs are (0,2) and (1,3).
            boolean isSafeToChang = true;

            // another kill from the same guti keeps the turn
            for (int i = 0; i < AI.shared().killingMove[restrictedMovableId].length / 2; i++) {

                int jumpedCell = AI.shared().killingMove[restrictedMovableId][i + (AI.shared().killingMove[restrictedMovableId].length / 2)];
                int landingCell = AI.shared().killingMove[restrictedMovableId][i];

                // A pair whose landing cell is occupied cannot be a capture, so it is skipped.
                if (Board.shared().currentState[landingCell] != 0) continue;

                // The jumped cell must hold the other player's piece. Example: with currentPlayer
                // 1, an empty landing cell and a jumped cell in state 2 clears isSafeToChang, and
                // the turn is kept.
                if (!(Board.shared().currentState[jumpedCell] == currentPlayer || Board.shared().currentState[jumpedCell] == 0)) {

                    isSafeToChang = false;
                    break;
                }
            }

            if (isSafeToChang) {

                // Blocks the calling thread for half a second before passing the turn.
                Util.shared().sleep(500);
                changePlayer(2);

            } else {

                // The turn is kept: the capturing piece is selected again and highlighted as the
                // only piece allowed to move.
                toggleSelectedCell = restrictedMovableId;
                Board.shared().highLight(restrictedMovableId, restrictedMovableId != -1);
            }

        } else {
            // No capture is pending, so any completed move passes the turn.
            changePlayer(3);
        }
    }


    private void opponentLeftGame() {

        // isTimerCancelled ends the timer loop at its next check; isGameRunning false lets the
        // later onBackPressed leave without asking.
        isTimerPaused = false;
        isGameRunning = false;
        isTimerCancelled = true;
        isAlertOpen = true;

        Util.shared().showAlertDialog(this, "Info", "Unfortunately opponent player left the game.\n\nPlease try with other players.", "Ok", null, this, "OpponentLeft");
    }



    private void updateForRemoteOpponentTurn(final String data) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The glue is quoted, so it is matched as literal text rather than as a regex.
                    String[] comps = data.split(Pattern.quote(SocketHandler.shared().glue));
                    int action = Integer.parseInt(comps[0]);

                    // An action of 5 is read as a move whose path is in the third field, and it is
                    // animated for Match.shared().game.opserial. Any other action is handled as
                    // the opponent leaving. A short or non-numeric message only prints its
                    // exception.
                    if (action == 5) {

                        String boardData = comps[2];
                        isAnimating = true;

                        BoardController.shared().completeMove(Match.shared().game.opserial, boardData);

                    } else {

                        opponentLeftGame();
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }

    private void opponentLastSeen(String data) {

        try {

            JSONObject jsonObject = new JSONObject(data);

            jsonObject = jsonObject.getJSONObject("info");
            double lastSeenTime = jsonObject.getDouble("last_seen");

            // Only a value above 1.0 ends the game; for example 1.5 does and 1.0 does not. A
            // missing "info" or "last_seen" key only prints the exception.
            if (lastSeenTime > 1.0) {
                opponentLeftGame();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }



    private void addChat(final String data) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    String[] args = data.split(Pattern.quote(SocketHandler.shared().glue));

                    // The fields are token, message text and photo id, in that order; a missing
                    // field or a non-numeric photo id is caught below.
                    String opponentToken = args[0];
                    String message = args[1];
                    int photoId = Integer.parseInt(args[2]);

                    // Messages from any token but the current opponent's are dropped. If the chat
                    // is closed, it is opened instead and shows this message in the stored history.
                    if (opponentToken.equals(Match.shared().game.optoken)) {

                        if (cbd != null && cbd.isShowing()) {

                            cbd.addMessage(opponentToken, Config.TOKEN, message, photoId);

                        } else {

                            showChat();
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }

    private void showChat() {

        // Only one dialog at a time: the chat does not open over an alert or over itself.
        if (isAlertOpen || (cbd != null && cbd.isShowing())) return;

        // The clock is paused while the chat is open; onChatBoxDismissedListener clears both flags
        // again.
        isTimerPaused = true;
        isAlertOpen = true;

        // The dialog is built once per activity and then reused; each opening reloads its history.
        if (cbd == null) {

            cbd = new ChatBoxDialog(this, this, false);
        }
        cbd.initialize(Match.shared().game.optoken);

        cbd.show();
    }

    @Override
    public void onSocketReceived(String socketName, String data) {

        Util.shared().printLog(TAG, socketName + "; " + data);

        int type = -1;

        try {

            // Socket names are first mapped to a number; a name not listed keeps -1 and is only
            // logged.
            switch (socketName) {

                case "onGutiMoved":
                    type = 0;
                    break;

                case "update_score":
                    type = 1;
                    break;

                case "move_taken":
                    type = 2;
                    break;

                case "your_turn":
                    type = 3;
                    break;

                case "opponent_left_game":
                    type = 4;
                    break;

                case "opponent_lastseen":
                    type = 5;
                    break;

                case "chat_received":
                    type = 6;
                    break;
            }

            switch (type) {

                case 0:
                    // data must be a decimal integer; otherwise the catch below swallows the
                    // error. The move is completed on the UI thread.
                    final int gameInfo = Integer.parseInt(data);
                    // Cases 0, 3, 4 and 6 run their work on the UI thread; the other cases run on
                    // the calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            onMoveCompleted(gameInfo);
                        }
                    });
                    break;

                case 1:
                    Board.shared().updateScore();
                    break;

                case 2:
                    Util.shared().printLog(TAG, socketName);
                    break;

                case 3:
                    updateForRemoteOpponentTurn(data);
                    break;

                case 4:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            opponentLeftGame();
                        }
                    });
                    break;

                case 5:
                    opponentLastSeen(data);
                    break;

                case 6:
                    addChat(data);
                    break;

                default:
                    Util.shared().printLog(TAG, socketName);
                    break;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onAlertDismiss(String dialogName, String buttonName) {

        // Cleared first, because onBackPressed returns at once while isAlertOpen is true, and
        // several of the codes below call it.
        isAlertOpen = false;
        String id = dialogName + ":" + buttonName;

        int code = -1;

        // Dialog name and button are joined as "name:button"; any pair not listed falls to the
        // default case and is only logged.
        switch (id) {

            case "OpponentLeft:Ok":
                code = 2;
                break;

            case "GameOver:Ok":
                code = 3;
                break;

            case "Game:Resume":
                code = 4;
                break;

            case "LeaveOnlineBoard:Yes":
                code = 0;
                break;

            case "LeaveOnlineBoard:No":
                code = 1;
                break;
        }

        switch (code) {

            case 2:

                // With the game no longer running, onBackPressed leaves at once instead of asking
                // again.
                isGameRunning = false;
                onBackPressed();
                break;

            case 3:

                // gameOver runs before changePlayer, so a winning local move was never reported;
                // it is sent here before leaving.
                if (currentPlayer == Board.shared().MY_PLAYER_ID) {

                    if (FakePlayer.shared().enabled) {

                        FakePlayer.shared().stopFakeTimer();
                    } else {

                        SocketHandler.shared().sendRequest(this, "move_taken", new String[]{"action", "move", "board"}, new String[]{"move_taken", movingPathForRemote, movingPathForRemote});
                    }
                }

                onBackPressed();
                break;

            case 4:
                isTimerPaused = false;
                break;

            case 0:
                // isGameRunning goes false before onBackPressed, so the screen closes instead of
                // showing the warning again. The opponent source is told first: the fake timer
                // stops, or a left_game status goes to the server.
                isGameRunning = false;
                Match.shared().resetGame();


                if (FakePlayer.shared().enabled) {

                    FakePlayer.shared().stopFakeTimer();

                } else {

                    SocketHandler.shared().sendRequest(null, "", new String[]{"action", "status"}, new String[]{"left_game", "" + 5});
                }

                onBackPressed();
                break;

            case 1:
                isTimerPaused = false;
                break;

            default:
                Util.shared().printLog(TAG, id);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        if (isAlertOpen) return;

        // While a game runs, a back press shows a confirmation whose "No" and "Yes" buttons reach
        // onAlertDismiss as codes 1 and 0.
        if (isGameRunning) {

            isAlertOpen = true;
            Util.shared().showAlertDialog(this, "Warning", "Game is not over yet.\n\nDo you really want to leave this game ?", "No", "Yes", this, "LeaveOnlineBoard");
            return;
        }

        // Both the flag and the interrupt are set, since the timer loop checks both.
        isTimerCancelled = true;

        if (gameTimer != null) {
            try {
                gameTimer.interrupt();
                gameTimer = null;
            } catch (Exception e) {
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Closed without back press (e.g. rotation): the timer stops with the screen.
        isTimerCancelled = true;
        if (gameTimer != null) gameTimer.interrupt();
        super.onDestroy();
    }

    @Override
    public void onChatBoxDismissedListener() {

        isAlertOpen = false;
        isTimerPaused = false;
    }

    private void timer() {

        // An older thread is interrupted first, so only one timer ticks.
        if (gameTimer != null) {
            try {
                gameTimer.interrupt();
                gameTimer = null;
            } catch (Exception e) {
            }
        }

        gameTimer = new Thread() {
            @Override
            public void run() {

                try {

                    // An interrupt during sleep throws InterruptedException, which the empty catch
                    // turns into the end of the thread.
                    while (!this.isInterrupted() && !isTimerCancelled) {

                        Thread.sleep(1000);

                        // Ticks that fall during an animation are dropped, not counted later.
                        if (isAnimating) continue;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isTimerPaused) {

                                    if (!isTimeUp) {

                                        // Example: starting at 60, the 60th tick shows 0 on the
                                        // counter, and the zero branch then sets -1. If the local
                                        // player is the one out of time, the value keeps falling
                                        // below zero, and the counter stays at 0.
                                        currentTime--;

                                        if (currentTime >= 0) Board.shared().setCounter(currentTime);
                                    }

                                    if (currentTime == 0) {

                                        overTime = 0;
                                        currentTime--;

                                        // Only the opponent running out of time sets isTimeUp,
                                        // which stops the countdown and starts the overtime count.
                                        if (currentPlayer != Board.shared().MY_PLAYER_ID) isTimeUp = true;
                                        Util.shared().printLog(TAG, overTime + ": " + isTimeUp);
                                    }

                                    // Overtime counts only while no alert or chat is showing.
                                    if ((isTimeUp && !isAlertOpen) && (cbd == null || !cbd.isShowing())) {

                                        overTime++;
                                        // Example: on overtime ticks 10 and 20 a last-seen request
                                        // goes out; the reply arrives as "opponent_lastseen" and
                                        // is handled by opponentLastSeen.
                                        if (overTime % 10 == 0) {

                                            if (currentPlayer != Board.shared().MY_PLAYER_ID) {

                                                SocketHandler.shared().sendRequest(OnlineBoardActivity.this, "opponent_lastseen", new String[]{"action"}, new String[]{"opponent_lastseen"});
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        };
        gameTimer.start();
    }
}
