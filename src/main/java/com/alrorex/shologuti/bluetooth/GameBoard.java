package com.alrorex.shologuti.bluetooth;

import android.widget.LinearLayout;

// SKELETON: to be written for real
public class GameBoard {
	public int[] currentState = new int[37];
	private SholoGutiBluetooth parent;

	public GameBoard(SholoGutiBluetooth parent) {
		this.parent = parent;
	}

	public void drawCourt(PlayBluetoothActivity activity) {
	}

	public void initCells(PlayBluetoothActivity activity, LinearLayout[] cells) {
	}

	public void setStatus(int playerA, int playerB) {
	}

	public void highLight(int index, boolean showEmpties) {
	}

	public void normalizeHighLight() {
	}

	public void completeMove(int player, String path, boolean opponent) {
	}

	public String getCurrentState() {
		return "";
	}
}
