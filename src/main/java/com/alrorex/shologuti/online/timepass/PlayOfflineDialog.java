/*
 * Runs a full-screen game of gutis on a 37-cell board, either two people taking turns on one
 * device or a person against the `AI` class playing as player 1. Taps or drags on cells go to
 * `AI.move`, whose result decides between rejecting the input, ending the turn, or keeping the
 * turn for a further move with the same guti. `GameBoard` animates each accepted path and then
 * calls `onGutiMoved`, which passes the turn or lets the chain continue. A background thread
 * counts down the turn clock on the UI thread, and `MessageDialog` choices come back through
 * `onActionCompleted`.
 */
package com.alrorex.shologuti.online.timepass;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;
import com.alrorex.shologuti.online.PlayOnlineActivity;

public class PlayOfflineDialog extends Dialog implements CustomListener {
	/**
	 * Static, so these values outlive one dialog; `PLAYER_MODE` is compared against `ROBOT` (1)
	 * and `HUMAN` (2), and `startGame` sets `MY_PLAYER_ID` from it.
	 */
	public static int MY_PLAYER_ID = 1;
	public static int PLAYER_MODE = 1;
	public static int HUMAN = 2;
	public static int ROBOT = 1;

	private String TAG = "PlayOfflineDialog";
	public LinearLayout[] cells;
	private Thread timerTread;
	private boolean pauseTimer;
	/**
	 * Passed to `AI.move`. It is true at the start of each turn and false once a move returns a
	 * cell to continue from.
	 */
	private boolean allowOneMove;

	/**
	 * Cell that alone may move next in a chained turn; -1 means no chain is in progress.
	 */
	private int restrictedMovableId;
	private int currentPlayerId;

	private boolean isGameRunning;
	private PlayOnlineActivity parent;

	/**
	 * Number of time-up warnings the current player has had this turn; `changePlayer` resets it to
	 * 0.
	 */
	private int extraTimeCount = 0;

	/**
	 * Collects multi-step paths within one turn. Empty means the last animated move ends the turn.
	 */
	private String movingPathForRemote = "";

	private MessageDialog md;
	private int myTime = 60;
	private TextView currentPlayer, hints;
	private ImageView currentPlayerIcon;
	/**
	 * Cell of the guti currently selected or being dragged; -1 when none.
	 */
	private int selectedCellNumber = -1;
	/**
	 * True while a guti is selected in tap mode, so the next tap is read as a target cell.
	 */
	private boolean killerSelected = false;
	/**
	 * A single shared marker view, so at most one cell can hold it during a drag.
	 */
	private ImageView foot;
	private TextView[] levels = new TextView[4];
	/**
	 * The placeholder values are replaced with resource colours in the constructor before any
	 * level label is painted.
	 */
	private int[] levelColors = new int[] { 5036388, 16437366, 5949690, 5788886 };
	private TextView selectedLevel;
	/**
	 * Set by `completeMove` and cleared in `onGutiMoved`. While it is set the timer skips ticks
	 * and touches are ignored.
	 */
	private boolean animatingMove;
	private GameBoard gb;
	private boolean isManualVisible;
	/**
	 * Seconds left in the current turn. The value -1 marks either an expired, paused clock or a
	 * hand-over in the timer.
	 */
	private int currentTime;

	public PlayOfflineDialog(PlayOnlineActivity parent) {
		super(parent, R.style.full_screen_dialog);
		this.parent = parent;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_offline);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setCancelable(false);
		setCanceledOnTouchOutside(false);

		currentPlayer = (TextView) findViewById(R.id.currentPlayer);
		currentPlayerIcon = (ImageView) findViewById(R.id.currentPlayerIcon);
		hints = (TextView) findViewById(R.id.hints);
		isManualVisible = false;
		// The board must exist before `startGame`, because `startGame` writes status and player
		// labels that `initBoard` has prepared.
		initBoard();
		initControls();

		startGame();
		onResume();

