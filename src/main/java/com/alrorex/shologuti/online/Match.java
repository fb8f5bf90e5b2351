package com.alrorex.shologuti.online;

/**
 * The online game being set up or played: the opponent's token, serial (player number), name,
 * country and photo, and this side's status (SocketHandler's constants).
 */
public class Match {
	private static Match instance = new Match();
	public Game game = new Game();

	public static class Game {
		public String optoken = "", opname = "", opcountry = "", opphotodata = null;
		public int status = 0, opserial = 0, opphotoid = 0;
	}

	private Match() {
	}

	public static Match shared() {
		return instance;
	}

	public void resetGame() {
		game = new Game();
	}
}
