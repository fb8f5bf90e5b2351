/*
 * Holds a recipient id and a data map of sender (Config.PLAYER_ID), message and title; toString
 * prints both.
 */
package com.alrorex.chat;

import com.alrorex.helper.Config;

import java.util.HashMap;
import java.util.Map;

public class Content {
    private String to;
    private Map<String, String> data;

    public Content() {
    }

    public void addRecipientId(String to) {
        this.to = to;
    }

    /**
     * The map is reused, so repeated calls overwrite the same three keys.
     */
    public void createData(String title, String message) {
        if (data == null)
            data = new HashMap<String, String>();
        data.put("sender", Config.PLAYER_ID);
        data.put("message", message);
        data.put("title", title);
    }

    @Override
    public String toString() {
        return "Content [to=" + to + ", data=" + data + "]";
    }
}
