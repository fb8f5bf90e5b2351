/*
 * trigger stores the activity and sends a "get_version" request. The singleton then serves as both
 * the request callback and the alert callback, so both use the activity from the last trigger
 * call.
 */
package com.alrorex.helper;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Asks the backend for the newest version code and, when it is above Config.VERSION_CODE, offers
 * the store page.
 */
public class AppUpdater implements RequestCallBackListener, AlertCallBackListener {
	private static AppUpdater instance = new AppUpdater();
	private Activity activity;

	private AppUpdater() {
	}

	public static AppUpdater shared() {
		return instance;
	}

	public void trigger(Activity activity) {
		this.activity = activity;
		Util.shared().httpRequest(new String[]{"action"}, new String[]{"get_version"}, this, "get_version");
	}

	@Override
	public void onRequestCallBack(String callBackType, JSONObject jsonObject) {
		// A failed request (null) or an answer without version_code (optInt gives 0) shows
		// nothing, and neither does a finishing activity.
		if (jsonObject != null && jsonObject.optInt("version_code") > Config.VERSION_CODE && !activity.isFinishing())
			Util.shared().showAlertDialog(activity, "Update", "A new version of the game is available.",
					"Later", "Update", this, "Update");
	}

	@Override
	public void onAlertDismiss(String title, String choice) {
		if (choice.equals("Update"))
			Util.shared().openPlayStore(activity, activity.getPackageName());
	}
}
