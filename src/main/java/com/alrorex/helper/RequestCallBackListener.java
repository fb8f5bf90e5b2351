package com.alrorex.helper;

import org.json.JSONObject;

/**
 * Called with the "info" object of a backend answer, or null when the request failed.
 */
public interface RequestCallBackListener {
	public void onRequestCallBack(String callBackType, JSONObject jsonObject);
}
