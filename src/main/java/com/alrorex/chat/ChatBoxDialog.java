/*
 * Shows a full-screen chat with one opponent, chosen by token, that only the back button or a back
 * press can close. The constructor builds the window, and initialize(token) sets the title, wires
 * the buttons, shows the dialog and loads stored history from DatabaseHelper, limited to the last
 * numDays days. A sent message is stored locally first, shown on the right and then sent over
 * SocketHandler. Incoming messages arrive through addMessage and are shown on the left. addMessage
 * uses the DatabaseHelper that showExistingMessages creates, so initialize must run first.
 */
package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.online.UserProfiles;
import com.alrorex.socket.SocketHandler;

import java.util.Calendar;

/**
 * Implements PopupMenuSelectListener so that it receives the history-range choice from its own
 * chat menu.
 */
public class ChatBoxDialog extends Dialog implements PopupMenuSelectListener {

    private String TAG = "@ChatBoxDialog";
    private LayoutInflater inflater;
    private ImageView chatMenu;
    private ScrollView chatHistoryScroll;
    private LinearLayout chatHistoryPanel;
    private EditText chatText;
    private Context parentContext;
    /**
     * myMsg holds the trimmed text being sent; opToken is the opponent's token, used both as the
     * database key and as the socket recipient.
     */
    private String myMsg = "", opToken;
    private ChatBoxDismissedListener cbdl;
    private PopupMenu popMenu;
    /**
     * History window in days, passed to getMessageByPlayerId; it stays at 5 until a menu choice
     * replaces it.
     */
    private int numDays = 5;
    /**
     * Recreated on every history load.
     */
    private DatabaseHelper mydb;

    /**
     * When showInvite is false, the invite button is made INVISIBLE rather than GONE, so it still
     * takes up its space in the layout.
     */
    public ChatBoxDialog(Context context, ChatBoxDismissedListener cbdl, boolean showInvite) {
        super(context, R.style.full_screen_dialog);
        parentContext = context;
        this.cbdl = cbdl;
        setContentView(R.layout.activity_chatbox);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        // Together with the line above, this makes btnBack or a back press the only way out of the
        // dialog.
        setCancelable(false);

        if (!showInvite)
            findViewById(R.id.btnInvite).setVisibility(View.INVISIBLE);

        numDays = 5;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chatMenu = (ImageView) findViewById(R.id.chatMenu);
        chatHistoryScroll = (ScrollView) findViewById(R.id.chatHistoryScroll);
        chatHistoryPanel = (LinearLayout) findViewById(R.id.chatHistoryPanel);
        chatText = (EditText) findViewById(R.id.chatText);
    }

