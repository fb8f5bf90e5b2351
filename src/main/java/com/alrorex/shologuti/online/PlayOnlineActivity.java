/*
 * Runs the online lobby: it shows the user's photo and status, a list of known players and an
 * auto-match panel, and moves into a game when an opponent is found. Socket events arrive in
 * onSocketReceived, which checks the request type string and then updates the shared Match game,
 * refreshes the player list, shows invitation alerts, opens chat or calls startGame. The flags
 * isConnecting, isStarting and isAlertOpen block profile navigation and a new auto-match while one
 * is under way, and onResume clears them. startGame sets the player id on Board, saves the
 * opponent as a Player unless FakePlayer is enabled, reports the wait time, then opens
 * OnlineBoardActivity.
 */
package com.alrorex.shologuti.online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorex.chat.ChatBoxDialog;
import com.alrorex.chat.ChatBoxDismissedListener;
import com.alrorex.helper.AlertCallBackListener;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.MyProfileActivity;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.online.timepass.FakePlayer;
import com.alrorex.shologuti.online.timepass.PlayOfflineDialog;
import com.alrorex.socket.SocketHandler;
import com.alrorex.socket.SocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class PlayOnlineActivity extends Activity implements SocketListener, AlertCallBackListener,
        ChatBoxDismissedListener, CustomListener {
    private String TAG = "@PlayOnlineActivity";
    /**
     * isConnecting is set while searching, isStarting once an opponent is connected or a game is
     * starting, and isAlertOpen while the opponent-left alert shows; any of them makes
     * connectAutoMatch return early and disables the profile button.
     */
    private boolean isConnecting =false, isStarting=false, isAlertOpen = false;
    private PlayerListAdapter playerListAdapter;
    /**
     * Token of the player whose chat box is open; chat_received shows a message only when its
     * sender equals this, and the empty string means no chat is selected.
     */
    private String selectedToken = "";
    /**
     * Robot game dialog, null until the robot button is first pressed.
     */
    private PlayOfflineDialog pod = null;
    private ChatBoxDialog cbd;
    /**
     * Millisecond stamp set when auto-match begins or an invitation is accepted; startGame
     * subtracts it to report wait_time in seconds.
     */
    private long startTime =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_online);
        Util.shared().changeTypeFace(this, this.findViewById(R.id.main));

        // Opening the profile is ignored during matching or while an alert is open, so the lobby
        // state is not left half-changed.
        findViewById(R.id.profilePhoto).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(!isConnecting && !isStarting && !isAlertOpen) {
                    Intent myProfileActivity = new Intent(getApplicationContext(), MyProfileActivity.class);
                    // The intent is built from the application context, so it is started with
                    // FLAG_ACTIVITY_NEW_TASK.
                    myProfileActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myProfileActivity);
                }
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnAutoMatch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Stamped before connecting so the reported wait covers the whole search.
                startTime = System.currentTimeMillis();
                connectAutoMatch();
            }
        });

        // Cached profiles are loaded from the database first so the list can show at once, then
        // refreshed from the server; the adapter shares UserProfiles.shared().tokens, so later
        // reloads show after notifyDataSetInvalidated.
        try {
            UserProfiles.shared().loadFromDB(this);
            ListView lv = (ListView)findViewById(R.id.onlineList);
            playerListAdapter = new PlayerListAdapter(this, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), R.layout.row_player, UserProfiles.shared().tokens);
            lv.setDivider(null);
            lv.setDividerHeight(0);
            lv.setAdapter(playerListAdapter);
            UserProfiles.shared().loadProfileFromServer(this, this);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the board or profile screen clears the selection and all match flags
        // and hides the auto-match panel, so the lobby restarts idle.
        selectedToken = "";
        isConnecting =false;
        isStarting=false;
        isAlertOpen = false;
        findViewById(R.id.containerAutoMatch).setVisibility(View.INVISIBLE);
        try {
            // A new chat dialog is built on each resume.
            cbd = new ChatBoxDialog(this, this, true);
            setMyStatus();
            UserProfiles.shared().getPlayersStatus(this);
        } catch (Exception e) { e.printStackTrace(); }
        // Stops the fake-opponent timer that connectAutoMatch may have started before the user
        // left.
        FakePlayer.shared().stopFakeTimer();
    }

    /**
     * Loads settings into Config, registers this activity as the socket listener, reports ONLINE
     * and draws the user's own photo.
     */
    private void setMyStatus() {
        Util.shared().initSettings(this);
        // The available icon is set only when Config.STATUS is above OFFLINE; otherwise the
        // layout's image stays.
        if(Config.STATUS > SocketHandler.OFFLINE) ((ImageView)findViewById(R.id.myStatusImage)).setImageResource(R.drawable.available);
        SocketHandler.shared().updateHandler(this, this);
        SocketHandler.shared().updateStatus(this, SocketHandler.ONLINE);
        // Photo ids below 5 are bundled drawables; 5 and up mean a custom photo kept as base64
        // under P:PHOTO_DATA, and a decode failure is only printed, leaving the view's image
        // unchanged.
        if(Config.PHOTO_ID < 5) setProfilePhoto(Config.PHOTO_ID, R.id.profilePhoto);
        else {
            try {
                byte[] photoData = Base64.decode(Util.shared().getValueByKey(this, "P:PHOTO_DATA"), Base64.DEFAULT);
                ((ImageView)findViewById(R.id.profilePhoto)).setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0,photoData.length));
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Ids 1 to 4 pick their drawable; any other id, 0 included, falls back to photo0.
     */
    private void setProfilePhoto(int photoID, int imgViewID) {
        int imgID = R.drawable.photo0;
        switch (photoID) {
            case 1: imgID = R.drawable.photo1; break;
            case 2: imgID = R.drawable.photo2; break;
            case 3: imgID = R.drawable.photo3; break;
            case 4: imgID = R.drawable.photo4; break;
        }
        ((ImageView)findViewById(imgViewID)).setImageResource(imgID);
    }

    /**
     * Starts a search: it resets Match, shows the panel with the user's side filled and the
     * opponent as "...", sets status READY_TO_PLAY and starts the fake-opponent timer.
     */
    private void connectAutoMatch() {
        if(isStarting || isConnecting || isAlertOpen) return;
        Match.shared().resetGame();
        findViewById(R.id.containerAutoMatch).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPlayWithRobot).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.labelPlayer1)).setText(Util.shared().countryCodeToEmoji(Config.USER_COUNTRY)+" Me");
        ((TextView)findViewById(R.id.labelPlayer2)).setText("...");
        ((TextView)findViewById(R.id.btnCancel)).setText("Cancel");
        if(Config.PHOTO_ID < 5) setProfilePhoto(Config.PHOTO_ID, R.id.photoPlayer1);
        else {
            try {
                byte[] photoData = Base64.decode(Util.shared().getValueByKey(this, "P:PHOTO_DATA"), Base64.DEFAULT);
                ((ImageView)findViewById(R.id.photoPlayer1)).setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0,photoData.length));
            } catch(Exception e) { e.printStackTrace(); }
        }
        ((TextView)findViewById(R.id.labelConnectingStatus)).setText("Looking for opponent..");
        // The same button serves as Cancel and, after request_received sets isStarting, as Start
        // Game: then a fake opponent starts the game as player 2 and a real one gets
        // REQUEST_PENDING sent; otherwise the search is dropped and status goes back to ONLINE.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                findViewById(R.id.containerAutoMatch).setVisibility(View.INVISIBLE);
                if(isStarting) { if(FakePlayer.shared().enabled) startGame(2);
                else SocketHandler.shared().updateStatus(PlayOnlineActivity.this, SocketHandler.REQUEST_PENDING); }
                else {
                    isStarting = false; isConnecting = false;
                    SocketHandler.shared().updateStatus(PlayOnlineActivity.this, SocketHandler.ONLINE);
                    FakePlayer.shared().stopFakeTimer();
                }
            }
        });
        // Only one robot dialog is kept: an open one is closed before a new one is shown.
        findViewById(R.id.btnPlayWithRobot).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(pod!=null && pod.isShowing()) pod.onBackPressed();
                pod = new PlayOfflineDialog(PlayOnlineActivity.this);
                pod.show();
            }
        });

        isStarting = false;
        // isConnecting stays true until the search is cancelled or the server moves this player
        // on.
        isConnecting = true;
        SocketHandler.shared().updateStatus(this, SocketHandler.READY_TO_PLAY);
        FakePlayer.shared().startFakeTimer(this);
    }

    /**
     * Dispatches on requestType; a JSON error in any branch is caught, printed and logged as
     * unhandled, so one bad message does not stop the listener.
     */
    @Override public void onSocketReceived(String requestType, String data) {
        Util.shared().printLog(TAG, requestType+"; "+data);
        // The server has refreshed profiles into the database, so the list is reloaded from there.
        if(requestType.equals("players_info_loaded")) {
            UserProfiles.shared().loadFromDB(this);
            playerListAdapter.notifyDataSetInvalidated();
        }
        else {
            try {
                // Only a reply with success 1 counts; info.status then selects the case:
                // REQUEST_PENDING means an opponent was found, PLAYING starts the game, and ONLINE
                // with serial 0 means the opponent left.
                if(requestType.equals("update_status")) {
                    JSONObject jobj = new JSONObject(data);
                    if(jobj.getInt("success")==1) {
                        JSONObject info = jobj.getJSONObject("info");
                        int myStatus = info.getInt("status");
                        if(myStatus==SocketHandler.REQUEST_PENDING) {
                            /*Opponent found irrespective of offered or received*/
                            Match.shared().game.optoken = info.getString("token");
                            Match.shared().game.status = myStatus;
                            Match.shared().game.opserial = info.getInt("serial");
                            Match.shared().game.opname = info.getString("name");
                            Match.shared().game.opcountry = info.getString("country");
                            Match.shared().game.opphotoid = info.getInt("photoid");
                            // The message carries no custom photo, so it is read from the cached
                            // profile for that token in UserProfiles.
                            if(Match.shared().game.opphotoid>4) Match.shared().game.opphotodata = UserProfiles.shared().players.get(Match.shared().game.optoken).photodata;

                            ((TextView)findViewById(R.id.labelConnectingStatus)).setText("Requesting other player..");
                            /*set opponent profile photo*/
                            if(Match.shared().game.opphotoid < 5) setProfilePhoto(Match.shared().game.opphotoid, R.id.photoPlayer2);
                            else if(Match.shared().game.opphotodata != null){
                                try {
                                    byte[] photoData = Base64.decode(Match.shared().game.opphotodata, Base64.DEFAULT);
                                    ((ImageView)findViewById(R.id.photoPlayer2)).setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0,photoData.length));
                                } catch(Exception e) { e.printStackTrace(); }
                            }
                            ((TextView)findViewById(R.id.labelPlayer2)).setText(Util.shared().countryCodeToEmoji(Match.shared().game.opcountry)+" "+Match.shared().game.opname);
                        }
                        else if(myStatus==SocketHandler.PLAYING) {
                            // A PLAYING status here makes this side player 2.
                            Match.shared().game.opserial = info.getInt("serial");
                            isStarting=true;
                            findViewById(R.id.containerAutoMatch).setVisibility(View.INVISIBLE);
                            startGame(2);
                        }
                        else if(myStatus == SocketHandler.ONLINE && info.getInt("serial") == 0) {
                            isStarting = false;
                            isConnecting = false;
                            Match.shared().resetGame();
                            if(Config.STATUS > SocketHandler.READY_TO_PLAY) {
                                isAlertOpen = true;
                                SocketHandler.shared().updateStatus(null, SocketHandler.ONLINE);
                                Util.shared().showAlertDialog(PlayOnlineActivity.this, "Info", "Unfortunately opponent player left.\n\nPlease try with other players.", "Ok", null, PlayOnlineActivity.this, "OpponentLeft");
                            }
                            Config.STATUS = SocketHandler.ONLINE;
                        }
                    }
                }
                else if(requestType.equals("request_received")) {
                    // Marks the opponent as connected, colours both names green, changes Cancel
                    // into Start Game and hides the robot option; the fake timer is stopped only
                    // when FakePlayer is not enabled.
                    runOnUiThread(new Runnable() { public void run() {
                        if(!FakePlayer.shared().enabled) FakePlayer.shared().stopFakeTimer();
                        ((TextView)findViewById(R.id.labelConnectingStatus)).setText("Connected");
                        if(Match.shared().game.opphotoid < 5) setProfilePhoto(Match.shared().game.opphotoid, R.id.photoPlayer2);
                        else if(Match.shared().game.opphotodata != null){
                            try {
                                byte[] photoData = Base64.decode(Match.shared().game.opphotodata, Base64.DEFAULT);
                                ((ImageView)findViewById(R.id.photoPlayer2)).setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0,photoData.length));
                            } catch(Exception e) { e.printStackTrace(); }
                        }
                        ((TextView)findViewById(R.id.labelPlayer2)).setText(Util.shared().countryCodeToEmoji(Match.shared().game.opcountry)+" "+Match.shared().game.opname);
                        ((TextView)findViewById(R.id.labelPlayer1)).setTextColor(0xFF00FF00);
                        ((TextView)findViewById(R.id.labelPlayer2)).setTextColor(0xFF00FF00);
                        ((ImageView)findViewById(R.id.imgAutoConnecting)).setImageResource(R.drawable.connected);
                        ((TextView)findViewById(R.id.btnCancel)).setText("Start Game");
                        isStarting = true;
                        findViewById(R.id.layoutPlayWithRobot).setVisibility(View.GONE);

                        /*Dismiss all dialogs*/
                        dismissAllDialogs();
                    } });
                }
                else if(requestType.equals("game_started")) {
                    // The side that gets game_started plays as player 1.
                    isStarting = true;
                    runOnUiThread(new Runnable() { public void run() {
                        findViewById(R.id.containerAutoMatch).setVisibility(View.INVISIBLE);
                        startGame(1);
                    }});
                }
                else if(requestType.equals("invitation_received")) {
                    runOnUiThread(new Runnable() { public void run() {
                        // The answer comes back through onAlertDismiss with the tag
                        // GameInvitation.
                        Util.shared().showAlertDialog(PlayOnlineActivity.this, "Invitation to Play", Util.shared().countryCodeToEmoji(Match.shared().game.opcountry)+" "+Match.shared().game.opname+" "+"has invited you to play. Please press Accept to start the game.", "Decline", "Accept", PlayOnlineActivity.this, "GameInvitation");
                    }});
                }
                else if(requestType.equals("invitation_declined")) {
                    runOnUiThread(new Runnable() { public void run() {
                        Util.shared().showAlertDialog(PlayOnlineActivity.this, "Invitation Declined", "Your invitation was declined. Please try with others.", "Ok", null, PlayOnlineActivity.this, "GameInvitation");
                    }});
                }
                else if(requestType.equals("invitation_accepted")) {
                    // An invited game's wait_time is measured from the acceptance, on both sides.
                    startTime = System.currentTimeMillis();
                    // Only a PLAYING status in a successful reply starts the game, with this side
                    // as player 2.
                    JSONObject jobj = new JSONObject(data);
                    if(jobj.getInt("success")==1) {
                        JSONObject info = jobj.getJSONObject("info");
                        int myStatus = info.getInt("status");
                        if(myStatus==SocketHandler.PLAYING) {
                            Config.STATUS = myStatus;
                            if(cbd!=null && cbd.isShowing()) cbd.dismiss();
                            startGame(2);
                        }
                    }
                }
                else if(requestType.equals("invited_game_started")) {
                    // The inviting side starts as player 1 once its invitation is taken up.
                    startTime = System.currentTimeMillis();
                    runOnUiThread(new Runnable() { public void run() {
                        if(cbd!=null && cbd.isShowing()) cbd.dismiss();
                        startGame(1);
                    }});
                }
                else if(requestType.equals("get_players_status")) {
                    // Each entry is a pair of token and status; brackets are stripped from the
                    // token, and entries with an unknown token or a bad shape are skipped by the
                    // inner catch.
                    JSONObject jobj = new JSONObject(data);
                    if(jobj.getInt("success")==1) {
                        JSONArray info = jobj.getJSONArray("info");
                        for(int i=0;i<info.length();i++) {
                            try {
                                JSONArray pa = info.getJSONArray(i);
                                String token = pa.getString(0).replace("[", "").replace("]", "");
                                UserProfiles.shared().players.get(token).status = pa.getInt(1);
                            } catch(Exception e) {}
                        }
                        playerListAdapter.notifyDataSetInvalidated();
                    }
                }
                else if(requestType.equals("show_chat")) {
                    // The data is the token of the player to chat with.
                    selectedToken = data;
                    cbd = new ChatBoxDialog(this, this, true);
                    cbd.initialize(selectedToken);
                    cbd.show();
                }
                else if(requestType.equals("chat_received")) {
                    // Format is token;..;message;..;photoId, split on the glue taken literally. An
                    // unparsable photoId falls back to 0. The message is shown only when the open
                    // chat belongs to that sender.
                    String info[] = data.split(Pattern.quote(";..;"));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // For example "abc;..;hi;..;x" gives token abc, message hi and photoId
                            // 0, because "x" does not parse.
                            String targetToken = info[0], msg=info[1];
                            int photoId=0;
                            try { photoId = Integer.parseInt(info[2]); } catch (Exception e) { e.printStackTrace(); }
                            if (cbd.isShowing() && !selectedToken.isEmpty() && targetToken.equals(selectedToken))
                                cbd.addMessage(targetToken, Config.TOKEN, msg, photoId);
                        }
                    });
                }
                else Util.shared().printLog(TAG, "Unhandled requestType: " + requestType);
            } catch(Exception e) {
                e.printStackTrace();
                Util.shared().printLog(TAG, "Unhandled requestType: " + requestType);
            }
        }
    }

    /**
     * Each dismissal has its own try, so a failure closing one dialog still lets the other close.
     */
    private void dismissAllDialogs() {
        try { if(pod!=null && pod.isShowing()) pod.onBackPressed(); } catch(Exception e) {}
        try { if(cbd!=null && cbd.isShowing()) cbd.dismiss(); } catch(Exception e) {}
    }

    /**
     * myplayerID is 1 or 2 and the opponent's serial is set to the other, so 1 gives 2 and 2 gives
     * 1.
     */
    private void startGame(int myplayerID) {
        dismissAllDialogs();
        Board.shared().MY_PLAYER_ID = myplayerID;
        Match.shared().game.opserial = myplayerID==1 ? 2 : 1;
        Match.shared().game.status = SocketHandler.PLAYING;

        if(!FakePlayer.shared().enabled) {
            /*save other token as full player to db*/
            String pdata = "0;..;"+Match.shared().game.opname+";..;"+Match.shared().game.opphotoid+";..;"+Match.shared().game.opphotodata+";..;"+";..;"+";..;"+Match.shared().game.opcountry+";..;"+Match.shared().game.status;
            Player p = new Player("PLAYER:-"+Match.shared().game.optoken, pdata);
            p.save(this);
        }

        // Stats are sent only by player 1 or against a fake player, so a real match is reported
        // once; the wait is in whole seconds, so 42500 ms gives 42.
        if(myplayerID==1 || FakePlayer.shared().enabled) {
            long waitTime = (System.currentTimeMillis() - startTime) / 1000;
            Util.shared().httpRequest(new String[]{"action", "match_id", "token", "optoken", "wait_time", "match_type"}, new String[]{"update_game_stats", "", Config.TOKEN, Match.shared().game.optoken, waitTime + "", "nodejs"}, null, "");
        }

        Intent onlineBoardActivity = new Intent(getApplicationContext(), OnlineBoardActivity.class);
        onlineBoardActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(onlineBoardActivity);
    }

    @Override public void onBackPressed() {
        // Leaving the lobby also clears the match flags.
        super.onBackPressed();
        isStarting = false;
        isConnecting = false;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // A robot game still open stops its timer with the lobby.
        if(pod!=null && pod.isShowing()) pod.onBackPressed();
    }

    /**
     * Alerts are told apart by tag and answer joined with a colon; Decline tells the inviter and
     * resets the match, while Accept registers this activity for the reply, which arrives in the
     * invitation_accepted branch.
     */
    @Override public void onAlertDismiss(String from, String alertAnswer) {
        isAlertOpen = false;
        String code = from+":"+alertAnswer;
        switch(code) {
            case "GameInvitation:Decline": {
                SocketHandler.shared().sendRequest(null, "", new String[]{"action", "to_token"}, new String[]{"decline_invitation", Match.shared().game.optoken});
                Match.shared().resetGame();
                Config.STATUS = SocketHandler.ONLINE;
            } break;
            case "GameInvitation:Accept":
                SocketHandler.shared().sendRequest(this, "invitation_accepted", new String[]{"action", "to_token"}, new String[]{"invitation_accepted", Match.shared().game.optoken});
                Util.shared().printLog(TAG,code);
                break;
            // Alerts with only an Ok button need no action.
            case "OpponentLeft:Ok": case "GameInvitation:Ok": break;
            default: Util.shared().printLog(TAG,code); break;
        }
    }

    /**
     * Refreshes the list when profile loading reports UpdatedPlayerInfo; other results are
     * ignored.
     */
    @Override public void onActionCompleted(Object data) {
        try {
            if (data != null && data.toString().equals("UpdatedPlayerInfo")) {
                playerListAdapter.notifyDataSetInvalidated();
            }
        } catch(Exception e) {}
    }

    @Override public void onChatBoxDismissedListener() {}

}
