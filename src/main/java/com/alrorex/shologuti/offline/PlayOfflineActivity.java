/*
 * Runs an offline game on a 37-cell board: either a person (player 2) against a robot (player 1),
 * or two people sharing the device. The board is kept in gb.currentState, where 0 is an empty cell
 * and 1 or 2 is that player's guti. Taps or drags, chosen by Config.MOVING_METHOD, are checked by
 * AI.shared().move, whose result marks a plain move, a rejected move, or a cell that must keep
 * capturing. completeMove sets animatingMove, which blocks input and skips clock ticks until
 * onGutiMoved clears it and decides whether the turn passes or the game ends. A background thread
 * posts a clock tick to the UI thread once a second, and unfinished games are stored as
 * "player:state" under one key per mode.
 */
package com.alrorex.shologuti.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.R;

/**
 * The message and manual dialogs are built with this activity as their listener. onActionCompleted
 * matches the same button labels that showMessageDialog is given, so a renamed label must change
 * in both places.
 */
public class PlayOfflineActivity extends Activity implements CustomListener {

    /**
     * Static, so the value is shared across instances. ROBOT equals 1, so the default starts a
     * robot game unless other code sets HUMAN before the activity is created.
     */
    public static int PLAYER_MODE = 1;
    public static  int ROBOT = 1;
    public static  int HUMAN = 2;

    /**
     * The side played by the person on this device. startGame sets it to 2 against the robot and
     * to 1 with two players. Every "Your Turn" label and every robot-mode input check compares it
     * with currentPlayerId.
     */
    public static int MY_PLAYER_ID = 1;

    private String TAG="PlayOfflineActivity";
    private TextView currentPlayer;
    private ImageView currentPlayerIcon;
    /**
     * The side whose turn it is, 1 or 2. changePlayer flips it, while startGame and
     * resumePreviousGame set it directly.
     */
    private int currentPlayerId;
    private TextView hints;
    private GameBoard gb;
    /**
     * One layout per board cell, indexed like gb.currentState, so a cell index found from a view
     * is also its state index.
     */
    public LinearLayout cells[];
    private boolean isGameRunning;
    /**
     * Seconds left in the current turn. changePlayer refills it to myTime, and the timer drops it
     * to -1 once a timeout has been handled so that the handling runs only once.
     */
    private int currentTime;
    /**
     * While true, the clock does not count down and taps, drag starts and drops are ignored.
     * Dialogs set it, and their answers or a change of player clear it.
     */
    private boolean pauseTimer;
    private Thread timerTread;

    /**
     * Timeouts the person has had in the current turn. changePlayer resets it to 0, and a second
     * timeout offers only defeat.
     */
    private int extraTimeCount = 0;
    /**
     * Collects the paths of steps that covered more than two cells. While it is non-empty,
     * onGutiMoved keeps the turn with the capturing guti instead of handing it over.
     */
    private String movingPathForRemote = "";
    /**
     * Per-turn allowance in seconds: 45 while full-screen ads are due, otherwise 60. The "Watch
     * Ad" answer raises it to 60.
     */
    private int myTime = 60;
    /**
     * Passed to AI.move. It is true for an ordinary step and false while a capture chain is under
     * way, and every reset of the selection or the turn sets it back to true.
     */
    private boolean allowOneMove;

    /**
     * Cell of the guti that has just captured, or -1. While it is set, only that guti may move,
     * and tapping it again ends the turn. onGutiMoved checks from this cell whether another
     * capture is open.
     */
    private int restrictedMovableId;
    /**
     * A single marker view. During drags it is added to an empty cell on enter and removed on exit
     * or drop, so it never sits in two cells at once.
     */
    private ImageView foot;
    /**
     * Tap mode only: true once a guti is selected, so the next tap picks its target.
     */
    private boolean killerSelected = false;
    /**
     * Cell of the selected or dragged guti, or -1 when there is none. It also picks the drag-mode
     * hint text.
     */
    private int selectedCellNumber = -1;
    /**
     * Set while the manual dialog is open. The clock keeps ticking but does not count down until
     * "Manual Dismissed" arrives.
     */
    private boolean isManualVisible;
    /**
     * True from completeMove until onGutiMoved. It blocks taps and drag starts and makes the timer
     * skip its ticks.
     */
    private boolean animatingMove;

    //for levels
    private TextView levels[] = new TextView[4];
    /**
     * Shows the chosen level, coloured with that level's entry in levelColors.
     */
    private TextView selectedLevel;