		Toast.makeText(parent, "Click on Level to change", Toast.LENGTH_SHORT).show();
		levels[0] = (TextView) findViewById(R.id.level0);
		levels[1] = (TextView) findViewById(R.id.level1);
		levels[2] = (TextView) findViewById(R.id.level2);
		levels[3] = (TextView) findViewById(R.id.level3);

		levelColors[0] = parent.getResources().getColor(R.color.color_level_0);
		levelColors[1] = parent.getResources().getColor(R.color.color_level_1);
		levelColors[2] = parent.getResources().getColor(R.color.color_level_2);
		levelColors[3] = parent.getResources().getColor(R.color.color_level_3);

		// Level 3 stays hidden unless `Learn` reports a learned row.
		if (!Learn.shared().isLearnedRowAvailable()) {
			levels[3].setVisibility(View.INVISIBLE);
		}
		selectedLevel = (TextView) findViewById(R.id.labelLevel);
		selectedLevel.setText("Level " + Config.EXPERTISE_LEVEL);
		selectedLevel.setTextColor(levelColors[Config.EXPERTISE_LEVEL]);
		for (int i = 0; i < levels.length; i++) {
			// Each label's id is replaced with its index, so the shared click handler reads the
			// chosen level straight from `v.getId()`.
			levels[i].setId(i);
			levels[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Config.EXPERTISE_LEVEL = v.getId();
					selectedLevel.setText("Level " + Config.EXPERTISE_LEVEL);
					selectedLevel.setTextColor(levelColors[Config.EXPERTISE_LEVEL]);
				}
			});
		}
	}

	/**
	 * Unpauses the clock and, 500 ms later, asks `AdManager` for an interstitial over this dialog.
	 */
	public void onResume() {
		pauseTimer = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdManager.shared().showInterstitialAd(PlayOfflineDialog.this, -1, 50);
			}
		}, 500);
	}

	@Override
	public void onBackPressed() {
		// Pausing and clearing `isGameRunning` first makes any UI tick that is already queued, and
		// any input, do nothing before the dialog closes.
		pauseTimer = true;
		isGameRunning = false;
		try {
			if (timerTread != null) {
				if (timerTread.isAlive()) {
					// Interrupting the thread while it sleeps throws inside its loop, which ends
					// the thread through its outer catch.
					timerTread.interrupt();
					timerTread = null;
				}
			}
		} catch (Exception e) {
		}
		dismiss();
	}

	/**
	 * Resets turn state, has `GameBoard` draw the court and fill the 37 `cells`, then loads the
	 * start position and renders it.
	 */
	private void initBoard() {
		currentTime = 0;
		allowOneMove = true;
		this.restrictedMovableId = -1;
		this.currentPlayerId = 1;
		this.cells = new LinearLayout[37];

		gb = new GameBoard(this);
		gb.drawCourt(this);
		gb.initCells(cells);

		foot = new ImageView(parent);
		foot.setImageResource(R.drawable.foot);

		showHints();
		initState();
		updateBoard();
	}

	protected PlayOnlineActivity getParent() {
		return parent;
	}

	private void initControls() {
		this.animatingMove = false;

		findViewById(R.id.helpManual).setVisibility(View.GONE);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayOfflineDialog.this.onBackPressed();
			}
		});
	}

	private void initState() {
		String[] states = AI.shared().INIT_STATE.split(",");
		for (int i = 0; i < 37; i++) {
			// Each comma-separated entry's first character is turned from a digit into its number,
			// so '2' gives 2. `INIT_STATE` must have at least 37 entries.
			gb.currentState[i] = states[i].charAt(0) - 48;
		}
	}

	private void startNewGame() {
		selectedCellNumber = -1;
		killerSelected = false;
		gb.clearLog();
		initState();
		updateBoard();
		startGame();
	}

	private void startGame() {
		// Against the robot the person is player 2 and moves first, since both ids become 2; the
		// robot is player 1.
		if (PLAYER_MODE == ROBOT) {
			currentPlayerId = 2;
			MY_PLAYER_ID = 2;
		} else MY_PLAYER_ID = 1; // two players: "Your Turn" is player 1's, whatever a robot game left

		gb.setStatus(0, 0);
		// The turn length is 45 s, or 60 s once a full-screen ad has been clicked. `currentTime`
		// starts at this value.
		myTime = 45;
		if (AdManager.shared().wasFullScreenClieked()) {
			myTime = 60;
		}
		isGameRunning = true;
		pauseTimer = false;
		this.restrictedMovableId = -1;
		allowOneMove = true;
		currentTime = myTime;

		// `timer` interrupts any earlier countdown thread before starting a new one, so a new game
		// does not leave two threads ticking.
		timer();

		if (currentPlayerId == MY_PLAYER_ID) {
			currentPlayer.setText("Your Turn");
		} else {
			currentPlayer.setText("Opponet's Turn");
		}
		if (currentPlayerId == 1) {
			currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
		} else {
			currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
		}
	}

	/**
	 * Rebuilds every cell's contents from `gb.currentState` and attaches the tap or drag handler
	 * that matches `Config.MOVING_METHOD`.
	 */
	public void updateBoard() {
		for (int i = 0; i < cells.length; i++) {
			cells[i].removeAllViews();
			if (gb.currentState[i] > 0) {
				addImageToCell(i);
			}

			if (Config.MOVING_METHOD == 0) {
				cells[i].setClickable(true);
				// In tap mode the cell's id becomes its index, which `myClickListener` reads as
				// the touched cell.
				cells[i].setId(i);
				cells[i].setOnClickListener(myClickListener);
			} else {
				cells[i].setOnDragListener(myOnDragListener);
			}
		}
	}

	private void addImageToCell(int i) {
		ImageView iv = new ImageView(parent);
		// The piece's view id is set to its owner's player id; `MyTouchListener` compares it with
		// `currentPlayerId` to allow dragging only your own gutis.
		iv.setId(gb.currentState[i]);
		if (Config.MOVING_METHOD == 1) {
			iv.setOnTouchListener(new MyTouchListener());
		}
		iv.setImageResource(gb.currentState[i] == 1 ? R.drawable.p1_icon : R.drawable.p2_icon);

		cells[i].addView(iv);
	}

	/**
	 * Tap-mode state machine: the first tap selects one of your gutis, and a second tap either
	 * cancels, ends a chain, or tries a move to an empty cell.
	 */
	private View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int touchedCell = v.getId();

			if (PlayOfflineDialog.this.pauseTimer == true || !isGameRunning) {
				return;
			}

			if (PLAYER_MODE == ROBOT) {
				if (currentPlayerId != MY_PLAYER_ID) {
					return;
				}
			}
			if (killerSelected) {
				// Tapping the chain's guti again gives up any further moves and passes the turn.
				if (touchedCell == restrictedMovableId) { // already another
															// guti in the chain
					gb.normalizeHighLight();
					try {
						((ImageView) (cells[restrictedMovableId]).getChildAt(0))
								.setImageResource((gb.currentState[touchedCell] != 1) ? R.drawable.p2_icon
										: R.drawable.p1_icon);
					} catch (Exception e) {
					}
					killerSelected = false;
					restrictedMovableId = -1;
					allowOneMove = true;

					changePlayer(2);

				} else if (touchedCell == selectedCellNumber) { // same cell
																// selected
																// again
					gb.normalizeHighLight();
					try {
						((ImageView) (cells[selectedCellNumber]).getChildAt(0))
								.setImageResource((gb.currentState[touchedCell] != 1) ? R.drawable.p2_icon
										: R.drawable.p1_icon);
					} catch (Exception e) {
					}
					killerSelected = false;
					selectedCellNumber = -1;
					allowOneMove = true;
				} else if (gb.currentState[touchedCell] == 0) {
					// A result of -1 means the move finished the turn, -2 and -3 are rejections,
					// and any other value is the cell the guti now occupies, which must make the
					// next move.
					int moveResult = AI.shared().move(currentPlayerId, allowOneMove, cells, selectedCellNumber, touchedCell);
					if (moveResult == -1) {
						gb.normalizeHighLight();
						try {
							((ImageView) (cells[selectedCellNumber]).getChildAt(0))
									.setImageResource((gb.currentState[selectedCellNumber] != 1) ? R.drawable.p2_icon
											: R.drawable.p1_icon);
						} catch (Exception e) {
						}
						selectedCellNumber = -1;
						killerSelected = false;
						allowOneMove = true;

						visualizeMove();
					} else if (moveResult == -2) {
						Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
					} else if (moveResult == -3) {
						Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively", Toast.LENGTH_LONG)
								.show();
					} else {
						gb.normalizeHighLight();
						visualizeMove();
						restrictedMovableId = moveResult;
						selectedCellNumber = restrictedMovableId;
						allowOneMove = false;
						currentTime += 20;
						if (currentTime > 60) {
							currentTime = 60;
						}
					}
				} else {
					Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
				}
			} else {
				// Only a cell holding the current player's guti can be selected; the guti is drawn
				// as the foot marker to show the selection.
				if (gb.currentState[touchedCell] == currentPlayerId) {
					allowOneMove = true;
					killerSelected = true;
					selectedCellNumber = touchedCell;
					gb.highLight(selectedCellNumber, restrictedMovableId != -1);
					try {
						((ImageView) ((LinearLayout) v).getChildAt(0)).setImageResource(R.drawable.foot);
					} catch (Exception e) {
					}
				}
			}
			showHints();
		}
	};

	public int getCurrentPlayerId() {
		return currentPlayerId;
	}

	/**
	 * Receives the label of the `MessageDialog` button that was pressed, as given in
	 * `showMessageDialog`.
	 */
	@Override
	public void onActionCompleted(Object result) {
		if (result == null) {
			return;
		}

		try {
			String action = result.toString();

			if (action.equals("New Game")) {
				startNewGame();
			} else if (action.equals("Back")) {
				PlayOfflineDialog.this.onBackPressed();
			} else if (action.equals("Manual Dismissed")) {
				isManualVisible = false;
			} else if (action.equals("End Game")) {
				isGameRunning = false;
				PlayOfflineDialog.this.onBackPressed();
			} else if (action.equals("Terminate")) {
				isGameRunning = false;
				PlayOfflineDialog.this.onBackPressed();
			} else if (action.equals("Extra 10s")) {
				this.pauseTimer = false;
				currentTime = 10;
			} else if (action.equals("Watch Ad")) {
				AdManager.shared().showInterstitialAd(this, -1, 100);
				// The turn length becomes 60 s for the rest of this game, until `startGame` sets
				// it back to 45 or 60.
				myTime = 60;
				currentTime = myTime;
				this.pauseTimer = false;
			} else if (action.equals("Defeated")) {
				isGameRunning = false;
				PlayOfflineDialog.this.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBannerAdAdLoaded() {
		try {
			LinearLayout left = (LinearLayout) findViewById(R.id.leftPanel);
			// One params object with width 0 and weight 1 is shared by both side panels, so they
			// split the free width equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
					1);
			left.setLayoutParams(params);

			LinearLayout right = (LinearLayout) findViewById(R.id.rightPanel);
			right.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void timer() {
		// minus time
		// set counter
		try {
			if (timerTread != null) {
				if (timerTread.isAlive()) {
					timerTread.interrupt();
					timerTread = null;
				}
			}
		} catch (Exception e) {
		}

		timerTread = new Thread() {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						// Ticks about once per second. Each tick's work is posted to the UI
						// thread, because it changes views and the shared turn fields.
						Thread.sleep(1000);

						if (animatingMove) {
							continue; // just wait
						}

						parent.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (!pauseTimer) {
										// While the manual is visible the clock holds without
										// being paused. A -1 reached while unpaused hands the turn
										// over.
										if (!isManualVisible)
											currentTime--;
										if (currentTime == -1) {
											changePlayer(3);
										}
										if (currentTime >= 0) {
											gb.setCounter(myTime, currentTime);
										}
									}

									// Reaching zero pushes the count to -1 and pauses, so the
									// warning dialog opens once per expiry; "Extra 10s" resets the
									// count to 10 and resumes. The other side's expiry hands the
									// turn over.
									if (currentTime == 0) {
										currentTime--;
										pauseTimer = true;

										if (currentPlayerId == MY_PLAYER_ID) {
											// The first expiry in a turn offers extra time, and
											// also a 60 s ad when the turn is shorter than 60; a
											// later expiry in the same turn only offers
											// "Defeated".
											if (extraTimeCount++ == 0) {
												if (AdManager.shared().shouldShowFullScreenAd() && myTime < 60) {
													showMessageDialog("Warning", new String[] { "Watch Ad", "Extra 10s",
															"Defeated" }, "Your " + myTime
															+ " secs is up. Watch a full screen ad to increase your time up to 60 seconds.");
												} else {
													showMessageDialog("Warning", new String[] { "Extra 10s", "Defeated" },
															"Your time is up. Do you want an extra 10 seconds or agree to lose the game?");
												}
												Util.shared().playSound(getContext(), gb.isSoundOn(), 2);
											} else {
												showMessageDialog("Info", new String[] { "Defeated" },
														"Your have lost this game.");
											}
										} else {
											changePlayer(3);
										}
									}
								} catch (Exception e) {
								}
							}
						});
					}
				} catch (Exception nie) {
				}
			}
		};
		timerTread.start();
	}

	/**
	 * Ends the current turn: it restores the chain guti's icon, clears selection and chain state,
	 * flips between players 1 and 2 and refills the clock. The timer is paused while the labels
	 * change.
	 */
	private void changePlayer(int i) {
		if (restrictedMovableId != -1) {
			gb.normalizeHighLight();
			try {
				if (currentPlayerId == 1) {
					((ImageView) (cells[restrictedMovableId]).getChildAt(0)).setImageResource(R.drawable.p1_icon);
				} else {
					((ImageView) (cells[restrictedMovableId]).getChildAt(0)).setImageResource(R.drawable.p2_icon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		selectedCellNumber = -1;
		killerSelected = false;
		extraTimeCount = 0;
		this.pauseTimer = true;
		this.restrictedMovableId = -1;
		allowOneMove = true;

		currentPlayerId = (currentPlayerId == 1) ? 2 : 1;
		currentTime = myTime;

		if (currentPlayerId == MY_PLAYER_ID) {
			currentPlayer.setText("Your Turn");
		} else {
			currentPlayer.setText("Opponent's Turn");
		}
		if (currentPlayerId == 1) {
			currentPlayerIcon.setBackgroundResource(R.drawable.p1_icon);
		} else {
			currentPlayerIcon.setBackgroundResource(R.drawable.p2_icon);
		}
		this.pauseTimer = false;
		movingPathForRemote = "";

		showHints();

		// In robot mode, when player 1 comes up, the AI's move for the current expertise level is
		// fetched and animated after 1 s. That move goes through the same `onGutiMoved` path.
		if (PLAYER_MODE == ROBOT) {
			if (currentPlayerId == 1) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						completeMove(PlayOfflineDialog.this.currentPlayerId,
								(AI.shared().getNewMoveForMe(gb.currentState, Config.EXPERTISE_LEVEL)));
					}
				}, 1000);
			}
		}
	}

	private void showHints() {
		if (Config.MOVING_METHOD == 0) {
			if (!killerSelected) {
				hints.setText("Tap on your guti to select");
			} else {
				hints.setText("Tap on a valid empty place to move");
			}
		} else {
			if (this.selectedCellNumber == -1) {
				hints.setText("Tap on your guti to drag");
			} else {
				hints.setText("Drag the guti to a valid empty place");
			}
		}
	}

	/**
	 * Stops the countdown, freezes input and offers a new game or a way back.
	 */
	private void gameOver() {
		if (timerTread != null) {
			try {
				timerTread.interrupt();
				timerTread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isGameRunning = false;
		pauseTimer = true;
		String msg = MY_PLAYER_ID == currentPlayerId ? "Congratulation !! You have won this game"
				: "You have lost this game";

		showMessageDialog("Gave Over !!!", new String[] { "New Game", "Back" }, msg);
	}

	private void visualizeMove() {
		// A path of three or more comma-separated entries is kept, which holds the turn in
		// `onGutiMoved`; a two-entry path empties the buffer, so the turn passes.
		if (AI.shared().movingPath.split(",").length > 2) {
			movingPathForRemote += ";" + AI.shared().movingPath;
		} else {
			movingPathForRemote = "";
		}
		completeMove(currentPlayerId, AI.shared().movingPath);
	}

	/**
	 * Starts the board animation and blocks input and timer ticks until `GameBoard` reports back
	 * through `onGutiMoved`. The two flags tell it whether this is a robot game and whether the
	 * mover is the local player.
	 */
	private void completeMove(int playerId, String path) {
		animatingMove = true;
		gb.completeMove(playerId, path, PLAYER_MODE == ROBOT, (currentPlayerId == MY_PLAYER_ID));
	}

	public void onGutiMoved(int killedCount) {
		animatingMove = false;
		// A killedCount of 16 ends the game before any change of player, so gameOver names the
		// current player as the winner.
		if (killedCount == 16) {
			gameOver();
			return;
		}

		// `changePlayer` resets `restrictedMovableId` to -1, so the capture check below runs only
		// when the turn was kept.
		if (movingPathForRemote.length() == 0) {
			changePlayer(7);
		} else {
			try {
				((ImageView) (cells[restrictedMovableId]).getChildAt(0)).setImageResource(R.drawable.foot);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (restrictedMovableId != -1) { // check for single kill
			boolean singlePick = true;
			// The `killingMove` row for a cell holds landing cells in its first half and the cells
			// jumped over, in the same order, in its second half. A further capture exists when
			// some landing cell is empty and its jumped cell holds the opponent.
			for (int i = 0; i < AI.shared().killingMove[restrictedMovableId].length / 2; i++) {
				int jumpedIndex = AI.shared().killingMove[restrictedMovableId].length / 2 + i;
				int jumpedCell = AI.shared().killingMove[restrictedMovableId][jumpedIndex];
				int landingCell = AI.shared().killingMove[restrictedMovableId][i];
				if (gb.currentState[landingCell] == 0) {
					if (gb.currentState[jumpedCell] != currentPlayerId && gb.currentState[jumpedCell] != 0) { // multiple
																									// kill
																									// possible
						singlePick = false;
					}
				}
			}
			// With no further capture available, the turn passes after a 500 ms pause.
			if (singlePick) {
				Util.shared().sleep(500);
				changePlayer(-1);
			}
		}
	}

	private final class MyTouchListener implements View.OnTouchListener {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (pauseTimer == true || !isGameRunning || animatingMove) {
				return false;
			}

			// Outside a two-person game, only the local player's gutis can be dragged, and only on
			// their turn.
			if (PLAYER_MODE != HUMAN && currentPlayerId != MY_PLAYER_ID) {
				return false;
			}

			if (view.getId() != currentPlayerId) {
				return false;
			}

			// During a chain, the guti's parent cell id must match the chain cell.
			if (restrictedMovableId != -1) {
				int cellNo = ((LinearLayout) view.getParent()).getId();
				if (restrictedMovableId != cellNo) {
					Toast.makeText(getContext(), "Only selected guti (pawn) can be moved now", Toast.LENGTH_LONG).show();
					return false;
				}
			}

			// Dragging begins on touch-down with the piece view as local state, which the drop
			// handler gives back to `AI.move` as the moved guti.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				view.startDrag(data, shadowBuilder, view, 0);
				try {
					selectedCellNumber = ((LinearLayout) view.getParent()).getId();
					gb.highLight(selectedCellNumber, (restrictedMovableId != -1));
				} catch (Exception e) {
					selectedCellNumber = -1;
				}
				return true;
			} else {
				return false;
			}
		}
	}

	private View.OnDragListener myOnDragListener = new View.OnDragListener() {

		@Override
		@SuppressLint("ShowToast")
		public boolean onDrag(View layoutview, DragEvent dragevent) {
			if (pauseTimer == true || !isGameRunning) {
				return false;
			}
			if (PLAYER_MODE == ROBOT) {
				if (currentPlayerId != MY_PLAYER_ID) {
					return false;
				}
			}

			// The cell index is found by identity against `cells`, so it does not depend on view
			// ids.
			int absoluteCellNo = -1;
			for (int i = 0; i < cells.length; i++) {
				if (layoutview == cells[i]) {
					absoluteCellNo = i;
					break;
				}
			}

			try {
				switch (dragevent.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:

					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					// The shared foot marker is shown only on empty cells that the drag passes
					// over, and it marks where a drop will be accepted.
					if (absoluteCellNo > -1 && cells[absoluteCellNo].getChildCount() == 0) {
						cells[absoluteCellNo].addView(foot);
					}

					break;
				case DragEvent.ACTION_DRAG_EXITED:
					if (absoluteCellNo > -1 && cells[absoluteCellNo].getChildCount() == 1
							&& foot == cells[absoluteCellNo].getChildAt(0)) {
						cells[absoluteCellNo].removeView(foot);
					}

					break;
				case DragEvent.ACTION_DRAG_ENDED:
					if (selectedCellNumber != -1) {
						gb.normalizeHighLight();
					}
					break;
				case DragEvent.ACTION_DROP:
					// only a cell showing the foot marker is a valid target
					if (absoluteCellNo > -1 && cells[absoluteCellNo].getChildCount() == 1
							&& foot == cells[absoluteCellNo].getChildAt(0)) {
						cells[absoluteCellNo].removeView(foot);

						gb.normalizeHighLight();
						// Results are read as in tap mode: -1 ends the turn, -2 and -3 reject the
						// move, and any other value is the chain's next cell.
						int moveResult = AI.shared().move(allowOneMove, cells, layoutview, (View) (dragevent.getLocalState()));
						if (moveResult == -1) {
							visualizeMove();
						} else if (moveResult == -2) {
							Toast.makeText(parent, "Can not be moved", Toast.LENGTH_LONG).show();
						} else if (moveResult == -3) {
							Toast.makeText(parent, "Same guti can't be move more than 3 times consecutively",
									Toast.LENGTH_LONG).show();
						} else {
							visualizeMove();
							restrictedMovableId = moveResult;
							allowOneMove = false;
							// Here the bonus is capped at `myTime` rather than at 60; with
							// `myTime` 45 and 40 s left, the result is 45.
							currentTime += 20;
							if (currentTime > myTime) {
								currentTime = myTime;
							}
						}
					} else {
						Toast.makeText(parent, "Can not be moved here", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
			} catch (Exception e2) {
			}
			showHints();
			return true;
		}
	};

	/**
	 * Shows a message dialog
	 */
	private void showMessageDialog(String title, String[] actions, String message) {
		try {
			// Only one message dialog is kept; any earlier one still on screen is dismissed first.
			if (md != null) {
				if (md.isShowing()) {
					md.dismiss();
				}
			}
			// This dialog is passed as the listener, so the pressed button's label reaches
			// `onActionCompleted`.
			md = new MessageDialog(parent, title, this, actions, message, null);
			md.show();
		} catch (Exception e) {
		}
	}
}
