/*
 * Keeps one shared registry of the other players that is filled from two sources.
 * loadProfileFromServer fetches the backend's profile list and saves each entry as a "PLAYER:-"
 * row, then notifies the listener. loadFromDB reads those rows back into the players map and the
 * tokens list. getPlayersStatus only asks the socket server for statuses. Profiles fetched from
 * the server show up in players and tokens only after a later loadFromDB call.
 */
package com.alrorex.shologuti.online;

import android.content.Context;
import android.database.Cursor;

import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;
import com.alrorex.socket.SocketHandler;
import com.alrorex.socket.SocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The other players known to this device, kept as "PLAYER:-token" rows of key_value_pairs. tokens
 * is the list the lobby's adapter shows, refilled in place.
 */
public class UserProfiles {
	private static UserProfiles instance = new UserProfiles();
	public HashMap<String, Player> players = new HashMap<String, Player>();
	public ArrayList<String> tokens = new ArrayList<String>();

	public static UserProfiles shared() {
		return instance;
	}

	/**
	 * Builds the new map and order in locals and copies them in at the end. If the query throws
	 * partway, the collections are still cleared and refilled with whatever rows were read before
	 * the failure, possibly none.
	 */
	public void loadFromDB(Context context) {
		HashMap<String, Player> loaded = new HashMap<String, Player>();
		ArrayList<String> order = new ArrayList<String>();
		try {
			DatabaseHelper db = new DatabaseHelper(context);
			// The bound LIKE pattern matches every key that begins with "PLAYER:-". The order in
			// which SQLite returns the rows becomes the order of tokens.
			Cursor c = db.getReadableDatabase().rawQuery("SELECT " + db.KEY + ", " + db.VALUE + " FROM " + db.TABLE_KEY_VALUE + " WHERE " + db.KEY + " LIKE ?", new String[]{"PLAYER:-%"});
			while (c.moveToNext()) {
				try {
					// A row that fails to parse is printed and skipped without ending the loop.
					Player p = new Player(c.getString(0), c.getString(1));
					// Skips this device's own token. For a repeated token, the first row read is
					// kept.
					if (p.token.equals(Config.TOKEN) || loaded.containsKey(p.token)) continue;
					// A status already received from the server is kept.
					if (players.containsKey(p.token)) p.status = players.get(p.token).status;
					loaded.put(p.token, p);
					order.add(p.token);
				} catch (Exception e) { e.printStackTrace(); }
			}
			c.close();
			db.close();
		} catch (Exception e) { e.printStackTrace(); }
		// Uses clear plus putAll/addAll rather than new objects, so anything holding these
		// references, such as the lobby adapter, sees the new contents.
		players.clear();
		players.putAll(loaded);
		tokens.clear();
		tokens.addAll(order);
	}

	/**
	 * Saves every profile the backend lists, then tells the listener "players_info_loaded".
	 */
	public void loadProfileFromServer(final Context context, final SocketListener listener) {
		// When the request returns no info, the callback returns at once and the listener is never
		// notified.
		Util.shared().httpRequest(new String[]{"action", "token"}, new String[]{"get_profiles", Config.TOKEN}, new RequestCallBackListener() {
			@Override
			public void onRequestCallBack(String type, JSONObject info) {
				if (info == null) return;
				try {
					JSONArray profiles = info.getJSONArray("profiles");
					String g = ";..;";
					for (int i = 0; i < profiles.length(); i++) {
						JSONObject p = profiles.getJSONObject(i);
						// Builds the same eight-field ";..;"-joined value that Player parses, with
						// status fixed at 0, and saves it under "PLAYER:-" plus the token. A
						// missing numeric field becomes 0 and a missing string becomes empty.
						new Player("PLAYER:-" + p.getString("token"), p.optInt("uid") + g + p.optString("uname") + g + p.optInt("photoid") + g + p.optString("photodata") + g + p.optString("aboutyou") + g + p.optString("aboutapp") + g + p.optString("country") + g + 0).save(context);
					}
					// The count is passed as a string. An exception on any profile skips this
					// notification.
					listener.onSocketReceived("players_info_loaded", "" + profiles.length());
				} catch (Exception e) { e.printStackTrace(); }
			}
		}, "get_profiles");
	}

	public void getPlayersStatus(SocketListener listener) {
		// Only sends the request; the answer reaches the given listener through SocketHandler.
		SocketHandler.shared().sendRequest(listener, "get_players_status", new String[]{"action"}, new String[]{"get_players_status"});
	}
}
