package com.alrorex.shologuti.online;

import android.view.View;
import android.widget.ImageView;

import com.alrorex.helper.MoveCompletedListener;
import com.alrorex.shologuti.R;

/**
 * Plays a move on Board's cells and currentState. A path holds ';'-joined segments, "from,to" for
 * a step and "from,captured,to" for a capture; a leading ';' is dropped. The listener then gets
 * the number of the other side's gutis taken by the player, and 16 ends the game.
 */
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
		Board board = Board.shared();
		if (path.startsWith(";")) path = path.substring(1);
		for (String segment : path.split(";")) {
			String[] c = segment.split(",");
			if (c.length < 2) continue;
			int from = Integer.parseInt(c[0]), to = Integer.parseInt(c[c.length - 1]);
			// The guti view keeps the owner as its id, which AI.move reads on a capture.
			View guti = board.cells[from].getChildAt(0);
			if (guti == null) guti = new ImageView(board.activity);
			board.cells[from].removeAllViews();
			board.cells[to].removeAllViews();
			guti.setId(player);
			((ImageView) guti).setImageResource(player == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);
			board.cells[to].addView(guti);
			board.currentState[from] = 0;
			board.currentState[to] = player;
			if (c.length == 3) {
				int captured = Integer.parseInt(c[1]);
				board.cells[captured].removeAllViews();
				board.currentState[captured] = 0;
			}
		}
		int[] left = new int[2];
		for (int state : board.currentState) if (state > 0) left[state - 1]++;
		// Each side's score is the number of the other side's gutis gone.
		board.setStatus(16 - left[1], 16 - left[0]);
		if (listener != null) listener.onMoveCompleted(16 - left[player == 1 ? 1 : 0]);
	}
}
