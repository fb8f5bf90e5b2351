/*
 * Runs this device's side of a two-player Bluetooth guti game on a 37-cell board. It builds the
 * cells and pieces from an initial or saved state, takes the local player's moves by tap or by
 * drag and drop, and replays the opponent's moves that the activity receives. Each local move is
 * checked by AI.shared().move. A plain step is sent to the peer at once as a MOVING_PATH message,
 * while captures are queued in movingPathForRemote and sent together when the capturing guti can
 * capture no more or the player ends the chain. After a move is shown, onGutiMoved decides whether
 * the chain goes on or the game is over; changePlayer resets the shared turn fields from the
 * activity's turnStatus.
 */
package com.alrorex.shologuti.bluetooth;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;

/**
 * Implements CustomListener so that the message dialogs created here can hand the pressed button
 * label to onActionCompleted.
 */
public class SholoGutiBluetooth implements CustomListener {
	private PlayBluetoothActivity parent;
	private String TAG = "@SholoGutiBluetooth";
	
	/**
	 * Capture steps made this turn but not yet sent, each prefixed with ';', such as
	 * ";a,k,b;b,k2,c"; it is emptied when sent and when the turn changes.
	 */
	private String movingPathForRemote = "";
	/**
	 * Set by gameOver and passed to the activity when the end-of-game dialog is closed.
	 */
	private boolean isWon = false;
	
	private GameBoard gb;
	
	private TextView currentPlayer;
	private ImageView currentPlayerIcon;
	private TextView hints;
	
	/**
	 * Seconds left in the turn: reset to 60 at each turn, raised by 20 per capture up to 60, and
	 * set to 10 by "Extra 10s".
	 */
	private int currentTime;
	/**
	 * While true, taps and drags on the board are ignored.
	 */
	private boolean pauseTimer;
	/**
	 * Player number, 1 or 2, whose turn it is, copied from parent.turnStatus.
	 */
	private int currentPlayerId;
	
	/**
	 * Passed to AI.move; it is true at the start of a turn and false after a capture for the rest
	 * of that chain.
	 */
	private boolean allowOneMove;
	
	/**
	 * Cell of the guti that has just captured, or -1; while it is set, only that guti may be
	 * dragged.
	 */
	private int restrictedMovableId;
	
	public LinearLayout []cells;
	
	/**
	 * Tap mode: true while one of the player's gutis is selected, and selectedCellNumber then
	 * holds its cell (otherwise -1).
	 */
	private boolean killerSelected = false;
	private int selectedCellNumber = -1;
	
	private ChatBoxDialog cbd;
	private MessageDialog md;
	
	private Thread timerTread;
	
	/**
	 * The one preview image that sits in an empty cell while a drag hovers over it; its drawable
	 * is also used to mark a selected guti.
	 */
	private ImageView foot;
	/**
	 * True from completeMove until onGutiMoved; while it is set, no new drag can start.
	 */
	private boolean animatingMove;
	
