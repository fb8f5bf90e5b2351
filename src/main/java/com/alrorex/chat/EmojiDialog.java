/*
 * Untitled dialog holding a table of text smileys, with a lookup that turns a smiley into a raw
 * resource id.
 */
package com.alrorex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrorex.shologuti.bluetooth.PlayBluetoothActivity;
import com.alrorex.shologuti.online.Player;

public class EmojiDialog extends Dialog {
    /**
     * emojiCodes and emojiChars are parallel, both 20 long: emojiChars[i] pairs with
     * emojiCodes[i].
     */
    private String TAG = "@EmojiDialog", emojiCodes[] = {"1f642", "1f600", "1f641", "1f622", "1f61b", "1f607", "1f608",
            "1f633", "1f609", "1f62f", "1f611", "1f621", "1f618", "263a", "1f913", "1f60e", "1f623", "1f44d", "1f615", "1f60d"},
            emojiChars[] = {":)", ":D", ":(", ":'(", ":P", "O:)", "3:)", "o.O", ";)", ":O", "-_-", ">:O", ":*", "^_^", "8-)", "8|", ">:(", "(y)", ":/", ":3"};
    private LinearLayout rows[] = new LinearLayout[5];
    private ImageView emojis[] = new ImageView[20];
    private Activity parent;

    public EmojiDialog(Activity parent) {
        super(parent);
        this.parent = parent;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Linear search over the 20 entries, for example ":)" is at index 0 and gives the raw resource
     * named "e1f642". Returns -1 when no smiley matches; getIdentifier itself returns 0 if that
     * resource is missing.
     */
    public int getEmojiIdentifier(String emojiChar) {
        for (int i = 0; i < emojis.length; i++)
            if (emojiChars[i].equals(emojiChar))
                return parent.getResources().getIdentifier("e" + emojiCodes[i], "raw", parent.getPackageName());
        return -1;
    }

    public void showEmojiDialog(final Player p, final PlayBluetoothActivity parent) {
    }

    /**
     * Runs the default back handling, then calls dismiss directly.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