    /**
     * Clears the previous rows and reinstalls every listener on each call, so one dialog can be
     * reused for another opponent.
     */
    public void initialize(String token) {
        this.opToken = token;
        chatHistoryPanel.removeAllViews();
        String uname = "";
        try {
            Util.shared().printLog(TAG, "initialize(): " + token + ", " + UserProfiles.shared().players.size());
            // Title is the player's uname followed by a flag from the country code; any exception
            // from the lookup is caught and leaves the title empty.
            uname = UserProfiles.shared().players.get(token).uname + " "
                    + Util.shared().countryCodeToEmoji(UserProfiles.shared().players.get(token).country);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((TextView) findViewById(R.id.chatWith)).setText(uname);


        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input fail the length check, so nothing is sent.
                myMsg = chatText.getText().toString().trim();
                if (myMsg.length() > 0) {
                    // The message is stored with Config.TOKEN as sender, which makes
                    // showExistingMessages align it right later; this happens even when opToken is
                    // empty and no request is sent.
                    Util.shared().insertMessage(parentContext, Config.TOKEN, opToken, myMsg, 0);
                    addChat(myMsg, Gravity.RIGHT, Calendar.getInstance());

                    // Request fields go as parallel name and value arrays: action=send_chat,
                    // to_token=opToken, msg=text.
                    if (opToken != null && !opToken.isEmpty())
                        SocketHandler.shared().sendRequest(null, "", new String[]{"action", "to_token", "msg"}, new String[]{"send_chat", opToken, myMsg});
                    myMsg = "";
                    chatText.setText("");
                }
            }
        });
        findViewById(R.id.chatMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once on first tap and then reused; its labels must match the strings
                // checked in onPopupMenuSelectListener.
                if (popMenu == null)
                    popMenu = new PopupMenu(parentContext, ChatBoxDialog.this, chatMenu, new String[]{"Last 7 days", "Last 14 days", "Last 1 month", "Last 3 months", "All Message"});
                popMenu.togglePopup();
            }
        });
        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opToken != null && !opToken.isEmpty())
                    SocketHandler.shared().sendRequest(null, "", new String[]{"action", "to_token"}, new String[]{"send_invitation", opToken});
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        show();
        showExistingMessages();
    }

    /**
     * Marks all of the opponent's messages as read, then walks the cursor: column 1 is the sender,
     * 4 the text and 5 the time in milliseconds. Rows whose sender equals Config.TOKEN go right
     * and the rest go left. Any exception stops the load silently.
     */
    private void showExistingMessages() {
        try {
            mydb = new DatabaseHelper(parentContext);
            mydb.allMeesageRead(opToken);
            Cursor c = mydb.getMessageByPlayerId(opToken, numDays);
            // One Calendar serves every row; that works because addChat turns it into text at once
            // and keeps no reference.
            Calendar cal = Calendar.getInstance();
            while (c.moveToNext()) {
                String message = c.getString(4);
                int align = Gravity.RIGHT;
                cal.setTimeInMillis(c.getLong(5));
                if (!c.getString(1).equals(Config.TOKEN))
                    align = Gravity.LEFT;
                addChat(message, align, cal);
            }
            c.close();
            mydb.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the opponent's messages read and shows the text on the left, stamped with the current
     * time.
     */
    public void addMessage(String from, String to, String message, int type) {
        mydb.allMeesageRead(opToken);
        addChat(message, Gravity.LEFT, Calendar.getInstance());
    }

    /**
     * The listener is told before the default back handling; any exception from the explicit
     * dismiss is ignored.
     */
    @Override
    public void onBackPressed() {
        cbdl.onChatBoxDismissedListener();
        super.onBackPressed();
        try {
            dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * Inflates one row and sets its text, its formatted time and the gravity of both the inner and
     * outer layouts. Only right-aligned rows get in_message_bg; left rows keep the layout's
     * background.
     */
    @SuppressLint("InflateParams")
    private void addChat(String message, int align, Calendar cal) {
        try {
            View linearView = inflater.inflate(R.layout.dialog_chatbox_row, null);
            ((TextView) linearView.findViewById(R.id.chatMessage)).setText(message);
            ((TextView) linearView.findViewById(R.id.chatTime)).setText(Util.shared().date2DateTime(cal));
            LinearLayout linearInner = (LinearLayout) linearView.findViewById(R.id.messagePanel);
            linearInner.setGravity(align);
            if (align == Gravity.RIGHT)
                linearInner.setBackgroundResource(R.drawable.in_message_bg);
            ((LinearLayout) linearView).setGravity(align);
            chatHistoryPanel.addView(linearView);
            // Posted so that it runs after the new row is laid out, letting the scroll reach the
            // bottom.
            chatHistoryScroll.post(new Runnable() {
                @Override
                public void run() {
                    chatHistoryScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Maps the label to a day count, for example "Last 1 month" gives 30 and "All Message" gives
     * 36500. An unmatched label keeps the previous numDays, but the history is still cleared and
     * reloaded.
     */
    @Override
    public void onPopupMenuSelectListener(String value) {
        try {
            if (value.equals("Last 7 days"))
                numDays = 7;
            else if (value.equals("Last 10 days"))
                numDays = 10;
            else if (value.equals("Last 14 days"))
                numDays = 14;
            else if (value.equals("Last 1 month"))
                numDays = 30;
            else if (value.equals("Last 3 months"))
                numDays = 92;
            else if (value.equals("All Message"))
                numDays = 36500;

            chatHistoryPanel.removeAllViews();
            showExistingMessages();
        } catch (Exception ex) {
        }
    }
}
