/*
 * Plays the offline game on the real PlayOfflineActivity views, started from MainActivity's
 * buttons: the robot game through btnSingle and two players on one device through btnOffline.
 * board() reads the cells into a 37-character string, and tap() and the drag helpers act on those
 * cells. idle() and tick() advance the main looper so animations, the robot's delayed answer and
 * the clock thread's ticks run. Dialogs are answered by label through buttons() and answer().
 * Every opened screen is kept in boards and destroyed after the test so its clock stops.
 */
package com.alrorex.shologuti.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.MainActivity;
import com.alrorex.shologuti.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The offline game as a player meets it: started from the main screen's buttons, played on the real views. */
@RunWith(RobolectricTestRunner.class)
public class PlayOfflineActivityTest {
    /**
     * The starting board in board()'s notation: 16 gutis of player 1, 5 empty points, 16 of player
     * 2.
     */
    static final String START = "1111111111111111.....2222222222222222";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<PlayOfflineActivity>> boards = new ArrayList<>();

    @After
    public void leaveBoards() {
        for (ActivityController<PlayOfflineActivity> c : boards) c.pause().stop().destroy();
    }

    private PlayOfflineActivity open(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        ActivityController<PlayOfflineActivity> c =
                Robolectric.buildActivity(PlayOfflineActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        boards.add(c);
        return c.get();
    }

    /** One character a cell: '.' empty, '1' or '2' a guti, 'f' a guti marked with the foot. */
    static String board(PlayOfflineActivity a) {
        StringBuilder b = new StringBuilder();
        for (ViewGroup cell : a.cells) {
            // The foot icon is checked before the owner, so a selected guti reads 'f' whatever its
            // side; otherwise its view id 1 or 2 becomes the digit.
            if (cell.getChildCount() == 0) b.append('.');
            else b.append(icon(cell.getChildAt(0)) == R.drawable.foot ? 'f' : (char) ('0' + cell.getChildAt(0).getId()));
        }
        return b.toString();
    }

    static int icon(View v) {
        // The source resource id that Robolectric records for the drawable identifies which icon
        // is shown.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(PlayOfflineActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(PlayOfflineActivity a, int... cells) {
        for (int c : cells) a.cells[c].performClick();
        idle(600); // the move is drawn; the robot waits a second before it answers
    }

    /** Waits for the clock thread's next one-second tick and runs it. */
    static void tick() throws InterruptedException {
        // Runs the work already queued, then waits in up to 60 steps of 50 ms (about 3 s) for the
        // clock thread to post more; if nothing arrives, the test goes on without a tick.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        for (int i = 0; i < 60 && looper.isIdle(); i++) Thread.sleep(50);
        looper.idle();
    }

    static Field field(String name) throws Exception {
        // currentTime and timerTread are private, so they are reached by reflection, and the names
        // must match the activity's fields exactly.
        Field f = PlayOfflineActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Stands for the seconds of a turn that went by. */
    static void secondsLeft(PlayOfflineActivity a, int s) throws Exception {
        field("currentTime").setInt(a, s);
    }

    static List<String> buttons() {
        ViewGroup panel = ShadowDialog.getLatestDialog().findViewById(R.id.buttonPanel);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) labels.add(((TextView) panel.getChildAt(i)).getText().toString());
        return labels;
    }

    static void answer(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ViewGroup panel = d.findViewById(R.id.buttonPanel);
        // Buttons are found by label, so the panel's order does not matter; a missing label gives
        // index -1, getChildAt returns null and the click throws.
        panel.getChildAt(buttons().indexOf(label)).performClick();
        idle(100);
    }

    static String position(int[] ones, int[] twos) {
        int[] s = new int[37];
        for (int c : ones) s[c] = 1;
        for (int c : twos) s[c] = 2;
        // Arrays.toString gives "[1, 0, ...]"; dropping the spaces and the brackets leaves the
        // comma list used after "2:" in ROBOT_GAME_SAVE_STATE.
        String csv = Arrays.toString(s).replace(" ", "");
        return csv.substring(1, csv.length() - 1);
    }

    static String csv(String board) {
        // Converts board() text into that comma list: '.' becomes 0 and 'f' becomes 2, so a guti
        // marked with the foot reads as player 2.
        return String.join(",", board.replace('.', '0').replace('f', '2').split(""));
    }

    @Test
    public void robotGameWithLevelsUndoRedoAndSound() throws Exception {
        // the backend's learned rows (more than 500) make level 3 available; one is for the board after 21->16
        int[] afterMyMove = new int[37];
        // The board after player 2 plays 21 to 16: cells 0-15 belong to 1, 16 and 22-36 to 2, and
        // 17-21 are empty.
        for (int i = 0; i < 37; i++) afterMyMove[i] = i < 16 ? 1 : i == 16 || i > 21 ? 2 : 0;
        // The key is folded from the 37 cells, each step taking 31 times the running key plus the
        // cell, with long overflow wrapping; it is the board value of the one real learned row.
        long key = 1125899906842597L;
        for (int c : afterMyMove) key = 31 * key + c;
        StringBuilder sql = new StringBuilder("INSERT INTO learn (board,move,score) VALUES (" + key + ",'EJ',9)");
        // Filler rows with boards 1 to 500 bring the table to 501 rows with the learned one.
        for (int i = 1; i <= 500; i++) sql.append(",(").append(i).append(",'01',1)");
        Learn.shared().initLearnDB(app);
        // The SQL reaches Learn as a backend answer would: a JSON object whose data array holds
        // the statement.
        Learn.shared().onRequestCallBack(null, new JSONObject().put("data", new JSONArray().put(sql.toString())));

        // a created sound is prepared and then, as on a device, refuses another prepare
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Each time a source's media info is asked for, the latest created player is set to
        // emulate invalid-state errors, so a second prepare fails; the sound lasts 1000 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.get(sounds.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        PlayOfflineActivity a = open(R.id.btnSingle);
        assertEquals("Click on Level to change", ShadowToast.getTextOfLatestToast());
        assertEquals(START, board(a));
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        ViewGroup levels = a.findViewById(R.id.levelPanel);
        // Child 0 of the level panel is its label and children 1-4 are levels 0-3, so child 4 is
        // level 3.
        assertEquals(View.VISIBLE, levels.getChildAt(4).getVisibility());
        // The levels are clicked out of order and end on 3, which the robot then plays.
        for (int level : new int[] {0, 2, 1, 3}) {
            levels.getChildAt(1 + level).performClick();
            assertEquals("Level " + level, ((TextView) levels.getChildAt(0)).getText().toString());
            assertEquals(level, Config.EXPERTISE_LEVEL);
        }

        // Tapping a guti marks it with the foot icon and changes the hint before any destination
        // is chosen.
        a.cells[21].performClick();
        assertEquals("Tap on a valid empty place to move", text(a, R.id.hints));
        assertEquals(R.drawable.foot, icon(a.cells[21].getChildAt(0)));
        tap(a, 16);
        assertEquals("Opponent's Turn", text(a, R.id.currentPlayer));
        assertEquals("11111111111111112.....222222222222222", board(a));
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState()); // the first move sounds
        // The robot waits a second before answering; 2 s covers that wait and the drawing of its
        // move.
        idle(2000);
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        // level 3 answers with the learned 14->19
        String answered = "11111111111111.12..1..222222222222222";
        assertEquals(answered, board(a));

        ImageView undo = a.findViewById(R.id.undoIcon), redo = a.findViewById(R.id.redoIcon);
        assertEquals(R.drawable.undo_enabled, icon(undo));
        assertEquals(R.drawable.redo_disabled, icon(redo));
        // One undo returns to START, taking back both our move and the robot's answer; redo brings
        // both back and then has nothing left.
        a.findViewById(R.id.undoButton).performClick();
        assertEquals(START, board(a));
        assertEquals(R.drawable.undo_disabled, icon(undo));
        assertEquals(R.drawable.redo_enabled, icon(redo));
        a.findViewById(R.id.redoButton).performClick();
        assertEquals(answered, board(a));
        assertEquals(R.drawable.redo_disabled, icon(redo));

        ImageView sound = a.findViewById(R.id.soundIcon);
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(sound));
        a.findViewById(R.id.soundButton).performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode, icon(sound));
        // The sound choice is persisted under SOUND_ON as "0" or "1".
        assertEquals("0", Util.shared().getValueByKey(app, "SOUND_ON"));
        a.findViewById(R.id.soundButton).performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(sound));
        assertEquals("1", Util.shared().getValueByKey(app, "SOUND_ON"));
    }

    @Test
    public void twoPlayersOnOneDevice() throws Exception {
        PlayOfflineActivity.MY_PLAYER_ID = 2; // as a robot game leaves it
        PlayOfflineActivity a = open(R.id.btnOffline);
        assertEquals(View.GONE, a.findViewById(R.id.levelPanel).getVisibility());
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        // Each refusal has its own toast, the first for 11 to 17 and the second for the next tap
        // on 12; tapping 11 again clears the selection, as the hint shows.
        tap(a, 11, 17);
        assertEquals("Can not be moved", ShadowToast.getTextOfLatestToast());
        tap(a, 12);
        assertEquals("Can not be moved here", ShadowToast.getTextOfLatestToast());
        tap(a, 11);
        assertEquals("Tap on your guti to select", text(a, R.id.hints));
        tap(a, 11, 16);
        assertEquals("Opponent's Turn", text(a, R.id.currentPlayer));
        // the second player jumps over 16 from 21 to 11; no further capture, so the turn passes
        tap(a, 21, 11);
        idle(2000);
        // Index 11 now reads '2', 12-15 keep player 1, and both 16 (captured) and 21 (left) are
        // empty.
        assertEquals("111111111112" + "1111" + "......" + "222222222222222", board(a));
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        // the second player's clock runs out: the turn comes back
        tap(a, 12, 16);
        assertEquals("Opponent's Turn", text(a, R.id.currentPlayer));
        // A count of 1 reaches zero on the next tick; in this two-player game that passes the turn
        // rather than showing a dialog.
        secondsLeft(a, 1);
        tick();
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
    }

    /** Touches the guti and starts dragging it, as the system does: events go to the window at a cell's centre. */
    static View pick(PlayOfflineActivity a, int cell) {
        View guti = a.cells[cell].getChildAt(0);
        // The touch goes straight to the guti at (5,5) and must be consumed; the started drag
        // event then goes through the window like the system's.
        assertTrue(guti.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        drag(a, guti, cell, DragEvent.ACTION_DRAG_STARTED);
        return guti;
    }

    static void drag(PlayOfflineActivity a, View guti, int cell, int... actions) {
        int[] at = new int[2];
        // Events go to the decor view at the cell's centre in window coordinates, so whichever
        // view the layout puts there receives them, as on a device.
        a.cells[cell].getLocationInWindow(at);
        for (int action : actions)
            a.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(guti)
                    .setX(at[0] + a.cells[cell].getWidth() / 2f).setY(at[1] + a.cells[cell].getHeight() / 2f).build());
    }

    @Test
    public void dragMove() {
        // MOVING_METHOD "1" selects dragging: the cells get no click listeners and the hint asks
        // to drag.
        Util.shared().setKeyValue(app, 0, "MOVING_METHOD", "1");
        PlayOfflineActivity a = open(R.id.btnSingle);
        assertEquals("Tap on your guti to drag", text(a, R.id.hints));
        assertFalse(a.cells[21].hasOnClickListeners());
        View guti = pick(a, 21);
        drag(a, guti, 22, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP);
        assertEquals("Can not be moved here", ShadowToast.getTextOfLatestToast());
        // Hovering over a valid empty point shows a foot there, and moving on to 17 removes it
        // again.
        drag(a, guti, 16, DragEvent.ACTION_DRAG_LOCATION);
        assertEquals(R.drawable.foot, icon(a.cells[16].getChildAt(0)));
        assertEquals("Drag the guti to a valid empty place", text(a, R.id.hints));
        drag(a, guti, 17, DragEvent.ACTION_DRAG_LOCATION);
        assertEquals(0, a.cells[16].getChildCount());
        // this guti has already stepped 16->21->16->21: a fourth step back is refused
        AI.shared().move(2, true, a.cells, 16, 21);
        AI.shared().move(2, true, a.cells, 21, 16);
        AI.shared().move(2, true, a.cells, 16, 21);
        // Dropping on 16 would be the fourth step in a row, so it is refused with a toast and the
        // board stays at START.
        drag(a, guti, 16, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        assertEquals("Same guti can't be move more than 3 times consecutively", ShadowToast.getTextOfLatestToast());
        assertEquals(START, board(a));

        guti = pick(a, 22);
        // A full drop on a valid point moves 22 to 17 and passes the turn; 600 ms lets the move
        // finish drawing.
        drag(a, guti, 17, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        idle(600);
        assertEquals("1111111111111111.2...2.22222222222222", board(a));
        assertEquals("Opponent's Turn", text(a, R.id.currentPlayer));
    }

    @Test
    public void captureChainKeepsTheTurnAndTheLastCaptureWins() throws Exception {
        String saved = position(new int[] {13, 23}, new int[] {28, 34, 35, 36});
        Util.shared().setKeyValue(app, 0, "ROBOT_GAME_SAVE_STATE", "2:" + saved);
        PlayOfflineActivity a = open(R.id.btnSingle);
        // The first clock thread is kept so the test can check later that it ended when the new
        // game began.
        Thread first = (Thread) field("timerTread").get(a);
        answer("Resume");
        assertEquals(saved, csv(board(a)));
        // 28 jumps 23 to land on 18; another capture is still open, so the turn stays and 18 keeps
        // the foot.
        tap(a, 28, 18);
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        assertEquals(".f", "" + board(a).charAt(23) + board(a).charAt(18));
        // The second capture, 18 over 13 to 8, takes player 1's last guti and ends the game.
        tap(a, 8);
        assertEquals("f.", "" + board(a).charAt(8) + board(a).charAt(13));
        Dialog over = ShadowDialog.getLatestDialog();
        assertEquals("Gave Over !!!", ((TextView) over.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("Congratulation !! You have won this game", ((TextView) over.findViewById(R.id.messageText)).getText().toString());
        assertEquals(Arrays.asList("New Game", "Back"), buttons());
        answer("New Game");
        assertEquals(START, board(a));
        assertEquals("Your Turn", text(a, R.id.currentPlayer));
        // undo stays within the new game
        a.findViewById(R.id.undoButton).performClick();
        assertEquals(START, board(a));
        // the finished game's clock has stopped; only the new one runs
        first.join(3000);
        assertFalse(first.isAlive());
    }

    @Test
    public void clockRunningOutOffersExtraTimeThenDefeat() throws Exception {
        PlayOfflineActivity a = open(R.id.btnSingle);
        // no learned rows: no level 3
        assertEquals(View.INVISIBLE, ((ViewGroup) a.findViewById(R.id.levelPanel)).getChildAt(4).getVisibility());
        // With the count at 1, the next tick reaches 0 and shows the time-out dialog.
        secondsLeft(a, 1);
        tick();
        assertEquals("0", text(a, R.id.countDown));
        assertEquals(Arrays.asList("Extra 10s", "Defeated"), buttons());
        answer("Extra 10s");
        tick();
        int left = Integer.parseInt(text(a, R.id.countDown));
        // Extra time restarts the count, so after one tick it is below 10 but above 5.
        assertTrue(left > 5 && left < 10);
        secondsLeft(a, 1);
        tick();
        // The second time-out offers only Defeated, which finishes the screen.
        assertEquals(Arrays.asList("Defeated"), buttons());
        answer("Defeated");
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOffersPlayLaterAndTheNextStartResumes() {
        PlayOfflineActivity a = open(R.id.btnSingle);
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(Arrays.asList("Continue", "Play Later", "Terminate"), buttons());
        answer("Play Later");
        assertTrue(a.isFinishing());
        // the opening board is not worth keeping
        assertNull(Util.shared().getValueByKey(app, "ROBOT_GAME_SAVE_STATE"));

        // A stored game makes the next robot game ask Cancel or Resume first.
        Util.shared().setKeyValue(app, 0, "ROBOT_GAME_SAVE_STATE", "2:" + position(new int[] {0, 13, 23}, new int[] {28, 36}));
        PlayOfflineActivity b = open(R.id.btnSingle);
        assertEquals(Arrays.asList("Cancel", "Resume"), buttons());
        answer("Resume");
        b.onBackPressed();
        answer("Continue");
        // 28 jumps 23 to land on 18; Play Later then saves exactly this board after "2:".
        tap(b, 28, 18);
        String later = position(new int[] {0, 13}, new int[] {18, 36});
        assertEquals(later, csv(board(b)));
        b.findViewById(R.id.btnBack).performClick();
        answer("Play Later");
        assertTrue(b.isFinishing());
        assertEquals("2:" + later, Util.shared().getValueByKey(app, "ROBOT_GAME_SAVE_STATE"));

        PlayOfflineActivity c = open(R.id.btnSingle);
        answer("Resume");
        assertEquals(later, csv(board(c)));
        assertEquals("Your Turn", text(c, R.id.currentPlayer));
        c.findViewById(R.id.btnBack).performClick();
        answer("Terminate");
        assertTrue(c.isFinishing());
        // Terminate clears the save, as Play Later on the opening board did.
        assertNull(Util.shared().getValueByKey(app, "ROBOT_GAME_SAVE_STATE"));
    }

    @Test
    public void helpPausesTheClockUntilClosed() throws Exception {
        PlayOfflineActivity a = open(R.id.btnOffline);
        a.findViewById(R.id.helpManual).performClick();
        // Opening help shows a ManualDialog; while it is up, a tick leaves the countdown
        // unchanged.
        Dialog manual = ShadowDialog.getLatestDialog();
        assertTrue(manual instanceof ManualDialog && manual.isShowing());
        String paused = text(a, R.id.countDown);
        tick();
        assertEquals(paused, text(a, R.id.countDown));
        // Closing the manual restarts the clock, so the next tick lowers the count below the
        // paused value.
        manual.findViewById(R.id.btnClose).performClick();
        tick();
        assertTrue(Integer.parseInt(text(a, R.id.countDown)) < Integer.parseInt(paused));
    }
}