	/**
	 * Builds the board from saved, falling back to AI's initial state when saved is null or fails
	 * to parse, then wires every cell to the listener of the current moving method.
	 */
	public SholoGutiBluetooth(PlayBluetoothActivity parent, String saved){
		try{
			this.parent = parent;
			
			TextView countDown=(TextView)parent.findViewById(R.id.countDown);
			countDown.setText("");
			
			currentPlayer = (TextView)parent.findViewById(R.id.currentPlayer);
			currentPlayerIcon = (ImageView)parent.findViewById(R.id.currentPlayerIcon);
			hints = (TextView)parent.findViewById(R.id.hints);
			
			currentTime = 0;
			allowOneMove = true;
			restrictedMovableId = -1;
			
			// Read before parseSavedState, which falls back to it when the saved player number is
			// missing or bad.
			currentPlayerId = this.parent.turnStatus;
			
			cells = new LinearLayout[37];
			gb = new GameBoard(this);
			gb.drawCourt(this.parent);
			gb.initCells(this.parent, cells);
			
			foot = new ImageView(this.parent);
			foot.setImageResource(R.drawable.foot);
			
			// Only the first character of each of the first 37 entries is read, a 0 meaning an
			// empty cell.
			String allPlayers[] = AI.shared().INIT_STATE.split(",");
			
			if(saved!=null){
				// saved uses the same '#' layout as a MOVING_PATH message: board, queued steps,
				// player.
				allPlayers = parseSavedState(saved.split("#"));
				if(allPlayers==null){
					allPlayers = AI.shared().INIT_STATE.split(",");
				}
			}
			
			for(int i=0;i<37;i++){
				// Turns a digit character into its number, for example '2' minus '0' gives 2.
				gb.currentState[i] = (allPlayers[i].charAt(0)-'0');
			}
			
			for(int i=0;i<cells.length;i++){
				// Clearing first keeps a cell from showing two gutis when the board is rebuilt.
				cells[i].removeAllViews();
				if(gb.currentState[i]>0){
					addImageToCell(i);
				}
				// GameBoard.initCells has set each cell's id to its index in both modes; drag mode's
				// touch listener reads it from the guti's cell.
				if(Config.MOVING_METHOD==0){
					cells[i].setClickable(true);
					cells[i].setId(i);
					/**
					 * For easy movement 
					 */
					cells[i].setOnClickListener(myClickListener);
				}else{
					/**
					 * For drag and drop movement 
					 */
					cells[i].setOnDragListener(myOnDragListener);
				}
			}
			
			showHints();
			
			animatingMove = false;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The image's id is the owner's number (1 or 2), not the cell's; MyTouchListener compares it
	 * with currentPlayerId to refuse the opponent's gutis.
	 */
	private void addImageToCell(int cellNumber){
		ImageView iw = new ImageView(parent);
		iw.setId(gb.currentState[cellNumber]);
		if(Config.MOVING_METHOD==1){
			iw.setOnTouchListener(new MyTouchListener());
		}
		if(gb.currentState[cellNumber]==1){
			iw.setImageResource(R.drawable.p1_icon);
		}else{
			iw.setImageResource(R.drawable.p2_icon);
		}
		cells[cellNumber].addView(iw);
	}
	
	/**
	 * Replaces any existing chat dialog with a new one and makes btnChat open it; messageReceived
	 * uses this dialog, so this has to run before a text message arrives.
	 */
	protected void initChatDialog(){
		try{
			if(cbd!=null && cbd.isShowing())
				cbd.dismiss();
			cbd = null;
			System.gc();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		cbd = new ChatBoxDialog(parent);
		
		// Copies the window's current attributes and widens them so the chat fills the screen.
		WindowManager.LayoutParams wlp = new  WindowManager.LayoutParams();
		wlp.copyFrom(cbd.getWindow().getAttributes());
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		cbd.getWindow().setAttributes(wlp); 
		
		parent.findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try{
					// The message dialog is closed first so that the two dialogs are never open
					// together.
					if(md!=null && md.isShowing())
						md.dismiss();
					cbd.showDialog(parent.connectedDeviceName);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A message containing the emoji marker goes to showPopupEmoji with the marker removed; any
	 * other message is added to the chat, which is opened first if it is hidden.
	 */
	public void messageReceived(String message){
		if(message.contains(Config.EMOJI_NULL_MESSAGE)){
			try{
				String emoji = message.replace(Config.EMOJI_NULL_MESSAGE, "").trim();
				showPopupEmoji(emoji);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			if(cbd!=null && !cbd.isShowing()){
				cbd.showDialog(parent.connectedDeviceName);
			}
			cbd.addNewMessage(message);
		}
	}
	
	/**
	 * Resets the turn fields and gives a full 60 seconds; unlike changePlayer it keeps
	 * currentPlayerId as it is.
	 */
	protected void startGame(){
		try{
			gb.setStatus(0, 0);
			
			pauseTimer = false;
			restrictedMovableId = -1;
			allowOneMove = true;
			currentTime = 60;
			
			updatePlayerInfo();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the moves in ss[1] (steps split by ";") back off the board in ss[0] for player ss[2]:
	 * a step's start gets the player, its landing cell is emptied and a jumped cell gets the
	 * opponent back. updateMatch then plays the same path again through updateBoard, which takes
	 * the jumped gutis off. Any bad number or out-of-range cell returns null, and the caller then
	 * falls back to the initial board.
	 */
	private String[] parseSavedState(String[] ss){
		try{
			String state[] = ss[0].split(",");
			// Missing or non-numeric ss[2] leaves the current player as the mover.
			int playerId = currentPlayerId;
			try{
				playerId = Integer.parseInt(ss[2]);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			/**
			 * remove ; from the first position
			 */
			if(!ss[1].isEmpty()){
				// visualizeMove prefixes each queued step with ';', so a stored chain begins with
				// one.
				if(ss[1].startsWith(";")){
					ss[1] = ss[1].substring(1);
				}
			}
			
			String steps[];
			try{
				steps = ss[1].split(";");
				for (int i = 0; i < steps.length; i++) {
					String parts[] = steps[i].split(",");
					
					// Two numbers are a plain step. For example, with player 1 the step "12,17"
					// sets cell 12 to "1" and cell 17 to "0".
					if(parts.length==2){
						int from = Integer.parseInt(parts[0]);
						int to = Integer.parseInt(parts[1]);
						
						state[from] = ""+playerId;
						state[to] = "0";
					}else if(parts.length==3){
						int from = Integer.parseInt(parts[0]);
						int killedCellNumber = Integer.parseInt(parts[1]);
						int to = Integer.parseInt(parts[2]);
						
						state[from] = ""+playerId;
						state[to] = "0";
						state[killedCellNumber] = (playerId==1?"2":"1");
					}
				}
			}catch(Exception ex){
				// One bad step throws away the whole saved state.
				ex.printStackTrace();
				return null;
			}
			
			return state;
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	private int getCurrentPlayerId(){
		if(parent.turnStatus==parent.MY_PLAYER_ID){
			return parent.MY_PLAYER_ID;
		}else{
			int opponent = 0;
			if(parent.MY_PLAYER_ID==1){
				opponent = 2;
			}else{
				opponent = 1;
			}
			return opponent;
		}
	}
	
	protected void changePlayer(){
		// A capturing guti shows the foot icon, and it gets back the icon of the player who just
		// moved; this has to happen before currentPlayerId is reassigned below.
		if(restrictedMovableId!=-1){
			gb.normalizeHighLight();
			try{
				if(currentPlayerId==1){
					((ImageView)cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p1_icon);
				}else{
					((ImageView)cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.p2_icon);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		selectedCellNumber = -1;
		killerSelected = false;
		
		/*
		 * Changing player
		 */
		currentPlayerId = parent.turnStatus;
		
		pauseTimer = true;

		restrictedMovableId = -1;
		allowOneMove = true;
		currentTime = 60;
		
		pauseTimer = false;
		
		// Any capture steps still unsent are dropped when the turn passes.
		movingPathForRemote = "";
		
		showHints();
		updatePlayerInfo();
	}
	
	/**
	 * Stops the timer thread, pauses input and shows the result dialog; the dialog label decides
	 * what onActionCompleted asks of the activity.
	 */
	private void gameOver(int winner){
		if(timerTread!=null){
			try{
				timerTread.interrupt();
				timerTread = null;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		pauseTimer = true;
		if(parent.MY_PLAYER_ID==winner){
			// The winner sends any queued capture steps first so that the peer also sees the final
			// capture.
			if(movingPathForRemote.length()>0){
				parent.sendMessage("MOVING_PATH:"+gb.getCurrentState()+"#"+movingPathForRemote+"#"+currentPlayerId);
				movingPathForRemote = "";
			}
			
			isWon = true;
			
			// "Game End" leads to parent.completeMatch in onActionCompleted, while the losing
			// dialog's "End Game" leads to parent.finishMatch.
			showMessageDialog("Gave Over !!!", new String[]{"Game End"}, "Congratulation !! You have won this game");
		}else{
			isWon = false;
			
			showMessageDialog("Gave Over !!!", new String[]{"End Game"}, "You have lost this game");
		}
	}
	
	/**
	 * More than two numbers in AI's movingPath mean a capture (from, jumped, to), which is queued
	 * so that a chain goes out as one message; a two-number step is sent at once, as
	 * "MOVING_PATH:<board>#a,b#1" for player 1. Either way the move is then animated locally.
	 */
	private void visualizeMove(){
		if(AI.shared().movingPath.split(",").length>2){
			movingPathForRemote += ";"+AI.shared().movingPath;
		}else{
			movingPathForRemote = "";
			/**
			 * Sending the next move to other players
			 */
			parent.sendMessage("MOVING_PATH:"+gb.getCurrentState()+"#"+AI.shared().movingPath+"#"+currentPlayerId);
		}
		
		completeMove(currentPlayerId, AI.shared().movingPath, currentPlayerId==parent.MY_PLAYER_ID);
	}
	
	/**
	 * Sends the board with an empty path, which updateBoard on the other side does not replay
	 * because the path is shorter than two characters, and then stops the timer.
	 */
	private void terminateGame(){
		parent.sendMessage("MOVING_PATH:"+gb.getCurrentState()+"##"+currentPlayerId);
		
		onBackPressed();
	}
	
	/**
	 * Maps dialog button labels to actions; "Extra 10s" restarts the turn with ten seconds. A null
	 * and any label not listed do nothing.
	 */
	@Override
	public void onActionCompleted(Object o) {
		if(o==null)
			return;
		try{
			String label = o.toString();
			if(label.equals("Back")){
				onBackPressed();
			}else if(label.equals("Game End")){
				parent.completeMatch(isWon);
			}else if(label.equals("End Game")){
				parent.finishMatch(isWon);
			}else if(label.equals("Terminate")){
				terminateGame();
			}else if(label.equals("Extra 10s")){
				pauseTimer = false;
				currentTime = 10;
			}else if(label.equals("Defeated")){
				onBackPressed();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * animatingMove stays true until onGutiMoved clears it.
	 */
	private void completeMove(int player, String movingPath, boolean ownMove){
		animatingMove = true;
		gb.completeMove(player, movingPath, ownMove);
	}
	
	private void updatePlayerInfo(){
		if(currentPlayerId==parent.MY_PLAYER_ID){
			currentPlayer.setText("Your Turn");
		}else{
			currentPlayer.setText("Opponent's Turn");
		}
		if(currentPlayerId==1){
			currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
		}else{
			currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
		}
	}
	
	/**
	 * Replays a received move. The board part of the message is not applied here; only the path is
	 * animated.
	 */
	protected void updateBoard(){
		currentPlayerId = parent.turnStatus;
		updatePlayerInfo();
		if(parent.mGameData!=null && parent.mGameData.startsWith("MOVING_PATH:")){
			try{
				// substring(12) drops the 12-character "MOVING_PATH:" prefix, leaving board, path
				// and player split by '#'.
				String splittedData[] = parent.mGameData.substring(12).split("#");
				// A path must be longer than one character, so the empty path sent by
				// terminateGame moves nothing.
				if(splittedData.length>1 && splittedData[1]!=null && splittedData[1].length()>1){
					int player = currentPlayerId; 
					try{
						player = Integer.parseInt(splittedData[2]);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					completeMove(player, splittedData[1], currentPlayerId==parent.MY_PLAYER_ID);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs once a move has been shown. A killedCount of 16 ends the game with player as winner;
	 * otherwise a pending capture chain either goes on or is sent.
	 */
	public void onGutiMoved(int player, int killedCount){
		animatingMove = false;
		if(killedCount==16){
			gameOver(player);
		}
		// While a chain is queued, the capturing guti keeps the foot icon as a marker.
		if(movingPathForRemote.length()!=0){
			try{
				((ImageView)cells[restrictedMovableId].getChildAt(0)).setImageResource(R.drawable.foot);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		if(restrictedMovableId!=-1){
			/*
			 * Check whether the killer guti can kill again from its new place
			 */
			boolean noMoreKill = true;
			// A killingMove row lists landing cells in its first half and the jumped cells, in the
			// same order, in its second; in a row of length 4, entry 0 lands over entry 2 and
			// entry 1 lands over entry 3.
			for(int i=0;i<AI.shared().killingMove[restrictedMovableId].length/2;i++){
				int killedCell = AI.shared().killingMove[restrictedMovableId][AI.shared().killingMove[restrictedMovableId].length/2+i];
				int destinationCell = AI.shared().killingMove[restrictedMovableId][i];
				// One more capture is possible when the landing cell is empty and the jumped cell
				// holds the opponent.
				if(gb.currentState[destinationCell]==0 && gb.currentState[killedCell]!=currentPlayerId && gb.currentState[killedCell]!=0){
					noMoreKill = false;
				}
			}
			// With no capture left, the queued chain is sent after a short pause.
			if(noMoreKill){
				Util.shared().sleep(500);
				if(movingPathForRemote.length()>0){
					parent.sendMessage("MOVING_PATH:"+gb.getCurrentState()+"#"+movingPathForRemote+"#"+currentPlayerId);
					movingPathForRemote = "";
				}
				return;
			}
			// Otherwise the guti's moves are highlighted again so that the player can go on
			// capturing.
			gb.highLight(restrictedMovableId, restrictedMovableId!=-1);
		}
	}
	
//   ############## Moving Right Without  Drag and Drop
	
	private View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			while(true){
				if(pauseTimer)
					break;
				if(currentPlayerId!=parent.MY_PLAYER_ID)
					break;
				
				int selectedCellId = v.getId();
				if(killerSelected){
					// Tapping the capturing guti again ends the chain.
					if(selectedCellId==restrictedMovableId){
						gb.normalizeHighLight();
						((ImageView)cells[restrictedMovableId].getChildAt(0)).setImageResource(gb.currentState[selectedCellId]==1?R.drawable.p1_icon:R.drawable.p2_icon);
						killerSelected = false;
						restrictedMovableId = -1;
						allowOneMove = true;
						// the queued chain is sent, and writing it passes the turn
						if(movingPathForRemote.length()>0){
							parent.sendMessage("MOVING_PATH:"+gb.getCurrentState()+"#"+movingPathForRemote+"#"+currentPlayerId);
							movingPathForRemote = "";
						}
					}else if(selectedCellId==selectedCellNumber){
						gb.normalizeHighLight();
						((ImageView)cells[selectedCellNumber].getChildAt(0)).setImageResource(gb.currentState[selectedCellId]==1?R.drawable.p1_icon:R.drawable.p2_icon);
						killerSelected = false;
						selectedCellNumber =-1;
						allowOneMove = true;
					}else{
						if(gb.currentState[selectedCellId]==0){
					
							// AI.move returns -1 for a finished plain step, -2 for an illegal
							// move, -3 for too many moves in a row by one guti, or a non-negative
							// cell after a capture.
							int state = AI.shared().move(currentPlayerId,allowOneMove, cells, selectedCellNumber, selectedCellId);
							
							if(state==-1){
								/*
								 * Selector is changed
								 */
								gb.normalizeHighLight();
								((ImageView)cells[selectedCellNumber].getChildAt(0)).setImageResource(gb.currentState[selectedCellNumber]==1?R.drawable.p1_icon:R.drawable.p2_icon);
								
								selectedCellNumber =-1;
								killerSelected = false;
								allowOneMove = true;
								
								visualizeMove();
								
							}else if(state==-2){
								/*
								 * Can not be moved here
								 */
								Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
							}else if(state==-3){
								/*
								 * Same guti moved too many times in a row
								 */
								Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
								
							}else{
								// A non-negative state is the guti's cell after the capture; it
								// stays selected as the only guti that may move, and the turn
								// gains 20 seconds up to 60, so 50 becomes 70 and is cut to 60,
								// while 30 becomes 50.
								gb.normalizeHighLight();
								
								visualizeMove();
								
								/*
								 * Selector is changed
								 */
								restrictedMovableId = state;
								selectedCellNumber = state;
								allowOneMove = false;
								currentTime = currentTime+20;
								if(currentTime>60)
									currentTime = 60;
							}
						}else{
							Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
						}
					}
				}else{
					// With nothing selected, only the player's own guti can be selected, and it
					// gets the foot icon; taps on empty or opponent cells change nothing here.
					if(gb.currentState[selectedCellId]==currentPlayerId){
						allowOneMove = true;
						
						killerSelected = true;
						selectedCellNumber = selectedCellId;
						gb.highLight(selectedCellNumber, restrictedMovableId!=-1);
						
						try{
							((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.foot);
						}catch(Exception ex){}
					}
				}
				showHints();
				
				return;
			}
		}
	};
	
//	##################Playing with touch events
	
	private final class MyTouchListener implements View.OnTouchListener {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A drag starts only when input is not paused, no move is animating, it is the local
			// player's turn, the guti is theirs and, during a chain, it is the restricted guti.
			if(!pauseTimer && !animatingMove){
				if(currentPlayerId!=parent.MY_PLAYER_ID)
					return false;
				if(view.getId()!=currentPlayerId){
					return false;
				}
				
				if(restrictedMovableId!=-1){
					int value = ((LinearLayout)view.getParent()).getId();
					if(restrictedMovableId!=value){
						Toast.makeText(parent, "Only selected guti (pawn) can be moved now.", Toast.LENGTH_LONG).show();
						return false;
					}
				}
				
	            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	                ClipData data = ClipData.newPlainText("", "");
	                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
	                // The guti view is the drag's local state, which ACTION_DROP reads back with
	                // getLocalState; the clip data itself carries nothing.
	                view.startDrag(data, shadowBuilder, view, 0);
	                try{
		                // The cell number is read from the id of the guti's parent cell.
		                selectedCellNumber = ((LinearLayout)view.getParent()).getId();
		                /*
		                 * Highlighting movable nodes
		                 */
		                gb.highLight(selectedCellNumber, restrictedMovableId!=-1);
	                }catch(Exception ex){
	                	selectedCellNumber = -1;
	                }
	                return true;
	            } else {
	                return false;
	            }
			}
			return false;
		}
	}
	
	private View.OnDragListener myOnDragListener = new View.OnDragListener() {
        @SuppressLint("ShowToast")
		@Override
        public boolean onDrag(View view, DragEvent event) {

        	// When this returns false at ACTION_DRAG_STARTED, the cell receives no more events for
        	// that drag.
        	if(pauseTimer)
        		return false;
        	if(currentPlayerId!=parent.MY_PLAYER_ID)
        		return false;
        	
        	int selectedCellId = -1;
        	
        	// The cell is found by identity in cells rather than by its id.
        	for(int i=0;i<cells.length;i++){
				if(view==cells[i]){
					selectedCellId = i;
					break;
				}
			}
        	
            try{
	            int action = event.getAction();
	            switch (action) {
	            case DragEvent.ACTION_DRAG_STARTED:
	                break;
	            case DragEvent.ACTION_DRAG_EXITED:
	            	// The single foot view can have only one parent, so it has to leave this cell
	            	// before another cell can add it.
	            	if(selectedCellId>-1 && cells[selectedCellId].getChildCount()==1 && foot==cells[selectedCellId].getChildAt(0)){
	            		cells[selectedCellId].removeView(foot);
	            	}
	            	break;
	            case DragEvent.ACTION_DRAG_ENTERED:
	            	// Only an empty cell shows the preview.
	            	if(selectedCellId>-1 && cells[selectedCellId].getChildCount()==0){
		            	cells[selectedCellId].addView(foot);
	        		}
	                break;
	            case DragEvent.ACTION_DROP:
	            	// A drop counts only if the preview is the cell's only child, which means the
	            	// cell was empty when entered.
	            	if(selectedCellId>-1 && cells[selectedCellId].getChildCount()==1 && foot==cells[selectedCellId].getChildAt(0)){
	            		
	            		cells[selectedCellId].removeView(foot);
	            		
	            		gb.normalizeHighLight();
	            		
	            		View draggedGuti = (View) event.getLocalState();
	            		
	            		// Uses the same result codes as tap mode; a non-negative result makes that
	            		// cell the restricted guti.
	            		int state = AI.shared().move(allowOneMove, cells , view, draggedGuti);
						if(state==-1){
							visualizeMove();
						}else if(state==-2){
							Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
						}else if(state==-3){
							/*
							 * Same guti moved too many times in a row
							 */
							Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG).show();
						}else{
							visualizeMove();
							
							restrictedMovableId = state;
							allowOneMove = false;
							currentTime = currentTime+20;
							if(currentTime>60)
								currentTime = 60;
						}
	            	}else{
	            		Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
	            	}
	                break;
	            case DragEvent.ACTION_DRAG_ENDED:
	            	// Highlights are cleared when the drag ends, wherever it was dropped.
	            	if(selectedCellNumber!=-1){
	            		gb.normalizeHighLight();
	            	}
	                break;
	            default:
	                break;
	            }
            }catch(Exception ex){
            }
            
            showHints();
            
            // Returning true keeps this cell receiving the rest of the drag's events.
            return true;
        }
    };
    
    /**
     * Keeps at most one message dialog open and passes this object as its listener.
     */
    private void showMessageDialog(String header, String []button, String message){
    	if(md!=null && md.isShowing())
			md.dismiss();
    	
    	md = new MessageDialog(parent, header, this, button, message, null);
    	md.show();
    }
    
    /**
     * Tap mode chooses the hint by killerSelected, drag mode by selectedCellNumber.
     */
    private void showHints(){
    	if(Config.MOVING_METHOD==0){
    		if(!killerSelected){
    			hints.setText("Tap on your guti to select");
    		}else{
    			hints.setText("Tap on a valid empty place to move");
    		}
    	}else{
    		if(selectedCellNumber==-1){
    			hints.setText("Tap on your guti to drag");
    		}else{
    			hints.setText("Drag the guti to a valid empty place");
    		}
    	}
    }
    
    /**
     * Only stops and forgets the timer thread; terminateGame and the "Back" and "Defeated" buttons
     * rely on this.
     */
    public void onBackPressed() {
    	if(timerTread!=null){
			try{
				timerTread.interrupt();
				timerTread = null;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
    
    private void showPopupEmoji(String emoji){
    }
    
}
