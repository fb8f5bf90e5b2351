/*
 * Shows a non-cancellable chat window for one opponent, listing stored messages from a local
 * database within a day window that the popup menu can change. showDialog sets the opponent,
 * attaches the send and menu listeners, shows the dialog and loads the history. Sent text is
 * stored, drawn on the right and passed to the parent activity's sendMessage with a "CHAT-MSG:"
 * prefix. Incoming text goes through addNewMessage, which needs showDialog to have run first
 * because it reuses the database helper opened there.
 */
package com.alrorex.shologuti.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alrorex.chat.PopupMenu;
import com.alrorex.chat.PopupMenuSelectListener;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;

import java.util.Calendar;

public class ChatBoxDialog  extends Dialog implements PopupMenuSelectListener {
	private String TAG = "ChatBoxDialog";
	private PlayBluetoothActivity parent;
	private EditText chatText;
	private LinearLayout chatHistoryPanel;
	private LayoutInflater inflater;
	private ScrollView chatHistoryScroll;
	private ImageView chatMenu;
	private PopupMenu popMenu;
	private String myMsg = "";
	/**
	 * Day window for the history query; it starts at 5 and is replaced by the popup menu choice.
	 */
	private int numDays = 5;
	/**
	 * Empty until showDialog runs, and sending to the parent is skipped while it is empty.
	 */
	private String OPPONENT_PLAYER_ID = "";
	/**
	 * Created and closed in showExistingMessages, then reused by addNewMessage.
	 */
	private DatabaseHelper mydb;
	
	
		
	
	public ChatBoxDialog(PlayBluetoothActivity context) {
		super(context);
		parent = context;		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chatbox);
		// With both flags off, outside touches and plain cancel cannot close the dialog;
		// onBackPressed dismisses it explicitly.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		numDays = 5;
		
		inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		chatMenu = (ImageView) findViewById(R.id.chatMenu);
		chatHistoryScroll = (ScrollView) findViewById(R.id.chatHistoryScroll);
		chatHistoryPanel = (LinearLayout) findViewById(R.id.chatHistoryPanel);
		chatText   = (EditText) findViewById(R.id.chatText);
	}
	
	/**
	 * Old rows are cleared, so reopening for another opponent never shows the previous history.
	 * The listeners are reattached on each call.
	 */
	public void showDialog(String opponentPlayerId) {
		OPPONENT_PLAYER_ID = opponentPlayerId;
		chatHistoryPanel.removeAllViews();
		TextView chatWith = (TextView) findViewById(R.id.chatWith);
		chatWith.setText(opponentPlayerId);
		
		
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				myMsg = chatText.getText().toString().trim();
				// Whitespace-only input is ignored. The message is stored and shown even with no
				// opponent, but is only sent when an id is set.
				if(myMsg.length() > 0) {
					Util.shared().insertMessage(parent, "ME", OPPONENT_PLAYER_ID , myMsg , 0);
					addChat(myMsg, Gravity.RIGHT, Calendar.getInstance());
					Log.i(TAG, "OPPONENT_PLAYER_ID: " + OPPONENT_PLAYER_ID);
					if(OPPONENT_PLAYER_ID != null && !OPPONENT_PLAYER_ID.isEmpty())
						parent.sendMessage("CHAT-MSG:" + myMsg);
					
					
					myMsg = "";
					chatText.setText("");
				}
			}
		});
		
		findViewById(R.id.chatMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				
				// The menu is built on the first tap and reused afterwards.
				if(popMenu == null) {
					popMenu = new PopupMenu(parent, ChatBoxDialog.this, chatMenu, new String[] {
						"Last 7 days", 
						"Last 14 days",
						"Last 1 month",
						"Last 3 months",
						"All Message"
					});
				}
				popMenu.togglePopup();				
			}
		});
		
		
		
		show();
		showExistingMessages();
	}	
	
	private void showExistingMessages() {
		try {	
			Log.i(TAG, "OPPONENT_PLAYER_ID: " + OPPONENT_PLAYER_ID);
			
			
			mydb = new DatabaseHelper(parent);
			// Opening the conversation marks its messages as read before they are listed.
			mydb.allMeesageRead(OPPONENT_PLAYER_ID);
			Cursor rs = mydb.getMessageByPlayerId(OPPONENT_PLAYER_ID, numDays);
			
			int toGravity = Gravity.RIGHT;
			
			Calendar cal = Calendar.getInstance();
			// Column 1 holds the sender, column 4 the text and column 5 the time in milliseconds;
			// rows from "ME" go right and others go left. One Calendar is reused, which works
			// because addChat formats the time straight away.
			while (rs.moveToNext()) {
				String message =  rs.getString(4);
				cal.setTimeInMillis(rs.getLong(5));
				if(rs.getString(1).equals("ME"))
					toGravity = Gravity.RIGHT;
				else 
					toGravity = Gravity.LEFT;
				
				addChat(message, toGravity, cal);
			}
			rs.close();
			mydb.close();
			
		} catch (Exception e) {
			e.printStackTrace();			
		}			
	}
	
	public void addNewMessage(String message) {
		// An incoming message is stored with the opponent as sender and "ME" as receiver, then
		// marked read at once because the dialog is open.
		Util.shared().insertMessage(parent, OPPONENT_PLAYER_ID, "ME" , message , 0);
		Calendar calendar = Calendar.getInstance();
		
	    mydb.allMeesageRead(OPPONENT_PLAYER_ID);
		addChat(message, Gravity.LEFT, calendar);
	}
	
	
	
	@Override
	public void onBackPressed() {		
		// Dialog.onBackPressed cancels only cancelable dialogs and this one is not, so the
		// explicit dismiss is what closes it.
		super.onBackPressed();
		try {
			dismiss();			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	
	@SuppressLint("InflateParams")
	private void addChat(String message, int toGravity, Calendar message_date) {		
		try {
			View crView = inflater.inflate(R.layout.dialog_chatbox_row, null);
			TextView chatMessage = (TextView) crView.findViewById(R.id.chatMessage);
			chatMessage.setText(message);
			
			TextView chatTime = (TextView) crView.findViewById(R.id.chatTime);
			chatTime.setText(Util.shared().date2DateTime(message_date));
			
			LinearLayout messagePanel = (LinearLayout) crView.findViewById(R.id.messagePanel);
			messagePanel.setGravity(toGravity);
			// Right-aligned rows, which are the player's own messages, get the in_message_bg
			// background; left rows keep the layout default.
			if(toGravity == Gravity.RIGHT) {
				messagePanel.setBackgroundResource(R.drawable.in_message_bg);
			}
			
			((LinearLayout)crView).setGravity(toGravity);
			
			chatHistoryPanel.addView(crView);
			// The scroll is posted so it runs after the new row is laid out; scrolling immediately
			// would stop short of it.
			chatHistoryScroll.post(new Runnable() {
				@Override
				public void run() {
					chatHistoryScroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	
	/////////////////////// POPUP MENU HANDLER 
	
	@Override
	public void onPopupMenuSelectListener(String MENU_LABEL) {
		try {			
			// Each label maps to a day count, e.g. "Last 1 month" gives 30 and "All Message" gives
			// 36500; an unmatched label keeps the previous value but still reloads.
			if(MENU_LABEL.equals("Last 7 days")) {
				numDays = 7;
			} else if(MENU_LABEL.equals("Last 10 days")) {
				numDays = 10;			
			} else if(MENU_LABEL.equals("Last 14 days")) {
				numDays = 14;			
			} else if(MENU_LABEL.equals("Last 1 month")) {
				numDays = 30;			
			} else if(MENU_LABEL.equals("Last 3 months")) {
				numDays = 92;			
			} else if(MENU_LABEL.equals("All Message")) {
				numDays = 100*365;			
			}
			
			// Rows are cleared before reloading so the list is not duplicated.
			chatHistoryPanel.removeAllViews();
			showExistingMessages();
		} catch (Exception e) {}		
	}		
	
}
