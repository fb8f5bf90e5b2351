package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app indexing library, which is not served here: it records the actions that
 * are started and not yet ended instead of reporting them.
 */
public class FirebaseUserActions {
	private static final FirebaseUserActions instance = new FirebaseUserActions();
	public final List<Action> started = new ArrayList<Action>();

	public static FirebaseUserActions getInstance() {
		return instance;
	}

	public void start(Action action) {
		started.add(action);
	}

	public void end(Action action) {
		for (int i = 0; i < started.size(); i++)
			if (started.get(i).name.equals(action.name)) {
				started.remove(i);
				return;
			}
	}
}