    /**
     * The starting values are replaced from colour resources in robot mode, the only mode that
     * reads this array.
     */
    private int levelColors[] = {5036388, 16437366, 5949690, 5788886};
    /**
     * At most one message dialog is kept. onResume and startGame keep the clock paused while it is
     * showing.
     */
    private MessageDialog md;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_offline);

        currentPlayer = (TextView) findViewById(R.id.currentPlayer);
        currentPlayerIcon = (ImageView) findViewById(R.id.currentPlayerIcon);
        hints = (TextView) findViewById(R.id.hints);
        isManualVisible = false;
        // initBoard runs first because it may open the saved-match offer. startGame then sees that
        // offer through md and keeps the clock paused.
        initBoard();
        initControls();
        startGame();


        if(PLAYER_MODE ==ROBOT) {
            Toast.makeText(this, "Click on Level to change", Toast.LENGTH_SHORT).show();

            levels[0] = (TextView) findViewById(R.id.level0);
            levels[1] = (TextView) findViewById(R.id.level1);
            levels[2] = (TextView) findViewById(R.id.level2);
            levels[3] = (TextView) findViewById(R.id.level3);

            // The resource colours overwrite the array before any label uses it.
            levelColors[0] = getResources().getColor(R.color.color_level_0);
            levelColors[1] = getResources().getColor(R.color.color_level_1);
            levelColors[2] = getResources().getColor(R.color.color_level_2);
            levelColors[3] = getResources().getColor(R.color.color_level_3);

            // The fourth level is hidden unless learned data is available, though its click
            // handler is still attached below.
            if (Learn.shared().isLearnedRowAvailable() == false) {
                levels[3].setVisibility(View.INVISIBLE);
            }

            selectedLevel = (TextView) findViewById(R.id.labelLevel);
            selectedLevel.setText("Level " + Config.EXPERTISE_LEVEL);
            selectedLevel.setTextColor(levelColors[Config.EXPERTISE_LEVEL]);

            for (int i = 0; i < levels.length; i++) {
                // Replacing each label's layout id with its index lets the shared handler read the
                // level straight from v.getId(). For example, tapping the third label gives id 2
                // and "Level 2". The robot's next move uses the new level, because changePlayer
                // reads Config.EXPERTISE_LEVEL each time.
                levels[i].setId(i);
                levels[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Config.EXPERTISE_LEVEL = v.getId();
                        selectedLevel.setText("Level " +Config.EXPERTISE_LEVEL);
                        selectedLevel.setTextColor(levelColors[Config.EXPERTISE_LEVEL]);
                    }
                });
            }
        }else{
            // Two-player games have no level to pick.
            findViewById(R.id.levelPanel).setVisibility(View.GONE);
        }
    }
    @SuppressLint("HandlerLeak")
    @Override
    protected void onResume() {
        super.onResume();
        // An open message dialog keeps the clock paused until it is answered.
        pauseTimer = md != null && md.isShowing();

        // Ad setup is posted to the main thread's queue, so it runs after onResume returns rather
        // than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AdManager.shared().init(PlayOfflineActivity.this);
                AdManager.shared().loadAndShowBannerAd(PlayOfflineActivity.this, Config.SHOW_AD, TAG + ":onResume()");
                AdManager.shared().showInterstitialAd(PlayOfflineActivity.this, -1, 0);
            }
        });

        // If a banner is already loaded, the side panels get their loaded-banner layout at once.
        if(AdManager.shared().isBannerAdLoaded())
            onBannerAdAdLoaded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onDisplayHide();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Ends the App Indexing view action that onStart began, using an action built the same
        // way.
        FirebaseUserActions.getInstance().end(getIndexApiAction());
        onDisplayHide();
    }



    @Override
    public void onBackPressed() {
        // Pausing first stops the countdown while the dialog below is open or while the activity
        // finishes.
        pauseTimer = true;
        // terminateGame and the "Defeated" and "End Game" answers all clear isGameRunning and then
        // call back here, so they reach this closing branch.
        if (isGameRunning == false) {
            //go back to home

            try {
                // Any error from the ad call is ignored, so it cannot stop the screen from
                // closing.
                if(AdManager.shared().shouldShowFullScreenAd()) {
                    AdManager.shared().showInterstitialAd(this, -1,0);
                }
            }catch(Exception ex){

            }
            stopTimer();
            this.finish();
        } else {
            // The answers arrive in onActionCompleted. "Continue" unpauses, "Play Later" saves and
            // then terminates, and "Terminate" deletes the save and then terminates.
            showMessageDialog("Info", new String[]{"Continue", "Play Later", "Terminate"}, "Game is still running. Do you want to play later or terminate this game ?");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onDisplayHide();
        // Interrupting the clock thread makes its sleep throw, which ends its loop.
        stopTimer();

    }

    /**
     * Interrupting wakes the thread from its one-second sleep so its loop breaks. Errors from
     * either step are ignored, and isGameRunning is cleared in every case.
     */
    private void stopTimer() {
        try {
            if (timerTread != null && timerTread.isAlive()) {
                timerTread.interrupt();
            }
        } catch (Exception e) {
        }
        try {
            timerTread.stop();
            timerTread = null;
        } catch (Exception ex) {
        }
        isGameRunning = false;
    }

    /**
     * Resets turn and selection state, builds the cells, and loads and draws the starting layout.
     * Only then does it check for a saved match, because resuming overwrites the drawn state.
     */
    private void initBoard() {

        currentTime = 0;
        allowOneMove = true;
        restrictedMovableId = -1;
        killerSelected = false;
        currentPlayerId = 1;
        // Sized to the 37 entries read from INIT_STATE and from saved games.
        cells = new LinearLayout[37];

        gb = new GameBoard(this);
        gb.drawCourt(PlayOfflineActivity.this);
        gb.initCells(cells);

        // Created once here and reused for every drag.
        foot = new ImageView(PlayOfflineActivity.this);
        foot.setImageResource(R.drawable.foot);

        showHints();

        initState();
        updateBoard();

        checkForSavedGames();

    }

    private void initControls() {
        animatingMove = false;

        findViewById(R.id.helpManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Freezes the countdown until the dialog reports "Manual Dismissed".
                isManualVisible = true;

                ManualDialog manualDialog = new ManualDialog(PlayOfflineActivity.this, PlayOfflineActivity.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(manualDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                manualDialog.getWindow().setAttributes(lp);
                manualDialog.show();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as the system one.
                onBackPressed();
            }
        });

    }

    private void initState() {
        // INIT_STATE holds one digit per cell, separated by commas. Subtracting '0' turns each
        // digit character into its number, so '2' becomes 2. At least 37 entries are needed, or
        // the loop throws.
        String[] states = AI.shared().INIT_STATE.split(",");
        for (int i = 0; i < 37; i++) {
            gb.currentState[i] =  states[i].charAt(0) - '0';
        }
    }


    /**
     * Runs for "New Game": it clears the log, reloads the start layout and restarts the clock.
     */
    private void startNewGame() {
        gb.clearLog();
        initState();
        updateBoard();
        startGame();
    }

    /**
     * In robot mode the person, as player 2, moves first; with two players, player 1 does.
     */
    private void startGame() {
        if(PLAYER_MODE == ROBOT) {
            currentPlayerId = 2;
            MY_PLAYER_ID = 2;
        } else MY_PLAYER_ID = 1; // two players: "Your Turn" is player 1's, whatever a robot game left
        gb.setStatus(0,0);

        // The timeout dialog later offers an ad to reach 60 only when this shorter 45-second
        // allowance is in force.
        myTime = 45;
        if(AdManager.shared().shouldShowFullScreenAd() == false) {myTime = 60;}

        isGameRunning = true;
        // The saved-match offer, if open, keeps the clock paused until it is answered.
        pauseTimer = md != null && md.isShowing();

        // Clears any capture chain left over from a previous game.
        restrictedMovableId = -1;
        allowOneMove = true;
        currentTime = myTime;

        // timer() interrupts any clock thread already running before it starts a new one.
        timer();

        if (currentPlayerId == MY_PLAYER_ID) {
            currentPlayer.setText("Your Turn");
        } else {
            currentPlayer.setText("Opponet's Turn");
        }

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }

    }


    /**
     * Saves only a game in progress: both colours must still be on the board, and the layout must
     * differ from INIT_STATE. Otherwise any old save is removed. The value is the side to move, a
     * colon, then the state string that resumePreviousGame later splits on commas. Each mode has
     * its own key, so robot and two-player saves never overwrite each other.
     */
    private void saveGame() {
        String state = gb.getCurrentState();
        boolean hasTwoGutis = state.contains("1") && state.contains("2");
        boolean notInitialGame =  state.equals(AI.shared().INIT_STATE) == false;

        if (hasTwoGutis && notInitialGame) {
            String data = currentPlayerId + ":" + state;
            if(PLAYER_MODE == ROBOT) {
                Util.shared().setKeyValue(this, 0, "ROBOT_GAME_SAVE_STATE", data);
            }else{
                Util.shared().setKeyValue(this, 0, "HUMAN_GAME_SAVE_STATE", data);
            }
        } else {
            deleteSavedGame();
        }

    }

    /**
     * Writes null under the current mode's key. checkForSavedGames treats a null value as no save.
     */
    private void deleteSavedGame() {
        if(PLAYER_MODE == ROBOT) {
            Util.shared().setKeyValue(this, 1, "ROBOT_GAME_SAVE_STATE", null);
        }else{
            Util.shared().setKeyValue(this, 1, "HUMAN_GAME_SAVE_STATE", null);
        }
    }

    /**
     * Rebuilds each cell's contents from gb.currentState and re-attaches input handling for the
     * current moving method. Any wholesale change of state is followed by a call here.
     */
    protected void updateBoard() {
        for (int iCell = 0; iCell < cells.length; iCell++) {
            cells[iCell].removeAllViews();
            if (gb.currentState[iCell] > 0) {

                addImageToCell(iCell);

            }

            {
                if (Config.MOVING_METHOD == 0) {
                    cells[iCell].setClickable(true);
                    // Tap mode relies on each cell's id equalling its index, which myClickListener
                    // reads back.
                    cells[iCell].setId(iCell);
                    cells[iCell].setOnClickListener(myClickListener);
                } else {
                    // Drag mode finds the cell by comparing the view against cells, not by its id.
                    cells[iCell].setOnDragListener(myOnDragListener);
                }
            }
        }
    }

    private void addImageToCell(int iCell) {
        ImageView iv = new ImageView(this);
        // The guti's view id is its owner, 1 or 2. MyTouchListener compares it with
        // currentPlayerId so that only the side to move can be dragged.
        iv.setId(gb.currentState[iCell]);
        if (Config.MOVING_METHOD == 1) {
            iv.setOnTouchListener(new MyTouchListener());
        }
        iv.setImageResource(gb.currentState[iCell] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
        cells[iCell].addView(iv);
    }

    /**
     * Tap-mode handler. A first tap on one's own guti selects it. A second tap unselects it if it
     * lands on the same guti, or asks AI.move to play if it lands on an empty cell. During a
     * capture chain, tapping the capturing guti ends the turn.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int iCell = view.getId();

            // Taps are ignored while the clock is paused, after the game has ended, or while a
            // move is animating.
            if (pauseTimer == false && isGameRunning && animatingMove == false) {
                // With two players, both sides tap on one device. Against the robot, only the
                // person's turn accepts taps.
                if ((PLAYER_MODE == HUMAN) || (currentPlayerId == MY_PLAYER_ID)) {
                    if (killerSelected == true) {
                        if (iCell == restrictedMovableId) { // tapping the restricted guti again ends the turn

                            gb.normalizeHighLight();
                            try {
                                ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(gb.currentState[iCell] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                            } catch (Exception ex) {
                            }

                            killerSelected = false;
                            restrictedMovableId = -1;
                            allowOneMove = true;

                            changePlayer(2);
                        } else if (iCell == selectedCellNumber) { //unselect

                            gb.normalizeHighLight();
                            try {
                                ((ImageView) cells[selectedCellNumber].getChildAt(0)).setImageResource(gb.currentState[iCell] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                            killerSelected = false;
                            selectedCellNumber = -1;
                            allowOneMove = true;

                        } else if (gb.currentState[iCell] == 0) { // target is empty

                            // Returns -1 for a move without a capture, -2 or -3 for rejected
                            // moves, and otherwise the cell that must go on capturing. In that
                            // last case killerSelected stays true, so the next tap on an empty
                            // cell continues from that cell.
                            int killingCell = AI.shared().move(currentPlayerId, allowOneMove, cells, selectedCellNumber, iCell);
                            if (killingCell == -1) { // moved without a kill
                                gb.normalizeHighLight();
                                try {
                                    ((ImageView) cells[selectedCellNumber].getChildAt(0)).setImageResource(gb.currentState[selectedCellNumber] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                selectedCellNumber = -1;
                                killerSelected = false;
                                allowOneMove = true;
                                visualizeMove();
                            } else if(killingCell == -2){
                               Toast.makeText(PlayOfflineActivity.this, "Can not be moved", Toast.LENGTH_LONG).show();
                            } else if(killingCell == -3) {
                                Toast.makeText(PlayOfflineActivity.this, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();

                            } else { //killing is possible

                                gb.normalizeHighLight();
                                visualizeMove();

                                // The returned cell becomes both the only movable guti and the
                                // current selection.
                                restrictedMovableId = killingCell;
                                selectedCellNumber = restrictedMovableId;
                                allowOneMove = false;

                                //extend the time adding time
                                currentTime+=20;
                                // For example, with myTime 45 and 30 seconds left, 30 + 20 gives
                                // 50, which is capped back to 45.
                                if(currentTime>myTime) currentTime = myTime;
                            }
                        } else {
                            Toast.makeText(PlayOfflineActivity.this, "Can not be moved here", Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // With nothing selected, only the side to move can pick a guti. Its icon
                        // becomes foot to mark the selection, and highLight is told whether a
                        // capture chain is in progress.
                        if (gb.currentState[iCell] == currentPlayerId) {

                            allowOneMove = true;
                            killerSelected = true;
                            selectedCellNumber = iCell;
                            gb.highLight(selectedCellNumber, restrictedMovableId != -1);
                            try {

                                ((ImageView) ((LinearLayout) view).getChildAt(0)).setImageResource(R.drawable.foot);
                            } catch (Exception ex) {

                            }
                        }
                    }

                    showHints();
                }
            }
        }
    };

    /**
     * Drag-mode starter on each guti view. It checks ownership and any capture restriction, then
     * on a press starts a drag whose local state is the guti view itself, which the drop handler
     * reads back with getLocalState.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (pauseTimer == false && isGameRunning && animatingMove == false) {
                if ((PLAYER_MODE == HUMAN) || (currentPlayerId == MY_PLAYER_ID)) {

                    if (view.getId() != currentPlayerId) { //only the current player's guti can be dragged
                        return false;
                    }

                    if (restrictedMovableId != -1) { //only the restricted guti will move
                        int iCell = ((LinearLayout) view.getParent()).getId();
                        if (restrictedMovableId != iCell) {
                            Toast.makeText(PlayOfflineActivity.this, "Only selected guti (pawn) can be moved now", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                        view.startDrag(data, shadowBuilder, view, 0);
                        try {
                            // Recorded so the drag hint changes and so ACTION_DRAG_ENDED knows to
                            // clear the highlights. If this fails, it falls back to no selection.
                            selectedCellNumber = ((LinearLayout) view.getParent()).getId();
                            gb.highLight(selectedCellNumber, restrictedMovableId != -1);
                        } catch (Exception ex) {
                            selectedCellNumber = -1;
                        }
                        return true;
                    }
                }
            }
            // Returning false for other actions and blocked states lets the touch pass on without
            // starting a drag.
            return false;
        }
    }


    /**
     * Attached to each cell in drag mode. Returning false, including on ACTION_DRAG_STARTED, tells
     * Android this cell wants no further events from that drag, so no cell accepts drops while
     * paused or during the robot's turn.
     */
    private View.OnDragListener myOnDragListener = new View.OnDragListener() {

        @SuppressLint("ShowToast")
        @Override
        public boolean onDrag(View destinationView, DragEvent event) {

            int iCell = -1;

            if (pauseTimer == false && isGameRunning) {
                if (PLAYER_MODE == ROBOT && currentPlayerId != MY_PLAYER_ID) {
                    return false;
                }

                // The cell index comes from identity with cells, so a view outside the board gives
                // -1.
                for (int i = 0; i < cells.length; i++) {
                    if (destinationView == cells[i]) {
                        iCell = i;
                        break;
                    }
                }

                try {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:

                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:


                            // foot is shown only on an empty cell.
                            if (iCell > -1) {

                                if (cells[iCell].getChildCount() == 0) {
                                    cells[iCell].addView(foot);
                                }
                            }
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:


                            if (iCell > -1) {
                                if (cells[iCell].getChildCount() == 1) {
                                    if (foot == cells[iCell].getChildAt(0)) {
                                        cells[iCell].removeView(foot);
                                    }
                                }
                            }
                            break;

                        case DragEvent.ACTION_DROP:

                            // A drop counts only when foot is the cell's sole child, which means
                            // the cell was empty on entry. Any other drop is refused with a
                            // message.
                            if (iCell > -1 && cells[iCell].getChildCount() == 1 && foot == cells[iCell].getChildAt(0)) {
                                //remove the foot

                                cells[iCell].removeView(foot);
                                gb.normalizeHighLight();
                                View newView = (View) event.getLocalState();

                                // Returns the same result codes as the tap path.
                                int killingCell = AI.shared().move(allowOneMove, cells, destinationView, newView);
                                if (killingCell == -1) { // moved without a kill
                                    visualizeMove();
                                } else if (killingCell == -2) {
                                    Toast.makeText(PlayOfflineActivity.this, "Can not be moved", Toast.LENGTH_LONG).show();
                                }else if (killingCell == -3) {
                                    Toast.makeText(PlayOfflineActivity.this, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
                                } else { //killing is possible

                                    visualizeMove();

                                    restrictedMovableId = killingCell;

                                    allowOneMove = false;

                                    //extend time
                                    currentTime+=20;
                                    // The same 20-second bonus as in tap mode, capped at myTime.
                                    if(currentTime>myTime) currentTime = myTime;
                                }
                            } else {
                                Toast.makeText(PlayOfflineActivity.this, "Can not be moved here" , Toast.LENGTH_LONG).show();
                            }
                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            // Highlights are cleared after any drag that recorded a starting cell,
                            // whether it was dropped or not.
                            if (selectedCellNumber != -1) {
                                gb.normalizeHighLight();

                            }

                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {

                }
            } else return false;
            showHints();
            // Returning true keeps this cell receiving the rest of the drag's events.
            return true;
        }
    };



    /**
     * In tap mode the hint depends on whether a guti is selected; in drag mode it depends on
     * whether a drag has recorded a cell.
     */
    private void showHints() {
        if (Config.MOVING_METHOD == 0) {

            if (killerSelected == false)
                hints.setText("Tap on your guti to select");

            else
                hints.setText("Tap on a valid empty place to move");
        } else {
            if (selectedCellNumber == -1)
                hints.setText("Tap on your guti to drag");
            else
                hints.setText("Drag the guti to a valid empty place");
        }
    }

    /**
     * A save counts only if it contains both digits 1 and 2. The clock stays paused until the
     * offer is answered: "Cancel" deletes the save and plays on, and "Resume" loads it.
     */
    private void checkForSavedGames() {
        String data = "";
        if(PLAYER_MODE == ROBOT) {
            data = Util.shared().getValueByKey(this, "ROBOT_GAME_SAVE_STATE");
        }else{
            data = Util.shared().getValueByKey(this, "HUMAN_GAME_SAVE_STATE");
        }

        boolean found = data != null && data.length() > 0 && data.contains("1") && data.contains("2");

        if (found) {
            pauseTimer = true;

            showMessageDialog("Match Info", new String[] {"Cancel", "Resume"}, "You have a previous incomplete match. Do you want to resume it?");
        }
    }

    /**
     * Parses the "player:state" value written by saveGame. For example, "1:" followed by the state
     * makes player 1 the side to move, and the 37 comma-separated entries fill gb.currentState. A
     * malformed value throws and is ignored, leaving the current board, but the labels, the full
     * allowance and the unpausing still follow.
     */
    private void resumePreviousGame() {
        try {
            String data = "";
            if(PLAYER_MODE == ROBOT) {
                data = Util.shared().getValueByKey(this, "ROBOT_GAME_SAVE_STATE");
            }else{
                data = Util.shared().getValueByKey(this, "HUMAN_GAME_SAVE_STATE");
            }
            if (data != null) {
                String[] parts = data.split(":");
                currentPlayerId = Integer.parseInt(parts[0]);

                String[] states = parts[1].split(",");
                for (int i = 0; i < 37; i++) {
                    gb.currentState[i] = states[i].charAt(0) - '0';
                }
                updateBoard();
            }
        } catch (Exception ex) {
        }

        if (currentPlayerId == MY_PLAYER_ID) {
            currentPlayer.setText("Your Turn");
        } else {
            currentPlayer.setText("Opponent's Turn");
        }

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }
        currentTime = myTime;
        pauseTimer = false;
    }

    public int getCurrentPlayerId() {
        return currentPlayerId;
    }

    /**
     * Builds the App Indexing view action for this screen.
     */
    public Action getIndexApiAction() {
        return Actions.newView("PlayOffline", "http://[ENTER-YOUR-URL-HERE]");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Begins the App Indexing view action that onStop ends.
        FirebaseUserActions.getInstance().start(getIndexApiAction());
    }


    private void onDisplayHide() {

    }

    /**
     * Single entry point for dialog answers, dispatched on the exact button text. A null or
     * unknown label does nothing, and exceptions are printed.
     */
    @Override
    public void onActionCompleted(Object value) {

        if (value != null) {
            try {

                String ans = value.toString();
                if (ans.equals("New Game")) {
                    startNewGame();
                } else if (ans.equals("Resume")) {
                    resumePreviousGame();
                } else if (ans.equals("Cancel")) {
                    // Declining the resume offer discards the save and starts the clock on the
                    // fresh game.
                    deleteSavedGame();
                    pauseTimer = false;
                } else if (ans.equals("Back")) {
                    onBackPressed();
                } else if (ans.equals("Continue")) {
                    pauseTimer = false;
                } else if (ans.equals("Manual Dismissed")) {
                    isManualVisible = false;
                } else if (ans.equals("End Game")) {
                    // Clearing isGameRunning makes onBackPressed take its closing branch.
                    isGameRunning = false;
                    onBackPressed();
                } else if (ans.equals("Play Later")) {
                    saveGame();
                    terminateGame();
                } else if (ans.equals("Terminate")) {
                    deleteSavedGame();
                    terminateGame();
                } else if (ans.equals("Extra 10s")) {
                    pauseTimer = false;
                    // extraTimeCount is already 1 here, so if these 10 seconds also run out, the
                    // only choice left is defeat.
                    currentTime = 10;
                } else if (ans.equals("Watch Ad")) {
                    AdManager.shared().showInterstitialAd(this, -1, 0);
                    // Raises the allowance to 60 for this turn and later ones, and refills the
                    // clock.
                    myTime = 60;
                    currentTime = myTime;
                    pauseTimer = false;
                } else if (ans.equals("Defeated")) {
                    isGameRunning = false;
                    onBackPressed();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Gives the left and right panels zero width and a weight of 1 each, so they split the
     * remaining row width evenly. Errors are printed and otherwise ignored.
     */
    public void onBannerAdAdLoaded() {
	    
	try {
            LinearLayout ll = (LinearLayout) findViewById(R.id.leftPanel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            ll.setLayoutParams(params);

            ll = (LinearLayout) findViewById(R.id.rightPanel);
            ll.setLayoutParams(params);

	}catch(Exception ex){
		ex.printStackTrace();
	}
    }

    /**
     * Replaces any running clock thread with a new one. The thread only sleeps and posts; every
     * read and write of game state happens in the posted runnable on the UI thread.
     */
    private void timer() {
        try {
            if (timerTread != null && timerTread.isAlive()) {
                timerTread.interrupt();
                timerTread = null;
            }
        } catch (Exception e) {
        }

        timerTread = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the loop either here or through the sleep throwing.
                    while (!isInterrupted()) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            break;
                        }

                        // No time passes for either side while a move is animating.
                        if (animatingMove)
                            continue;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (pauseTimer == false) {
                                        if (isManualVisible == false) {
                                            // With the manual open, the tick still runs but the
                                            // count stays the same.
                                            currentTime--;
                                        }
                                        if (currentTime == -1) {
                                            changePlayer(3);
                                        }

                                        if (currentTime >= 0) {
                                            // Negative values are never shown on the counter.
                                            gb.setCounter(myTime,currentTime);
                                        }
                                    }
                                    // At 0 the counter is pushed to -1 and paused, so this block
                                    // runs once per timeout. Only the person's own timeout opens a
                                    // dialog; the other side's hands the turn over. The first one in a turn offers more time, and the
                                    // second offers only defeat.
                                    if (currentTime == 0) {
                                        currentTime--;
                                        pauseTimer = true;

                                        if (currentPlayerId == MY_PLAYER_ID) {
                                            if (extraTimeCount == 0) {
                                                extraTimeCount++;

                                                // The ad offer appears only while ads are due and
                                                // the allowance is below 60, which is the 45-second
                                                // case.
                                                if(AdManager.shared().shouldShowFullScreenAd() && myTime<60) {
                                                    showMessageDialog("Warning", new String[]{"Watch Ad", "Extra 10s", "Defeated"}, "Your " + myTime + " secs is up. Watch a full screen ad to increase your time up to 60 seconds.");
                                                }else{
                                                    showMessageDialog("Warning", new String[]{"Extra 10s", "Defeated"}, "Your time is up. Do you want an extra 10 seconds or agree to lose the game?");
                                                }
                                                Util.shared().playSound(PlayOfflineActivity.this, gb.isSoundOn(), 2);
                                            } else {
                                                showMessageDialog("Info", new String[] {"Defeated"}, "Your have lost this game.");
                                            }
                                        } else {
                                            // A timeout on the other side passes the turn at once,
                                            // without a dialog.
                                            changePlayer(3);
                                        }
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                }
            }
        };

        timerTread.start();
    }

    /**
     * Ends the current turn. It puts the player icon back on the capturing guti in place of foot,
     * clears selection and capture state, gives the other side a full allowance and updates the
     * labels. It always leaves the clock unpaused. In robot mode, once the turn reaches player 1,
     * the robot's move is requested one second later and played through completeMove like any
     * other move.
     */
    private void changePlayer(int moveState) {
        if (restrictedMovableId != -1) {
            try {
                if (currentPlayerId == 1) { ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p1_icon); } else {((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p2_icon);}
            } catch (Exception e) {e.printStackTrace();}
        }
        selectedCellNumber = -1;
        killerSelected = false;
        showHints();

        extraTimeCount = 0;
        pauseTimer = true;
        restrictedMovableId = -1;
        allowOneMove = true;


        // 1 becomes 2, and 2 becomes 1.
        currentPlayerId = currentPlayerId == 1 ? 2 : 1;
        currentTime = myTime;

        if (currentPlayerId == MY_PLAYER_ID) {
            currentPlayer.setText("Your Turn");
        } else {
            currentPlayer.setText("Opponent's Turn");
        }

        if (currentPlayerId == 1) {
            currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
        } else {
            currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
        }

        pauseTimer = false;

        movingPathForRemote = "";
        if(PLAYER_MODE == ROBOT) {
            if(currentPlayerId == 1) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // gb.currentState and the level are read when the delay ends, not
                                // when the move is scheduled.
                                completeMove(currentPlayerId, AI.shared().getNewMoveForMe(gb.currentState, Config.EXPERTISE_LEVEL));
                            }
                        },
                        1000);
            }
        }
    }



    /**
     * Handles status 16 from onGutiMoved. That status arrives before the turn changes, so
     * currentPlayerId is still the side that just moved. The message reports a win when that side
     * is MY_PLAYER_ID. The clock thread is interrupted, the game stops, and the dialog offers "New
     * Game" or "Back".
     */
    private void gameOver() {
        if (timerTread != null) {
            try {
                timerTread.interrupt();
                timerTread = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        isGameRunning = false;
        pauseTimer = true;

        String message;
        if (MY_PLAYER_ID == currentPlayerId) {
            message = "Congratulation !! You have won this game";
        } else {
            message = "You have lost this game";
        }
        showMessageDialog("Gave Over !!!", new String[] {"New Game", "Back"}, message);
    }


    /**
     * Plays the move that AI.move recorded in movingPath. A path with three or more
     * comma-separated entries is appended to movingPathForRemote and keeps the turn. A two-entry
     * path empties it, so onGutiMoved hands the turn over.
     */
    private void visualizeMove(){
        if(AI.shared().movingPath.split(",").length>2){
            //not 1 or 2 cell
            movingPathForRemote = movingPathForRemote+";"+AI.shared().movingPath;
        }else{
            movingPathForRemote = "";
        }
        completeMove(currentPlayerId, AI.shared().movingPath);
    }

    /**
     * Marks the game stopped, so the onBackPressed call closes the screen instead of asking again.
     */
    private void terminateGame() {
        isGameRunning = false;
        onBackPressed();
    }

    /**
     * Sets animatingMove before handing the path to the board, which blocks input and the clock
     * until onGutiMoved. The board is also told whether this is a robot game and whether the
     * person is the mover.
     */
    private void completeMove(int playerID, String path){
        animatingMove = true;
        gb.completeMove(playerID, path, (PLAYER_MODE == ROBOT),
                        (currentPlayerId==MY_PLAYER_ID));
    }

    /**
     * Clears animatingMove, and status 16 ends the game. Otherwise an empty movingPathForRemote
     * hands the turn over, while a non-empty one keeps it and marks the capturing guti with foot.
     */
    public void onGutiMoved(int status){
        animatingMove = false;
        if(status == 16){
            gameOver();
            return;
        }
        if (movingPathForRemote.length() == 0) {
            changePlayer(7);
        }else {
            try{
                ((ImageView) cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.foot);
            }catch(Exception ex){ex.printStackTrace();}
        }
        // changePlayer has already reset restrictedMovableId to -1 when the turn passed, so this
        // chain check runs only when the turn was kept.
        if (restrictedMovableId != -1) {
            boolean chainOver = true;
            // killingMove[cell] holds landing (far) cells in its first half and the matching jumped
            // (near) cells in its second half. With length 6, far entry i pairs with near entry 3 + i.
            for (int i = 0; i < AI.shared().killingMove[ restrictedMovableId ].length / 2; i++) {
                int nearCell = AI.shared().killingMove[restrictedMovableId][((AI.shared().killingMove[restrictedMovableId].length / 2) + i ) ];
                int farCell = AI.shared().killingMove[restrictedMovableId][i];
                // A further capture needs the landing cell to be empty and the jumped cell to hold
                // the other side's guti.
                if (gb.currentState[ farCell ] == 0 && (gb.currentState[ nearCell ] != currentPlayerId &&  gb.currentState[ nearCell ] != 0)) {
                    // another kill is still possible from this cell
                    chainOver = false;
                }
            }
            // With no capture left, the turn ends without waiting for a tap on the guti.
            if (chainOver) {
                Util.shared().sleep(500);
                changePlayer(-1);
            }
        }
    }


    /**
     * Dismisses any open dialog so only one shows, then shows the new one with this activity as
     * its listener. Any error while showing is ignored.
     */
    private void showMessageDialog(String title, String[] buttonLabels, String message){
	try{	
            if(md!=null && md.isShowing()) {
                md.dismiss();
            }

            md = new MessageDialog(PlayOfflineActivity.this, title, this, buttonLabels, message, null);

            md.show();
	}catch(Exception ex){}
    }
}
