package com.alrorex.shologuti.online.timepass;

import android.os.Handler;
import android.os.Looper;

import com.alrorex.helper.Config;
import com.alrorex.shologuti.offline.AI;
import com.alrorex.shologuti.online.Board;
import com.alrorex.shologuti.online.Match;
import com.alrorex.shologuti.online.Player;
import com.alrorex.shologuti.online.PlayOnlineActivity;
import com.alrorex.shologuti.online.UserProfiles;
import com.alrorex.socket.SocketHandler;
import com.alrorex.socket.SocketListener;

import java.util.ArrayList;
import java.util.Random;

/**
 * The opponent used when auto-match finds no one: after a random wait between
 * Config.MIN_WAIT_TIME and MAX_WAIT_TIME seconds it takes the seat of player 1 and answers every
 * turn with the AI's move, sent to the board as the server's "your_turn" data would be.
 */
public class FakePlayer {
	private static FakePlayer instance = new FakePlayer();
	public boolean enabled = false;
	private Handler handler;
	private Runnable pending;
	private SocketListener delegate;
	private Random random = new Random();

	public static FakePlayer shared() {
		return instance;
	}

	public void startFakeTimer(final PlayOnlineActivity activity) {
		stopFakeTimer();
		int wait = Config.MIN_WAIT_TIME + random.nextInt(Math.max(1, Config.MAX_WAIT_TIME - Config.MIN_WAIT_TIME + 1));
		post(new Runnable() {
			@Override
			public void run() {
				pending = null;
				// An opponent found by the server in the meantime (REQUEST_PENDING or PLAYING) keeps the seat.
				if (Match.shared().game.status > SocketHandler.READY_TO_PLAY) return;
				enabled = true;
				delegate = activity;
				// It looks like one of the known players, picked at random.
				Match.Game game = Match.shared().game;
				ArrayList<Player> known = new ArrayList<Player>(UserProfiles.shared().players.values());
				Player p = known.isEmpty() ? null : known.get(random.nextInt(known.size()));
				game.opname = p == null ? "Guest" : p.uname;
				game.opcountry = p == null ? Config.USER_COUNTRY : p.country;
				game.opphotoid = p == null ? random.nextInt(5) : p.photoid;
				game.opphotodata = p == null ? null : p.photodata;
				game.opserial = 1;
				game.status = SocketHandler.REQUEST_PENDING;
				activity.onSocketReceived("request_received", "connecting to a player");
			}
		}, wait * 1000L);
	}

	public void stopFakeTimer() {
		enabled = false;
		if (handler != null && pending != null) handler.removeCallbacks(pending);
		pending = null;
	}

	public void updateDelegate(SocketListener listener) {
		delegate = listener;
	}

	public void takeFakeTurn() {
		post(new Runnable() {
			@Override
			public void run() {
				pending = null;
				String move = AI.shared().getNewMoveForMe(Board.shared().currentState.clone(), Config.EXPERTISE_LEVEL);
				String glue = SocketHandler.shared().glue;
				if (enabled && delegate != null) delegate.onSocketReceived("your_turn", "5" + glue + move + glue + move);
			}
		}, 1000L + random.nextInt(2000));
	}

	private void post(Runnable r, long delay) {
		handler = new Handler(Looper.getMainLooper());
		pending = r;
		handler.postDelayed(r, delay);
	}
}
