/*
 * Callback ChatBoxDialog runs on back press, before it dismisses itself.
 */
package com.alrorex.chat;

public interface ChatBoxDismissedListener {
    void onChatBoxDismissedListener();
}
