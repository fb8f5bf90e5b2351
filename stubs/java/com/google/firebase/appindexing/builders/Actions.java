package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

/**
 * Stand-in for the app indexing library, which is not served here: builds a view action.
 */
public class Actions {
	public static Action newView(String name, String url) {
		return new Action(name, url);
	}
}
