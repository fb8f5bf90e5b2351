package com.google.firebase.appindexing;

/**
 * Stand-in for the app indexing library, which is not served here: an action that a screen
 * starts and ends, kept as its name and address.
 */
public class Action {
	public final String name, url;

	public Action(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
