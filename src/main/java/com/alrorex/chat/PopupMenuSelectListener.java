package com.alrorex.chat;

/**
 * Called with the label of the chosen PopupMenu item.
 */
public interface PopupMenuSelectListener {
	public void onPopupMenuSelectListener(String item);
}
