package com.alrorex.shologuti.online;

import static com.alrorex.ServerStandIn.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrorex.ServerStandIn;
import com.alrorex.chat.ChatBoxDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.MainActivity;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.online.timepass.FakePlayer;
import com.alrorex.shologuti.online.timepass.GameBoard;
import com.alrorex.shologuti.online.timepass.PlayOfflineDialog;
import com.alrorex.socket.SocketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Online play (lobby, auto-match, robot fill-in, board, chat and invitations) from the main screen's
 * btnOnline, the second player played by the test through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * The opponent's client, connected by `setUp`. Its `token` is how this side's `UserProfiles`
     * and chat table refer to that player.
     */
    private ServerStandIn.Device other;
    private MainActivity main;

    /**
     * `Config`, `Match`, `FakePlayer` and `PlayOfflineDialog` keep static or shared state that
     * lasts from one test to the next in the same process, so each of them is reset before the
     * server starts.
     */
    @Before
    public void setUp() throws Exception {
        Config.TOKEN = "";
        Config.NODE_URL = "";
        Config.STATUS = 0;
        Config.PHOTO_ID = 0;
        Match.shared().resetGame();
        FakePlayer.shared().stopFakeTimer();
        // Every test except the two-player one relies on the lobby dialog playing against the
        // robot.
        PlayOfflineDialog.PLAYER_MODE = PlayOfflineDialog.ROBOT;
        ServerStandIn.start();
        other = new ServerStandIn.Device("second-device");
        // The name, country code and photo number given here are what the lobby row, the board
        // labels and the chat title are later checked against (flag of BD, "Rana", `photo3`).
        other.connect("Rana", "BD", 3);
        // resumed once connected, so that onResume does not open a second socket
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        // The socket connects on a background thread, so this waits for it before the activity is
        // resumed.
        assertTrue(waitFor(() -> SocketHandler.shared().isConnected()));
        main = start.resume().visible().get();
    }

    /**
     * The fake player's timer is stopped first so that it posts no more moves. The test then waits
     * for the disconnect, so that the next test's `setUp` starts with no socket open.
     */
    @After
    public void tearDown() throws Exception {
        FakePlayer.shared().stopFakeTimer();
        other.close();
        SocketHandler.shared().disconnect();
        waitFor(() -> !SocketHandler.shared().isConnected());
        ServerStandIn.stop();
    }

    /**
     * Wraps a condition so that an exception counts as "not yet". For example,
     * `getLatestAlertDialog()` is null until a dialog shows, and the resulting NPE simply keeps
     * the poll going.
     */
    private static boolean until(Callable<Boolean> cond) throws Exception {
        return waitFor(() -> { try { return cond.call(); } catch (Exception e) { return false; } });
    }

    /**
     * Moves the main looper's fake clock forward, which runs any `postDelayed` work due in that
     * span, such as wait timers, robot replies and turn clocks.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Clicks `btnOnline` and checks that the intent it started targets the lobby. `setup()` then
     * takes that activity through create, start, resume and visible.
     */
    private PlayOnlineActivity lobby() throws Exception {
        main.findViewById(R.id.btnOnline).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayOnlineActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PlayOnlineActivity.class, next).setup().get();
    }

    /**
     * The list is filled from the server's player list. Waiting for exactly one row whose status
     * is 1 makes sure the row shows Rana as online. `populateItems` makes the adapter's views
     * exist, so that `getChildAt(0)` is not null.
     */
    private View playerRow(PlayOnlineActivity lobby) throws Exception {
        ListView list = lobby.findViewById(R.id.onlineList);
        assertTrue(waitFor(() -> list.getCount() == 1 && UserProfiles.shared().players.get(other.token).status == 1));
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    /**
     * Polls until the latest alert's message contains the given text and returns that dialog, so
     * that a test can press one of its buttons.
     */
    private static AlertDialog alert(String message) throws Exception {
        assertTrue(until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits because the board is started from a socket callback, not directly from the click.
     */
    private OnlineBoardActivity boardFrom(android.app.Activity from) throws Exception {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(OnlineBoardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OnlineBoardActivity.class, next).setup().get();
    }

    /** Auto-match with the second player; this side presses "Start Game" and plays as 2. */
    private OnlineBoardActivity matched() throws Exception {
        PlayOnlineActivity lobby = lobby();
        // Both wait times are set high so that the fake player cannot stand in while the real
        // match is being made.
        Config.MIN_WAIT_TIME = Config.MAX_WAIT_TIME = 600;
        lobby.findViewById(R.id.btnAutoMatch).performClick();
        assertEquals("Looking for opponent..", ((TextView) lobby.findViewById(R.id.labelConnectingStatus)).getText());
        // Rana polls the server until the first entry's second field (this side's status) reads 3,
        // which it becomes after `btnAutoMatch`. Rana then sets its own status to 3, and the
        // server answers with 4.
        assertTrue(until(() -> other.api("action", "get_players_status").getJSONArray("info").getJSONArray(0).getInt(1) == 3));
        assertEquals(4, other.api("action", "update_status", "status", "3").getJSONObject("info").getInt("status"));
        TextView start = lobby.findViewById(R.id.btnCancel);
        assertTrue(waitFor(() -> start.getText().toString().equals("Start Game")));
        assertEquals(Util.shared().countryCodeToEmoji("BD") + " Rana", ((TextView) lobby.findViewById(R.id.labelPlayer2)).getText().toString());
        start.performClick();
        OnlineBoardActivity board = boardFrom(lobby);
        // The event carries a code and the player number this side was given; the board's
        // `MY_PLAYER_ID` is checked against that 2.
        assertEquals("game_started;..;5;..;2", other.await("game_started"));
        return board;
    }

    /**
     * Clicks cells in order: the first tap selects a guti and the second names its destination.
     */
    private static void tap(int... cells) {
        for (int c : cells) Board.shared().cells[c].performClick();
    }

    /**
     * Removes all of `player`'s gutis except the one at `cell`, both from the state array (37
     * cells, 0 to 36) and from the cell views, so that a single capture can end the game.
     */
    private static void keepOnly(int player, int cell) {
        for (int i = 0; i < 37; i++)
            if (i != cell && Board.shared().currentState[i] == player) {
                Board.shared().currentState[i] = 0;
                Board.shared().cells[i].removeAllViews();
            }
    }

    @Test
    public void lobbyListsPlayersWithStatusAndTapOpensChat() throws Exception {
        // Stored in the preferences the lobby reads, so its profile image should come from
        // `photo2`.
        Util.shared().setKeyValue(main, 0, "P:PHOTO_ID", "2");
        PlayOnlineActivity lobby = lobby();
        ImageView me = lobby.findViewById(R.id.profilePhoto);
        assertEquals(R.drawable.photo2, shadowOf(me.getDrawable()).getCreatedFromResId());
        View row = playerRow(lobby);
        assertEquals(Util.shared().countryCodeToEmoji("BD") + " Rana", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Online", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals(R.drawable.photo3, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
        // Tapping a player row opens a `ChatBoxDialog` titled with the name followed by the flag,
        // the reverse of the row's order.
        row.performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof ChatBoxDialog && chat.isShowing());
        assertEquals("Rana " + Util.shared().countryCodeToEmoji("BD"), ((TextView) chat.findViewById(R.id.chatWith)).getText().toString());
    }

    @Test
    public void autoMatchStartGameOpensTheBoard() throws Exception {
        OnlineBoardActivity board = matched();
        assertEquals(2, Board.shared().MY_PLAYER_ID);
        assertEquals(Util.shared().countryCodeToEmoji("BD") + " Rana ✅", ((TextView) board.findViewById(R.id.labelPlayer1)).getText().toString());
        board.findViewById(R.id.btnBack).performClick();
        // The positive button confirms leaving, so the board finishes. The negative button, as
        // used in the chat test, keeps the game open.
        alert("Game is not over yet").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(board::isFinishing));
    }

    @Test
    public void movesTravelBothWaysCapturesCountAndSixteenEndTheGame() throws Exception {
        OnlineBoardActivity board = matched();
        // the opponent lets its clock run out (the field is set to skip 59 seconds); after
        // its move this side's clock runs again
        field(OnlineBoardActivity.class, "currentTime").setInt(board, 1);
        TextView clock = board.findViewById(R.id.countDown);
        assertTrue(waitFor(() -> clock.getText().toString().equals("0")));
        // Rana's move from 11 to 16 puts a player-1 guti next to this side's guti on 21, with 11
        // now empty behind it.
        other.api("action", "move_taken", "move", "11,16", "board", "11,16");
        assertTrue(waitFor(() -> Board.shared().currentState[16] == 1 && Board.shared().currentState[11] == 0));
        assertTrue(waitFor(() -> !clock.getText().toString().equals("0")));
        // A jump from 21 over 16 to 11 captures. The event sent reports the path 21, 16, 11,
        // including the captured middle cell, and 16 is cleared.
        tap(21, 11);
        assertEquals("move_taken;..;5;..;;21,16,11;..;;21,16,11", other.await("move_taken"));
        assertEquals(0, Board.shared().currentState[16]);
        // Per-side capture tally: after one capture, its first slot is painted in a different
        // colour from the unused second slot.
        LinearLayout mine = board.findViewById(R.id.gutiContainer20);
        assertEquals(0xFFFF6666, ((ColorDrawable) mine.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF666666, ((ColorDrawable) mine.getChildAt(1).getBackground()).getColor());
        // Cleared so that the next `await("move_taken")` cannot return the first move's event.
        other.events.clear();
        other.api("action", "move_taken", "move", "12,16", "board", "12,16");
        assertTrue(waitFor(() -> Board.shared().currentState[16] == 1));
        // After Rana moves 12 to 16, only that guti is left on Rana's side. The jump from 11 over
        // 16 to 21 takes it, and the win alert follows.
        keepOnly(1, 16);
        tap(11, 21);
        alert("You have won this game.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("move_taken;..;5;..;;11,16,21;..;;11,16,21", other.await("move_taken"));
        assertTrue(waitFor(board::isFinishing));
    }

    @Test
    public void chatInGameBackPromptAndOpponentLeaving() throws Exception {
        OnlineBoardActivity board = matched();
        board.findViewById(R.id.btnChat).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof ChatBoxDialog && chat.isShowing());
        other.api("action", "send_chat", "to_token", Config.TOKEN, "msg", "good luck, Rana");
        LinearLayout panel = chat.findViewById(R.id.chatHistoryPanel);
        assertTrue(waitFor(() -> panel.getChildCount() == 1));
        chat.findViewById(R.id.btnBack).performClick();
        // a message into the closed chat opens it with that message
        other.api("action", "send_chat", "to_token", Config.TOKEN, "msg", "still there?");
        assertTrue(waitFor(() -> chat.isShowing() && panel.getChildCount() == 2));
        chat.findViewById(R.id.btnBack).performClick();
        board.findViewById(R.id.btnBack).performClick();
        alert("Game is not over yet").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(board.isFinishing());
        // The server tells this side that the opponent left. The resulting alert's negative button
        // then closes the board.
        other.api("action", "left_game", "status", "5");
        alert("Unfortunately opponent player left the game.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(board::isFinishing));
    }

    @Test
    public void withNoOneFoundFakePlayerPlaysWithTheAI() throws Exception {
        PlayOnlineActivity lobby = lobby();
        // With a one-second wait and two seconds idled, the timer expires with no human found, so
        // `FakePlayer` is enabled and chat is hidden on the board.
        Config.MIN_WAIT_TIME = Config.MAX_WAIT_TIME = 1;
        lobby.findViewById(R.id.btnAutoMatch).performClick();
        idle(2);
        TextView start = lobby.findViewById(R.id.btnCancel);
        assertTrue(waitFor(() -> start.getText().toString().equals("Start Game")));
        assertTrue(FakePlayer.shared().enabled);
        start.performClick();
        OnlineBoardActivity board = boardFrom(lobby);
        assertEquals(View.INVISIBLE, board.findViewById(R.id.btnChat).getVisibility());
        TextView me = board.findViewById(R.id.labelPlayer2);
        // Each round idles four seconds to let the fake player move. The check mark at the start
        // of `labelPlayer2` shows it is this side's turn, and it disappears once this side has
        // moved.
        for (int turn = 0; turn < 2; turn++) {
            idle(4);
            assertTrue(waitFor(() -> me.getText().toString().startsWith("✅")));
            int[] step = legalStep();
            tap(step[0], step[1]);
            assertEquals(2, Board.shared().currentState[step[1]]);
            assertFalse(me.getText().toString().startsWith("✅"));
        }
        board.findViewById(R.id.btnBack).performClick();
        alert("Game is not over yet").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(board::isFinishing));
        // Leaving the board turns the fake player off again.
        assertFalse(FakePlayer.shared().enabled);
    }

    /**
     * Scans from cell 36 down and returns the first player-2 guti that has an empty neighbour in
     * the AI's `oneStepMove` table, as a {from, to} pair. It throws if no guti can step.
     */
    private static int[] legalStep() {
        int[] s = Board.shared().currentState;
        for (int from = 36; from >= 0; from--)
            if (s[from] == 2)
                for (int to : com.alrorex.shologuti.offline.AI.shared().oneStepMove[from])
                    if (s[to] == 0) return new int[]{from, to};
        throw new AssertionError("no step");
    }

    @Test
    public void playWithRobotWhileWaiting() throws Exception {
        PlayOnlineActivity lobby = lobby();
        Config.MIN_WAIT_TIME = Config.MAX_WAIT_TIME = 600;
        lobby.findViewById(R.id.btnAutoMatch).performClick();
        // The robot dialog opens over the lobby while auto-match keeps waiting (600 seconds).
        lobby.findViewById(R.id.btnPlayWithRobot).performClick();
        PlayOfflineDialog pod = (PlayOfflineDialog) ShadowDialog.getLatestDialog();
        assertTrue(pod.isShowing());
        pod.cells[21].performClick();
        pod.cells[16].performClick();
        // Five seconds lets the robot reply. `id` reads the player marker of each cell.
        idle(5);
        // this side's guti left 21, and the robot moved one of its own out of 0..15
        assertNotEquals(2, id(pod.cells[21]));
        int robotHome = 0;
        for (int i = 0; i < 16; i++) if (id(pod.cells[i]) == 1) robotHome++;
        assertEquals(15, robotHome);
        // a capture of the robot's last guti wins; the new game's first taps pick a fresh guti
        int[] s = ((GameBoard) field(PlayOfflineDialog.class, "gb").get(pod)).currentState;
        // The board is rigged so that Rana's side has one guti on 16, this side holds 21 to 36,
        // and the rest is empty. Jumping 21 over 16 to 11 then ends the game.
        for (int i = 0; i < 37; i++) s[i] = i == 16 ? 1 : i > 20 ? 2 : 0;
        pod.updateBoard();
        pod.cells[21].performClick();
        pod.cells[11].performClick();
        idle(3);
        Dialog over = ShadowDialog.getLatestDialog();
        // The first button in the game-over dialog's `buttonPanel` is expected to read "New Game".
        TextView newGame = (TextView) ((ViewGroup) over.findViewById(R.id.buttonPanel)).getChildAt(0);
        assertEquals("New Game", newGame.getText().toString());
        newGame.performClick();
        pod.cells[21].performClick();
        pod.cells[16].performClick();
        idle(1);
        // After the new game, 21 to 16 is a legal first step again, which shows that the board was
        // reset rather than left in its rigged state.
        assertEquals(0, id(pod.cells[21]));
        assertEquals(2, id(pod.cells[16]));
        pod.findViewById(R.id.btnBack).performClick();
        assertFalse(pod.isShowing());
        // Cancelling hides the auto-match container as well as stopping the search.
        lobby.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.containerAutoMatch).getVisibility());
    }

    @Test
    public void twoPlayersOnOneDeviceTheOtherSidesTimeoutHandsTheTurnOver() throws Exception {
        PlayOfflineDialog.PLAYER_MODE = PlayOfflineDialog.HUMAN;
        // In `HUMAN` mode the first taps move a player-1 guti (11 to 16), after which the label
        // shows "Opponent's Turn".
        PlayOfflineDialog.MY_PLAYER_ID = 2; // as a robot game leaves it
        PlayOnlineActivity lobby = lobby();
        Config.MIN_WAIT_TIME = Config.MAX_WAIT_TIME = 600;
        lobby.findViewById(R.id.btnAutoMatch).performClick();
        lobby.findViewById(R.id.btnPlayWithRobot).performClick();
        PlayOfflineDialog pod = (PlayOfflineDialog) ShadowDialog.getLatestDialog();
        pod.cells[11].performClick();
        pod.cells[16].performClick();
        idle(1);
        TextView turn = pod.findViewById(R.id.currentPlayer);
        assertEquals("Opponent's Turn", turn.getText().toString());
        // Setting the private clock to 1 makes it expire on its next tick. That timeout gives the
        // turn back, and the label reads "Your Turn".
        field(PlayOfflineDialog.class, "currentTime").setInt(pod, 1);
        assertTrue(waitFor(() -> turn.getText().toString().equals("Your Turn")));
        pod.findViewById(R.id.btnBack).performClick();
    }

    /**
     * Gives a test access to private fields such as `currentTime` and `gb`.
     */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A cell's first child carries the player number as its view id. An empty cell yields 0.
     */
    private static int id(ViewGroup cell) {
        return cell.getChildCount() == 0 ? 0 : cell.getChildAt(0).getId();
    }

    @Test
    public void chatBothWaysAndHistoryMenu() throws Exception {
        ContentValues old = new ContentValues();
        old.put("_sender", other.token);
        old.put("_recipient", Config.TOKEN);
        old.put("_isread", 0);
        old.put("_message", "last week");
        // Six days back, in milliseconds (6 × 86,400,000), so the message falls inside the "Last 7
        // days" range but is not loaded when the chat opens.
        old.put("_at", System.currentTimeMillis() - 6 * 86400000L);
        new DatabaseHelper(main).getWritableDatabase().insert("message_table", null, old);
        PlayOnlineActivity lobby = lobby();
        playerRow(lobby).performClick();
        ChatBoxDialog chat = (ChatBoxDialog) ShadowDialog.getLatestDialog();
        LinearLayout panel = chat.findViewById(R.id.chatHistoryPanel);
        // The chat opens empty: stored history is not shown until it is asked for from the menu.
        assertEquals(0, panel.getChildCount());
        ((EditText) chat.findViewById(R.id.chatText)).setText("hi Rana");
        chat.findViewById(R.id.btnSend).performClick();
        // Rana receives this side's token, the text and a trailing 0.
        assertEquals("chat_received;..;" + Config.TOKEN + ";..;hi Rana;..;0", other.await("chat_received"));
        other.api("action", "send_chat", "to_token", Config.TOKEN, "msg", "Sure, invite me");
        assertTrue(waitFor(() -> panel.getChildCount() == 2));
        assertEquals("Sure, invite me", ((TextView) panel.getChildAt(1).findViewById(R.id.chatMessage)).getText().toString());
        chat.findViewById(R.id.chatMenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.popup_list);
        shadowOf(items).populateItems();
        assertEquals("Last 7 days", ((TextView) items.getChildAt(0).findViewById(R.id.itemName)).getText().toString());
        items.getChildAt(0).performClick();
        // Picking "Last 7 days" adds the stored message to the two live ones and closes the popup.
        assertEquals(3, panel.getChildCount());
        assertFalse(popup.isShowing());
    }

    @Test
    public void invitationDeclinedAndAccepted() throws Exception {
        PlayOnlineActivity lobby = lobby();
        playerRow(lobby).performClick();
        // The invite button sits in the chat dialog opened from the player row.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInvite).performClick();
        assertTrue(other.await("invitation_received").startsWith("invitation_received;..;" + Config.TOKEN));
        other.api("action", "decline_invitation", "to_token", Config.TOKEN);
        alert("Your invitation was declined.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        other.api("action", "send_invitation", "to_token", Config.TOKEN);
        // Accepting Rana's invitation starts the board from the lobby, sends Rana
        // `invited_game_started`, and again makes this side player 2.
        alert("has invited you to play").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OnlineBoardActivity board = boardFrom(lobby);
        assertTrue(other.await("invited_game_started").startsWith("invited_game_started;..;" + Config.TOKEN + ";..;5"));
        assertEquals(2, Board.shared().MY_PLAYER_ID);
        board.findViewById(R.id.btnBack).performClick();
        alert("Game is not over yet").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
