/*
 * Runs a two-player Sholo Guti match between two phones over a Bluetooth link. The screen starts
 * on a matchup layout with one button, which either opens DeviceListActivity to pick a peer or
 * opens the game. Connection work is done by ChatService, which reports its events to the Handler
 * here. Moves travel as strings prefixed "MOVING_PATH:" and chat as "CHAT-MSG:"; each move sent or
 * received flips turnStatus and is saved through Util key-value pairs suffixed with a device name.
 * initSholoGutiBlueTooth reads those pairs back to build the SholoGutiBluetooth board, and
 * isDoingTurn chooses which of the two layouts is visible.
 */
package com.alrorex.shologuti.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;

public class PlayBluetoothActivity extends Activity {

    /**
     * Filled in by MESSAGE_DEVICE_NAME and used as the suffix of the stored keys that the handler
     * writes and initSholoGutiBlueTooth reads.
     */
    protected String connectedDeviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private ChatService chatService = null;
    /**
     * True while the gameplay layout is shown; set when the board is built or a message arrives,
     * and cleared by back or completeMatch.
     */
    private boolean isDoingTurn = false;
    // true once the user has switched Bluetooth on at this screen's request
    private boolean bluetoothEnabledHere = false;

    /**
     * Becomes 1 on the side that picks the peer in connectDevice; otherwise it is read from the
     * store, falling back to 2.
     */
    protected int MY_PLAYER_ID = -1;
    /**
     * Holds the last move string with its "MOVING_PATH:" prefix still attached.
     */
    protected String mGameData = null;

    private LinearLayout btnBlueToothGame;

    private int creatorParticipantId = -1;
    /**
     * Id of the player whose turn it is, 1 or 2, kept in step with the "TURN_STATUS:" stored
     * value.
     */
    protected int turnStatus;
    private String TAG = "@PlayBluetoothActivity";
    private SholoGutiBluetooth sgBlueTooth;

    private LinearLayout matchup_layout;
    private RelativeLayout gameplay_layout;

    // Message types sent from the ChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_CONNECTION_FAILED = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_TOAST = 7;

    // Key names received from the ChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Created in setupChat and emptied after each successful send.
     */
    private StringBuffer outStringBuffer;

