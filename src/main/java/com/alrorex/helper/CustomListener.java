package com.alrorex.helper;

/**
 * Called when an action of a custom dialog or view is completed.
 */
public interface CustomListener {
	public void onActionCompleted(Object target);
}
