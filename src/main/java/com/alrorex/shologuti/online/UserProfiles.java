package com.alrorex.shologuti.online;

import android.content.Context;

import com.alrorex.socket.SocketListener;

import java.util.ArrayList;
import java.util.HashMap;

// SKELETON: to be written for real
public class UserProfiles {
	private static UserProfiles instance = new UserProfiles();
	public HashMap<String, Player> players = new HashMap<String, Player>();
	public ArrayList<String> tokens = new ArrayList<String>();

	public static UserProfiles shared() {
		return instance;
	}

	public void loadFromDB(Context context) {
	}

	public void loadProfileFromServer(Context context, SocketListener listener) {
	}

	public void getPlayersStatus(SocketListener listener) {
	}
}
