package com.alrorex.shologuti.online.timepass;

import com.alrorex.shologuti.online.PlayOnlineActivity;
import com.alrorex.socket.SocketListener;

// SKELETON: to be written for real
public class FakePlayer {
	private static FakePlayer instance = new FakePlayer();
	public boolean enabled = false;

	public static FakePlayer shared() {
		return instance;
	}

	public void startFakeTimer(PlayOnlineActivity activity) {
	}

	public void stopFakeTimer() {
		enabled = false;
	}

	public void updateDelegate(SocketListener listener) {
	}

	public void takeFakeTurn() {
	}
}
