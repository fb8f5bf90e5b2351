/*
 * Callback for socket events and HTTP replies, given as name plus text.
 */
package com.alrorex.socket;

public interface SocketListener{

    public void onSocketReceived(String event, String arguments);

}
