package com.alrorex.helper;

/**
 * Called when a dialog of Util.showAlertDialog is closed, with the dialog's key and the button's label.
 */
public interface AlertCallBackListener {
	public void onAlertDismiss(String title, String choice);
}
