/*
 * Drives the Bluetooth game through Robolectric's Bluetooth shadows: setUp enables the adapter and
 * pairs one device named Rival, open() reaches PlayBluetoothActivity from MainActivity's button,
 * and join() picks Rival in DeviceListActivity and waits for the link. sent() reads back the bytes
 * the app wrote to the shadow socket, and receive() feeds its input as if the other device had
 * written them. A game message carries 37 comma-separated owners (0 empty, 1 or 2), then the path
 * and the mover. state(), cell() and guti() build and read those boards, and tearDown closes
 * whatever screen a test left open.
 */
package com.alrorex.shologuti.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.MainActivity;
import com.alrorex.shologuti.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The Bluetooth game from the main screen's button. Robolectric's Bluetooth shadows are the device:
 * the other device is the far end of the shadow socket's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * The 37 cells of an empty board, every owner 0; state() overwrites chosen cells of a split
     * copy.
     */
    private static final String EMPTY = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private PlayBluetoothActivity play;
    private ActivityController<PlayBluetoothActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Static settings outlive a single test, so the moving method is reset before each one;
        // the tests move gutis with clicks through tap().
        Config.MOVING_METHOD = 0;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bonding this device makes it the first row of the device list, which pickDevice checks
        // by its name and address text.
        BluetoothDevice rival = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(rival).setName("Rival");
        shadowOf(adapter).setBondedDevices(Collections.singleton(rival));
        // the socket that the app's connect gets too
        socket = rival.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** MainActivity's btnBluetooth opens the Bluetooth game. */
    private PlayBluetoothActivity open() {
        // MainActivity is built only to press its button; Robolectric does not start the next
        // activity itself, so the recorded Intent is used to build PlayBluetoothActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnBluetooth).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayBluetoothActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(PlayBluetoothActivity.class, next).setup();
        play = controller.get();
        return play;
    }

    /** Leaving stops the link's threads. */
    @After
    public void tearDown() {
        // controller is null when no screen was opened or when a test already destroyed it and
        // cleared the field.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The join button, the device list, a tap on the paired device, and the link comes up. */
    private void join() {
        // The button's label changes to Open Game once the connection thread reports the link, and
        // waitFor pumps the main looper until then.
        pickDevice();
        waitFor(() -> label().equals("Open Game"));
    }

    private void pickDevice() {
        play.findViewById(R.id.btnBluetoothGame).performClick();
        // The join button starts DeviceListActivity for a result; the request is kept so the
        // list's result can be handed back by hand at the end.
        ShadowActivity.IntentForResult request = shadowOf(play).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.devices);
        assertEquals("Rival\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        // a scan adds the devices it finds
        list.findViewById(R.id.button_scan).performClick();
        // Scanning must put the adapter into discovery; the ACTION_FOUND broadcast is what a scan
        // would deliver, and idling the main looper lets the list add the stranger, giving 2 rows.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice stranger = adapter.getRemoteDevice("00:11:22:33:44:77");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        ShadowLooper.idleMainLooper();
        assertEquals(2, devices.getAdapter().getCount());
        // Tapping row 0 (Rival) finishes the list with the chosen device as its result;
        // receiveResult passes that back to the game screen, which starts connecting.
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(play).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private String label() {
        // The join/open button is a LinearLayout whose first child is its label text.
        return ((TextView) ((LinearLayout) play.findViewById(R.id.btnBluetoothGame)).getChildAt(0)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times, each time advancing looper time by 50 ms and sleeping 10 ms of real
     * time so the connect and read threads can progress; that allows about 25 s of looper time. A
     * condition that throws becomes an AssertionError, and one that never holds fails with "timed
     * out".
     */
    private void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Lets the move animations run. */
    private void animate() {
        // Two seconds of looper time outlasts the move animations the tests wait on before reading
        // cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The board's cell views have their index as id (gutis have 1 or 2, their owner). */
    private LinearLayout cell(View v, int index) {
        // The search is depth-first and the first matching LinearLayout wins; if none has the id
        // it returns null, and tap or guti then throws.
        if (v instanceof LinearLayout && v.getId() == index) return (LinearLayout) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            LinearLayout c = cell(((ViewGroup) v).getChildAt(i), index);
            if (c != null) return c;
        }
        return null;
    }

    private void tap(int index) {
        cell(play.findViewById(R.id.gameplay_layout), index).performClick();
    }

    /** The owner of the guti on a cell, 0 for none. */
    private int guti(int index) {
        LinearLayout c = cell(play.findViewById(R.id.gameplay_layout), index);
        // An empty cell has no child; otherwise the first child's id is the owner.
        return c.getChildCount() == 0 ? 0 : c.getChildAt(0).getId();
    }

    private String sent() throws Exception {
        // Reading consumes what the app has written, so each call returns only the bytes since the
        // previous call; available() assumes the whole message is already in the sink.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] b = new byte[in.available()];
        in.read(b);
        return new String(b);
    }

    private void receive(String message) throws Exception {
        // Bytes written here become readable on the socket's input, where the app's reading thread
        // picks them up off the main thread, so callers wait with waitFor.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(message.getBytes());
        out.flush();
    }

    private String state(int... cellAndOwner) {
        return state(EMPTY, cellAndOwner);
    }

    private String state(String base, int... cellAndOwner) {
        String[] s = base.split(",");
        // Arguments come in pairs: state(init, 11, 0, 16, 1) copies init, then sets cell 11 to 0
        // and cell 16 to 1; an odd count runs past the array end.
        for (int i = 0; i < cellAndOwner.length; i += 2) s[cellAndOwner[i]] = "" + cellAndOwner[i + 1];
        return String.join(",", s);
    }

    @Test
    public void joinConnectsToThePickedDeviceAndOpensTheGame() {
        open();
        assertEquals("Join Bluetooth Game", label());
        join();
        assertEquals("Connected to Rival", text(R.id.bluetooth_status));
        // With the link up, the same button now opens the board, with this side's gutis starting
        // at 11 and the rival's at 21.
        play.findViewById(R.id.btnBluetoothGame).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.gameplay_layout).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.matchup_layout).getVisibility());
        assertEquals("Your Turn", text(R.id.currentPlayer));
        assertEquals(1, guti(11));
        assertEquals(2, guti(21));
        // Bluetooth that was on before the game stays on after it
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void movesGoBothWaysAndTheBoardIsRestoredOnReopening() throws Exception {
        open();
        join();
        play.findViewById(R.id.btnBluetoothGame).performClick();
        // The starting board: cells 0-15 belong to player 1, 16-20 are empty and 21-36 belong to
        // player 2.
        String init = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2";
        tap(11);
        tap(16);
        // A plain step is sent as MOVING_PATH:, the board before the move, '#', the path, '#', the
        // mover; here player 1 goes 11 to 16 on the unchanged start board.
        assertEquals("MOVING_PATH:" + init + "#11,16#1", sent());
        ShadowLooper.idleMainLooper();
        assertEquals("Opponent's Turn", text(R.id.currentPlayer));
        animate();
        assertEquals(0, guti(11));
        assertEquals(1, guti(16));

        // The reply carries the board after our move (11 empty, 16 ours) with the rival's 25 to
        // 20.
        receive("MOVING_PATH:" + state(init, 11, 0, 16, 1) + "#25,20#2");
        waitFor(() -> text(R.id.currentPlayer).equals("Your Turn"));
        animate();
        assertEquals(0, guti(25));
        assertEquals(2, guti(20));

        // Back returns to the matchup screen; reopening must rebuild the board from the stored
        // message rather than the start layout.
        play.onBackPressed();
        assertEquals(View.VISIBLE, play.findViewById(R.id.matchup_layout).getVisibility());
        play.findViewById(R.id.btnBluetoothGame).performClick();
        animate();
        assertEquals(View.VISIBLE, play.findViewById(R.id.gameplay_layout).getVisibility());
        assertEquals("Your Turn", text(R.id.currentPlayer));
        assertEquals(2, guti(20));
        // play goes on from the restored board
        tap(16);
        tap(17);
        // The board sent now includes both earlier moves, which proves the restored position was
        // kept.
        assertEquals("MOVING_PATH:" + state(init, 11, 0, 16, 1, 25, 0, 20, 2) + "#16,17#1", sent());
    }

    @Test
    public void takingTheLastGutiSendsTheMoveAndWins() throws Exception {
        open();
        join();
        // GAME_DATA:<device name> holds the last message; this one has an empty path and mover 2,
        // so on opening it is our turn with our guti on 16 against 17 and 19.
        Util.shared().setKeyValue(play, 0, "GAME_DATA:Rival", "MOVING_PATH:" + state(16, 1, 17, 2, 19, 2) + "##2");
        play.findViewById(R.id.btnBluetoothGame).performClick();
        // a capture chain ended by tapping the capturing guti, with 18x19>20 still open
        tap(16);
        tap(18);
        animate();
        // Tapping the capturing guti again ends the chain at 18 instead of going on over 19 to 20.
        tap(18);
        // Unlike a plain step, a capture chain is sent with the board after it, and each segment
        // of its path (from, jumped, to) is preceded by ';'.
        assertEquals("MOVING_PATH:" + state(18, 1, 19, 2) + "#;16,17,18#1", sent());
        ShadowLooper.idleMainLooper();
        assertEquals("Opponent's Turn", text(R.id.currentPlayer));
        // The rival steps 19 to 14, which puts 14 between our 18 and the empty 10.
        receive("MOVING_PATH:" + state(18, 1, 14, 2) + "#19,14#2");
        waitFor(() -> text(R.id.currentPlayer).equals("Your Turn"));
        animate();
        tap(18);
        tap(10);
        // Taking the last opposing guti ends the game with a dialog, and the capture is still sent
        // to the other device.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Congratulation !! You have won this game", dialogText());
        assertEquals("MOVING_PATH:" + state(10, 1) + "#;18,14,10#1", sent());
        // The winner's dialog offers Game End and the loser's offers End Game (next test); either
        // one finishes the screen.
        clickDialogButton("Game End");
        assertTrue(play.isFinishing());
    }

    @Test
    public void losingTheLastGutiToTheOtherDeviceLoses() throws Exception {
        open();
        join();
        // Stored with mover 1, so it is the rival's turn, with our only guti on 16 facing theirs
        // on 21.
        Util.shared().setKeyValue(play, 0, "GAME_DATA:Rival", "MOVING_PATH:" + state(16, 1, 21, 2) + "##1");
        play.findViewById(R.id.btnBluetoothGame).performClick();
        // The rival's chain 21 over 16 to 11 takes our last guti; the received board is already
        // the one after it.
        receive("MOVING_PATH:" + state(11, 2) + "#;21,16,11#2");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("You have lost this game", dialogText());
        assertEquals(2, guti(11));
        clickDialogButton("End Game");
        assertTrue(play.isFinishing());
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    private void clickDialogButton(String label) {
        TextView button = (TextView) ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.buttonPanel)).getChildAt(0);
        assertEquals(label, button.getText().toString());
        button.performClick();
    }

    @Test
    public void chatLinesGoOutAndIncomingOnesOpenTheChatAndAreStored() throws Exception {
        open();
        join();
        // A row dated 40 days back is inserted directly; the chat first shows only the new line,
        // and the old one appears only through the history menu.
        long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        new DatabaseHelper(play).getWritableDatabase().execSQL("INSERT INTO message_table (_sender, _recipient, _isread, _message, _at) VALUES (?, ?, ?, ?, ?)",
                new Object[] {"Rival", "ME", 0, "old line", fortyDaysAgo});

        // An incoming CHAT-MSG opens the ChatBoxDialog by itself and stores the line with Rival as
        // sender and ME as recipient.
        receive("CHAT-MSG:hello there");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChatBoxDialog && ShadowDialog.getLatestDialog().isShowing());
        ChatBoxDialog chat = (ChatBoxDialog) ShadowDialog.getLatestDialog();
        LinearLayout history = (LinearLayout) chat.findViewById(R.id.chatHistoryPanel);
        assertEquals(1, history.getChildCount());
        assertEquals("hello there", line(history, 0));
        Cursor stored = new DatabaseHelper(play).execute("SELECT _sender, _recipient FROM message_table WHERE _message = 'hello there'");
        assertTrue(stored.moveToNext());
        assertEquals("Rival", stored.getString(0));
        assertEquals("ME", stored.getString(1));

        ((EditText) chat.findViewById(R.id.chatText)).setText("hi");
        chat.findViewById(R.id.btnSend).performClick();
        // Sending writes CHAT-MSG: plus the text to the socket and appends the line to the
        // history, giving 2 rows.
        assertEquals("CHAT-MSG:hi", sent());
        assertEquals(2, history.getChildCount());

        // the history menu shows older lines
        chat.findViewById(R.id.chatMenu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView items = (ListView) menu.getContentView().findViewById(R.id.popup_list);
        // Item 4 of the menu loads older lines; the 40-day-old row goes to the top, making 3 rows.
        items.getAdapter().getView(4, null, items).performClick();
        assertEquals(3, history.getChildCount());
        assertEquals("old line", line(history, 0));
    }

    private String line(LinearLayout history, int i) {
        return ((TextView) history.getChildAt(i).findViewById(R.id.chatMessage)).getText().toString();
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalLeaves() {
        // switched on at the screen's request, it is switched off again on leaving
        shadowOf(adapter).setEnabled(false);
        open();
        // With Bluetooth off, opening the screen asks for ACTION_REQUEST_ENABLE; the shadow
        // adapter is switched on by hand before RESULT_OK arrives, as the system would do.
        ShadowActivity.IntentForResult request = shadowOf(play).getNextStartedActivityForResult();
        shadowOf(adapter).setEnabled(true);
        shadowOf(play).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // Contrast with joinConnectsToThePickedDeviceAndOpensTheGame, where Bluetooth was on
        // before the game and stays on.
        assertFalse(adapter.isEnabled());

        open();
        request = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // A refusal shows the bt_not_enabled_leaving toast and finishes the screen.
        shadowOf(play).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(play.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }

    /** The stored move is taken back from the stored board, then played again on it. */
    @Test
    public void savedStateIsReplayedOnReopening() {
        open();
        join();
        // a bad cell number falls back to the starting board
        Util.shared().setKeyValue(play, 0, "GAME_DATA:Rival", "MOVING_PATH:" + state(4, 1) + "#4,x#1");
        play.findViewById(R.id.btnBluetoothGame).performClick();
        animate();
        assertEquals(1, guti(11));
        assertEquals(0, guti(16));
        assertEquals(2, guti(21));

        // a capture chain is sent with the board after it
        play.onBackPressed();
        // The stored board already holds the chain's result: player 1 on 0 and 23, player 2 on 30,
        // with the jumped cells 16 and 22 empty.
        Util.shared().setKeyValue(play, 0, "GAME_DATA:Rival", "MOVING_PATH:" + state(0, 1, 23, 1, 30, 2) + "#;11,16,21;21,22,23#1");
        // The stored turn status 2 shows up below as Opponent's Turn once the replay is done.
        Util.shared().setKeyValue(play, 0, "TURN_STATUS:Rival", "2");
        play.findViewById(R.id.btnBluetoothGame).performClick();
        // the board is first taken back to before the chain
        assertEquals(2, guti(22));
        animate();
        assertEquals("Opponent's Turn", text(R.id.currentPlayer));
        // After the replay, all 37 cells must match the stored board exactly.
        int[] owners = new int[37];
        for (int i = 0; i < 37; i++) owners[i] = guti(i);
        int[] expected = new int[37];
        expected[0] = expected[23] = 1;
        expected[30] = 2;
        assertArrayEquals(expected, owners);
    }

    @Test
    public void aFailedOrLostLinkLeavesTheGame() throws Exception {
        // the other device does not answer
        socket.close();
        // With the socket closed before the app connects, the connect attempt fails and the screen
        // finishes with a toast.
        open();
        pickDevice();
        waitFor(() -> play.isFinishing());
        assertEquals("Unable to connect. You may try again after restarting Bluetooth & GameBoardHandler.", ShadowToast.getTextOfLatestToast());

        // the other device goes away during the game
        ShadowBluetoothDevice.reset();
        setUp();
        open();
        join();
        // Closing the feeder ends the socket's input stream, which the app's reading thread treats
        // as a lost link.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> play.isFinishing());
        assertEquals("Connection was lost. You may need to restart the game to play again.", ShadowToast.getTextOfLatestToast());
    }
}
