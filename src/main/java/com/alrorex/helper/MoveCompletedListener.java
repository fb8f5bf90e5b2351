/*
 * Callback that receives a single int when a move completes.
 */
package com.alrorex.helper;

public interface MoveCompletedListener {

	public void onMoveCompleted(int MOVE_COMPLETED);
}
