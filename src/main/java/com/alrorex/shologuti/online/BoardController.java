package com.alrorex.shologuti.online;

import com.alrorex.helper.MoveCompletedListener;

// SKELETON: to be written for real
public class BoardController {
	private static BoardController instance = new BoardController();
	private MoveCompletedListener listener;

	public static BoardController shared() {
		return instance;
	}

	public void setMoveCompletedListener(MoveCompletedListener listener) {
		this.listener = listener;
	}

	public void completeMove(int player, String path) {
	}
}
