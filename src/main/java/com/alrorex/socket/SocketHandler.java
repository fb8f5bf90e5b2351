/*
 * Keeps one process-wide client that logs the player into a Socket.IO game server and turns its
 * events into calls on a single SocketListener, mostly after copying opponent data into the shared
 * Match game. When no token or server address is known, connect first posts to a settings endpoint
 * on a background task. That task stores the returned token, profile and timing values in Config
 * and in key-value storage, and only then opens the socket. Status changes and other actions go
 * out as HTTP POSTs to port 3000 of the same node address with the token appended, and their JSON
 * replies reach the caller's listener on the UI thread.
 */
package com.alrorex.socket;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alrorex.helper.Config;
import com.alrorex.helper.JSONParser;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.online.Match;
import com.alrorex.shologuti.online.UserProfiles;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SocketHandler {

	/**
	 * Status codes kept in Config.STATUS and sent to the server by updateStatus; this class itself
	 * sets LOGGED, ONLINE and OFFLINE.
	 */
	public static final int OFFLINE = 0; // no server connection
	public static final int LOGGED = 1; // server connected but not listening
	public static final int ONLINE = 2; // listening to server
	public static final int READY_TO_PLAY = 3; // chatting -> ready to play
	public static final int REQUEST_PENDING = 4; // game invitation pending
	public static final int PLAYING = 5; // playing
	
	/**
	 * Eagerly created singleton; context and listener are replaced by each connect or
	 * updateHandler call, so events go to the most recently registered listener.
	 */
	private static SocketHandler instance = new SocketHandler();
	private Context context = null;

	private Socket socket;
	private SocketListener socketListener;

	private String TAG = "@SocketHandler";
	/**
	 * Set true on the socket's connect event and false on disconnect, error, or a new connect
	 * attempt; isConnected reports it.
	 */
	private boolean connected = false;

	/**
	 * Separator placed between event arguments by getGluedString, so listeners receive
	 * multi-argument events as one string joined by it.
	 */
	public String glue = ";..;";
	
	private SocketHandler() {
	}

	public static SocketHandler shared() {
		return instance;
	}

	/**
	 * Stores context and listener first, because both the socket callbacks and the settings task
	 * read them later. An empty token or node URL routes through the settings request first;
	 * otherwise the socket opens straight away.
	 */
	public void connect(Context context, SocketListener listner) {
		this.context = context;
		this.socketListener = listner;
		connected = false;

		if (Config.TOKEN == null || Config.TOKEN.isEmpty()
				|| Config.NODE_URL.isEmpty()) {
			getSettingsInfoFromServer();
		} else {
			connectToSocketServer();
		}
	}

	private void connectToSocketServer() {
		
		try {
			Util.shared().printLog(TAG, ": Connecting...");

			IO.Options opt = new IO.Options();

			// forceNew asks the client for a fresh manager instead of reusing a cached one for the
			// same URL.
			opt.forceNew = true;

			// Identity goes to the server in the handshake query; text values are URL-encoded, and
			// a null field becomes the text null through the empty-string prefix, while the photo
			// id is appended as it stands.
			opt.query = "token=" + URLEncoder.encode("" + Config.TOKEN, "UTF-8") + "&name=" + URLEncoder.encode("" + Config.USER_NAME, "UTF-8")
					+ "&country=" + URLEncoder.encode("" + Config.USER_COUNTRY, "UTF-8") + "&photoid="
					+ Config.PHOTO_ID;

			opt.multiplex = true;

			if (socket != null) { socket.off(); socket.disconnect(); connected = false; } // a reconnect replaces the old socket, so events arrive once
			// The socket server listens on port 8900 of the node address, while HTTP requests go
			// to port 3000.
			socket = IO.socket(Config.NODE_URL + ":8900", opt);

			// Most listeners below catch their own exceptions, so a malformed payload only logs a
			// stack trace instead of escaping the event callback.
			socket.on("connect", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					// Reaching the server only counts as LOGGED; moving to ONLINE is left to later
					// updateStatus calls.
					Config.STATUS = SocketHandler.LOGGED;
					connected = true;
					try {
						Util.shared().printLog(TAG,
								args.length + ", " + java.util.Arrays.toString(args));
						
						socketListener.onSocketReceived("socket_connection", "connected");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).on("disconnect", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// disconnect() posts an OFFLINE status over HTTP and closes the socket, so
						// a server-side drop also marks the user offline.
						connected = false;
						// disconnect from socket officially
						disconnect();
						Util.shared().printLog(TAG,
								" EVENT_DISCONNECT: " + args.length + ", "
										+ args[0]);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}).on("error", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						connected = false;
						Util.shared().printLog(TAG,
								" Error: " + args.length + ", " + args[0]);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			
				
			}).on("request_received", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Util.shared().printLog(TAG,
							"request_received" + ":" + args.length);

					try {
						// Arguments arrive in fixed order: opponent token, game status, opponent
						// serial, name, country, photo id; a shorter array or non-numeric field
						// throws, the listener is not notified, and fields set before the failure
						// stay changed.
						Match.shared().game.optoken = "" + args[0];
						Match.shared().game.status = Integer.parseInt("" + args[1]);
						Match.shared().game.opserial = Integer.parseInt("" + args[2]);
						Match.shared().game.opname = "" + args[3];
						Match.shared().game.opcountry = "" + args[4];
						Match.shared().game.opphotoid = Integer.parseInt("" + args[5]);
						// Only photo ids above 4 take separate photo data; here it comes from the
						// UserProfiles cache and is skipped when that token is not cached.
						if(Match.shared().game.opphotoid > 4 && UserProfiles.shared().players.containsKey(Match.shared().game.optoken) ){
							Match.shared().game.opphotodata = UserProfiles.shared().players.get(Match.shared().game.optoken).photodata;
						}

						socketListener.onSocketReceived("request_received","connecting to a player");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).on("game_started",new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// Only status and opponent serial change here; opponent identity stays as
						// set by an earlier request or invitation event.
						Match.shared().game.status = Integer.parseInt("" + args[0]);
						Match.shared().game.opserial = Integer.parseInt("" + args[1]);

						socketListener.onSocketReceived("game_started","Game started");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			
			}).on("move_taken", new Emitter.Listener() {

				public void call(Object... args) {
					
					try {
						
						// The server's move_taken event is reported to the listener under the name
						// your_turn, with all arguments glued.
						socketListener.onSocketReceived("your_turn",getGluedString(args));
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			
			}).on("opponent_left_game", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					
					try {
						socketListener.onSocketReceived(
								"opponent_left_game",
								getGluedString(args));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).on("chat_received", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					
					try {
						// The message from sender token args[0] is stored locally before the
						// listener is told, and the second try still notifies the listener if
						// storing fails.
						if (args.length >= 2) {
							String token = "" + args[0];
							String msg = "" + args[1];
							Util.shared().insertMessage(context,token, Config.TOKEN, msg, 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						socketListener.onSocketReceived("chat_received",
								getGluedString(args));

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

			}).on("invitation_received",new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						Match.shared().game.optoken = "" + args[0];
						Match.shared().game.status = Integer.parseInt("" + args[1]);
						Match.shared().game.opserial = Integer.parseInt("" + args[2]);
						Match.shared().game.opname = "" + args[3];
						Match.shared().game.opcountry = "" + args[4];
						Match.shared().game.opphotoid = Integer.parseInt("" + args[5]);
						if(Match.shared().game.opphotoid > 4){
							// Unlike request_received, photo data here comes from key-value
							// storage keyed by the opponent token.
							Match.shared().game.opphotodata = Util.shared().getValueByKey(context, Match.shared().game.optoken);
						}

						socketListener.onSocketReceived("invitation_received",
								"Invited by a player you are chatting with");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).on("invited_game_started",new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						Match.shared().game.optoken = "" + args[0];
						Match.shared().game.status = Integer.parseInt("" + args[1]);
						Match.shared().game.opserial = Integer.parseInt("" + args[2]);
						Match.shared().game.opname = "" + args[3];
						Match.shared().game.opcountry = "" + args[4];
						Match.shared().game.opphotoid = Integer.parseInt("" + args[5]);
						if(Match.shared().game.opphotoid > 4){
							Match.shared().game.opphotodata = Util.shared().getValueByKey(context, Match.shared().game.optoken);
						}

						socketListener.onSocketReceived("invited_game_started",
								"Start game with invited player");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).on("invitation_declined",	new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					// A declined invitation returns the user to ONLINE and clears the game; this
					// handler has no try, so any exception leaves the event callback.
					Config.STATUS = ONLINE;

					Match.shared().resetGame();

					socketListener.onSocketReceived(
							"invitation_declined",
							"invitation was declined");

				}

			});

			socket.connect();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts each argument with toString and joins them with glue; a null argument throws.
	 * Example: arguments x and 5 give x;..;5.
	 */
	private String getGluedString(Object... args) {
		ArrayList<String> objs = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			objs.add(args[i].toString());
		}
		// join with glue alone, so that a ", " inside a value stays in it
		return TextUtils.join(glue, objs);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Each step is wrapped separately so a failed status post or a socket that was never created
	 * does not stop the other; the status goes out with no listener.
	 */
	public void disconnect() {
		try {
			updateStatus(null,OFFLINE);
		} catch (Exception e) {
		}
		try {
			socket.disconnect();
		} catch (Exception e) {
		}
	}
	
	//********************* HTTP REQUESTS ************************//

	private void getSettingsInfoFromServer() {
		
		// Without internet nothing is requested, and the socket stays unopened until connect is
		// called again.
		if (Util.shared().isConnectingToInternet(context)) {

			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONParser jParser = new JSONParser();

						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("action", "init_shologuti"));

						// Each field present in the reply updates Config or is saved under a P:
						// key; absent fields keep their current values.
						JSONObject jObj = jParser.makeHttpRequest("https://www.app-server.example/apps/index.php", "POST",
								nvps);

						String nodeurl = "";

						if (!jObj.isNull("nodeurl")) {
							nodeurl = jObj.getString("nodeurl");
							
							// An empty nodeurl falls back to the default host, while a missing
							// nodeurl key leaves Config.NODE_URL unchanged.
							if(nodeurl == null || nodeurl.isEmpty()){
								Config.NODE_URL = "https://www.app-server.example";
							}else{
								Config.NODE_URL = nodeurl;
							}
						}
						
						if (!jObj.isNull("uid")) {
							Config.USER_ID = jObj.getInt("uid");
							
							Util.shared().setKeyValue(context,0,"P:USER_ID", ""+Config.USER_ID);

						}

						if (!jObj.isNull("token")) {
							Config.TOKEN = jObj.getString("token");
							
							Util.shared().setKeyValue(context, 0, "P:TOKEN", Config.TOKEN);
						}
						if (!jObj.isNull("name")) {
							Config.USER_NAME = jObj.getString("name");
							
							Util.shared().setKeyValue(context, 0, "P:USER_NAME", Config.USER_NAME);
						}
						if (!jObj.isNull("country")) {
							Config.USER_COUNTRY = jObj.getString("country");
							
							Util.shared().setKeyValue(context,0,"P:USER_COUNTRY",Config.USER_COUNTRY);
						}
						if (!jObj.isNull("email")) {
							Util.shared().setKeyValue(context,0,"P:EMAIL",jObj.getString("email"));
						}
						if (!jObj.isNull("about_you")) {
							Util.shared().setKeyValue(context,0,"P:ABOUTYOU",jObj.getString("about_you"));
						}
						if (!jObj.isNull("about_app")) {
							Util.shared().setKeyValue(context,0,"P:ABOUTAPP",jObj.getString("about_app"));
						}
						if (!jObj.isNull("min_wait_time")) {
							Config.MIN_WAIT_TIME = jObj.getInt("min_wait_time");
						}
						if (!jObj.isNull("max_wait_time")) {
							Config.MAX_WAIT_TIME = jObj.getInt("max_wait_time");
						}
						
					} catch (Exception e) {
						Util.shared().printLog(TAG, "Settings request failed: " + e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String strFromDoInBg) {
					// without a token and server address the socket stays unconnected; the next connect asks again
					if (Config.TOKEN != null && !Config.TOKEN.isEmpty() && !Config.NODE_URL.isEmpty())
						connectToSocketServer();
				}

			}.execute();
		} 

	}
	
	/**
	 * Points socket events at a new context and listener without reconnecting; the socket's
	 * handlers read these fields when each event arrives.
	 */
	public void updateHandler(Context context,SocketListener l) {
		this.context = context;
		this.socketListener = l;
	}

	/**
	 * Config.STATUS changes at once, before the server answers; the reply goes to listener under
	 * the action name update_status.
	 */
	public void updateStatus(SocketListener listener, int status) {
		
		Config.STATUS = status;
		
		sendRequest(listener, "update_status", new String[]{"action","status"}, new String[]{"update_status",""+status});
	}
	
	/**
	 * keys and values are paired by index, so values must be at least as long as keys, and the
	 * token is always added last. onPostExecute runs on the UI thread and passes the raw JSON
	 * text, or null when the request failed, to l when l is given.
	 */
	public void sendRequest(final SocketListener l, final String action, final String keys[], final String values[]) {
		try {

			if (Util.shared().isConnectingToInternet(context)) {

				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							JSONParser jParser = new JSONParser();

							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							
							for(int i=0; i<keys.length; i++){
								nvps.add(new BasicNameValuePair(keys[i], values[i]));
							}
							
							nvps.add(new BasicNameValuePair("token", Config.TOKEN));
							// return json string

							return jParser.makeHttpRequest(
									Config.NODE_URL + ":3000", "POST", nvps).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(String strFromDoInBg) {
						if (l != null) {
							l.onSocketReceived(action, strFromDoInBg);
						}
					}

				}.execute();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