    /**
     * The no-looper Handler constructor binds to the looper of the thread that creates the
     * activity, so ChatService events are handled where views may be changed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // On connect, hide the spinner, show the peer name and relabel the button
                        // so the next tap opens the game.
                        case ChatService.STATE_CONNECTED:
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            setStatus(getString(R.string.title_connected_to, connectedDeviceName));
                            updateForConnected();
                            break;
                        case ChatService.STATE_CONNECTING:
                            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                            setStatus(R.string.title_connecting);
                            break;
                        case ChatService.STATE_LISTEN:
                        case ChatService.STATE_NONE:
                            setStatus(R.string.title_not_connected);
                            break;
                    }
                    break;
                // ChatService echoes bytes this side has written; a sent move hands the turn to
                // the opponent.
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    if (writeMessage.startsWith("MOVING_PATH:")) {
                        // The turn passes to the other id, e.g. MY_PLAYER_ID 1 gives turnStatus 2
                        // and MY_PLAYER_ID 2 gives 1.
                        turnStatus = (MY_PLAYER_ID == 1 ? 2 : 1);
                        sgBlueTooth.changePlayer();
                        mGameData = writeMessage;
                        //keep board data
                        Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "TURN_STATUS:" + connectedDeviceName, "" + turnStatus);
                        Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "GAME_DATA:" + connectedDeviceName, "" + writeMessage);
                    }
                    break;
                // Only the first msg.arg1 bytes of the read buffer hold the message.
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    if (readMessage.startsWith("MOVING_PATH:")) {
                        // A move can arrive before this side has opened the game, so the board is
                        // built here first.
                        if (sgBlueTooth == null) {
                            updateMatch();
                        }
                        // The player may have backed out to the matchup layout; an incoming
                        // message brings the gameplay layout back.
                        if (!isDoingTurn) {
                            isDoingTurn = true;
                            setViewVisibility();
                        }
                        if (sgBlueTooth != null && isDoingTurn) {
                            // mGameData is set before updateBoard runs, and both the turn and the
                            // move are saved so a rebuilt board can resume.
                            mGameData = readMessage;

                            sgBlueTooth.updateBoard();

                            // After the opponent's move it is this side's turn: MY_PLAYER_ID 2
                            // gives turnStatus 2, and 1 gives 1.
                            turnStatus = (MY_PLAYER_ID == 1 ? 1 : 2);
                            sgBlueTooth.changePlayer();
                            //keep board data
                            Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "TURN_STATUS:" + connectedDeviceName, "" + turnStatus);
                            Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "GAME_DATA:" + connectedDeviceName, "" + readMessage);
                        }
                    } else if (readMessage.startsWith("CHAT-MSG:")) {

                        if (sgBlueTooth == null) {
                            updateMatch();
                        }
                        if (!isDoingTurn) {
                            isDoingTurn = true;
                            setViewVisibility();
                        }

                        if (sgBlueTooth != null && isDoingTurn) {
                            // Only the text after the "CHAT-MSG:" prefix is passed to the board's
                            // chat.
                            sgBlueTooth.messageReceived(readMessage.substring("CHAT-MSG:".length()));
                        }
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // Stores the peer name that later builds the stored key names.
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    updateForConnected();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                // Connection failure and connection loss both end the activity after a long toast.
                case MESSAGE_CONNECTION_FAILED:
                    Toast.makeText(getApplicationContext(), "Unable to connect. You may try again after restarting Bluetooth & GameBoardHandler.", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), "Connection was lost. You may need to restart the game to play again.", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; for a plain
            // Handler that method does nothing.
            return false;
        }
    });

    /**
     * Without a Bluetooth adapter the activity finishes and returns before any layout or button is
     * set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_bluetooth);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else ensureDiscoverable();

        matchup_layout = (LinearLayout) findViewById(R.id.matchup_layout);
        gameplay_layout = (RelativeLayout) findViewById(R.id.gameplay_layout);

        isDoingTurn = false;
        initControllers();

        /*clear stored match data*/
        clearDatabase();
    }

    /**
     * The button's label doubles as its state: the join label launches the device picker, and
     * "Open Game" (set by updateForConnected) opens the match.
     */
    private void initControllers() {
        /**
         * get Bluetooth game button
         */
        btnBlueToothGame = (LinearLayout) findViewById(R.id.btnBluetoothGame);
        ((TextView) btnBlueToothGame.getChildAt(0)).setText(getString(R.string.join_bluetooth_game));
        btnBlueToothGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) (btnBlueToothGame.getChildAt(0))).getText().toString();
                if (text.equals("Open Game")) {
                    updateMatch();
                } else if (text.equals(getString(R.string.join_bluetooth_game))) {

                    // Launch the DeviceListActivity to see devices and do scan
                    Intent serverIntent = new Intent(PlayBluetoothActivity.this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                }
            }
        });
        //hide notification button
        findViewById(R.id.notificationClick).setVisibility(View.GONE);
    }

    /**
     * Exactly one of the two layouts is visible, chosen by isDoingTurn.
     */
    private void setViewVisibility() {
        if (isDoingTurn) {
            matchup_layout.setVisibility(View.GONE);
            gameplay_layout.setVisibility(View.VISIBLE);
        } else {
            matchup_layout.setVisibility(View.VISIBLE);
            gameplay_layout.setVisibility(View.GONE);
        }
    }

    /**
     * The secure picker result connects securely, the insecure one without security, and a refused
     * enable request closes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    bluetoothEnabledHere = true;
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
        }
    }

    /**
     * The side that picks a device becomes the creator, player 1, and moves first; these values
     * are stored under the name the picker returned. Any exception, for example from
     * getRemoteDevice on a bad address, only shows a toast.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.DEVICE_ADDRESS);
        String deviceName = data.getExtras().getString(DeviceListActivity.DEVICE_NAME);

        try {
            // Get the BluetoothDevice object
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device

            chatService.connect(device, secure);
            creatorParticipantId = 1;
            MY_PLAYER_ID = 1;
            turnStatus = 1;
            //keep creator id
            Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "MY_PLAYER_ID:" + deviceName, "" + MY_PLAYER_ID);
            Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "CREATOR_ID:" + deviceName, "" + creatorParticipantId);
            Util.shared().setKeyValue(PlayBluetoothActivity.this, 0, "TURN_STATUS:" + deviceName, "1");
        } catch (Exception e) {
            Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user to make this device discoverable for 600 seconds unless it already is, so the
     * other phone can find it.
     */
    private void ensureDiscoverable() {
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Messages are dropped with a toast when not connected, and empty strings are not sent.
     * getBytes uses the default charset, the same one new String uses on the receiving side.
     */
    public void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (chatService.getState() != ChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the ChatService to write
            byte[] send = message.getBytes();
            chatService.write(send);

            // Reset out string buffer to zero
            outStringBuffer.setLength(0);
        }
    }

    /**
     * Both overloads write to the same status TextView, one from a string resource and one from
     * text.
     */
    private void setStatus(int resId) {
        TextView titleView = (TextView) findViewById(R.id.bluetooth_status);
        titleView.setText(getString(resId));
    }

    private void setStatus(CharSequence subTitle) {
        TextView titleView = (TextView) findViewById(R.id.bluetooth_status);
        titleView.setText(subTitle);
    }

    /**
     * Changing the label is what makes the next button tap call updateMatch instead of the picker.
     */
    private void updateForConnected() {
        ((TextView) (btnBlueToothGame.getChildAt(0))).setText("Open Game");
    }

    /**
     * Runs from onStart when Bluetooth is already on, or from onActivityResult once the user
     * enables it.
     */
    private void setupChat() {
        // Initialize the ChatService to perform bluetooth connections
        chatService = new ChatService(this, handler);
        outStringBuffer = new StringBuffer("");
    }

    /**
     * Rebuilds match state from the stored pairs; each value falls back to a default when it is
     * missing or cannot be parsed. With nothing stored, as on the joining side, the result is
     * creator 1, turnStatus 1 and MY_PLAYER_ID 2, so the opponent moves first.
     */
    private void initSholoGutiBlueTooth() {
        creatorParticipantId = 1;
        try {
            creatorParticipantId = Integer.parseInt(Util.shared().getValueByKey(PlayBluetoothActivity.this, "CREATOR_ID:" + connectedDeviceName));
        } catch (Exception e) {
            creatorParticipantId = 1;
        }

        turnStatus = 1;
        try {
            turnStatus = Integer.parseInt(Util.shared().getValueByKey(PlayBluetoothActivity.this, "TURN_STATUS:" + connectedDeviceName));
        } catch (Exception e) {
            turnStatus = 1;
        }

        MY_PLAYER_ID = 2;
        try {
            MY_PLAYER_ID = Integer.parseInt(Util.shared().getValueByKey(PlayBluetoothActivity.this, "MY_PLAYER_ID:" + connectedDeviceName));
        } catch (Exception e) {
            MY_PLAYER_ID = 2;
        }

        mGameData = null;
        try {
            mGameData = Util.shared().getValueByKey(PlayBluetoothActivity.this, "GAME_DATA:" + connectedDeviceName);
        } catch (Exception e) {
            mGameData = null;
        }

        isDoingTurn = true;

        String data = null;

        // The prefix is stripped before the rest goes to the board, e.g. "MOVING_PATH:xyz" becomes
        // "xyz"; with no stored move the board gets null.
        if (mGameData != null) {
            if (mGameData != null && mGameData.startsWith("MOVING_PATH:")) {
                try {
                    data = (mGameData.substring("MOVING_PATH:".length()));
                } catch (Exception e) {
                    data = null;
                }
            }
        }

        try {
            sgBlueTooth = new SholoGutiBluetooth(this, data);
            sgBlueTooth.initChatDialog();
            sgBlueTooth.startGame();
            Util.shared().handleNotification(getApplicationContext(), (TextView) findViewById(R.id.notificationNumber));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show banner ad
        AdManager.shared().loadAndShowBannerAd(this, Config.SHOW_AD, TAG + ": onResume()");
    }

    /**
     * The board is built only when the gameplay view is not already active; updateBoard then runs
     * in both cases.
     */
    private void updateMatch() {
        if (!isDoingTurn) {
            initSholoGutiBlueTooth();
            setViewVisibility();
        }
        sgBlueTooth.updateBoard();
    }

    /**
     * The LIKE patterns match the four key families for every device name, not only the current
     * peer.
     */
    private void clearDatabase() {

        DatabaseHelper dbHelper = new DatabaseHelper(this);

        String sql = "DELETE FROM " + "key_value_pairs" + " WHERE ";
        sql += "keyname" + " LIKE 'MY_PLAYER_ID:%' OR ";
        sql += "keyname" + " LIKE 'CREATOR_ID:%' OR ";
        sql += "keyname" + " LIKE 'TURN_STATUS:%' OR ";
        sql += "keyname" + " LIKE 'GAME_DATA:%'";
        dbHelper.execSQL(sql);

        dbHelper.close();
    }

    /**
     * Clears the match state before closing the activity.
     */
    protected void completeMatch(boolean won) {
        mGameData = null;
        sgBlueTooth = null;
        isDoingTurn = false;
        finish();
    }

    /**
     * Any exception thrown while completing the match is printed rather than passed on.
     */
    public void finishMatch(boolean won) {
        try {
            completeMatch(won);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From gameplay, the first back press returns to the matchup layout, and a second one leaves
     * the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isDoingTurn) {
                isDoingTurn = false;
                setViewVisibility();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each start either asks to enable Bluetooth or makes sure a ChatService exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            if (chatService == null) setupChat();
        }
    }

    /**
     * An idle service is restarted so it listens and the other phone can connect to this one.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (chatService != null) {
            // start listening if the service is idle
            if (chatService.getState() == ChatService.STATE_NONE) {
                chatService.start();
            }
        }

        //show banner ad
        AdManager.shared().loadAndShowBannerAd(this, Config.SHOW_AD, TAG + ": onResume()");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The service is stopped, and the adapter is disabled only if this screen enabled it and it is
     * still on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (chatService != null) chatService.stop();
        // Bluetooth is switched off again only if this screen had it switched on.
        if (bluetoothEnabledHere && (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()))
            bluetoothAdapter.disable();
    }
}
