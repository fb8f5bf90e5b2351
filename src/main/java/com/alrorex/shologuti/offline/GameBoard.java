/*
 * Draws an offline game board onto a bitmap shown in an ImageView, keeps the 37-cell occupancy
 * array currentState, and moves piece views between the activity's cell layouts. drawCourt must
 * run before any drawing call, because it creates the canvas, paint and cell coordinates that
 * highLight, animateLine and setStatus use. initCells must run before undo, redo, sound or
 * counters are touched. A move string enters completeMove and passes segment by segment through
 * moveThroughPath, animateMove, animateLine and replaceGuti in a handler-driven chain; at the end
 * the new state is logged and the activity is told via onGutiMoved. Undo and redo copy logged
 * snapshots back into currentState and ask the activity to redraw.
 */
package com.alrorex.shologuti.offline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.gamelog.LogMove;
import com.alrorex.shologuti.gamelog.LogMoveHandler;

import java.util.ArrayList;

public class GameBoard {

	private String TAG = "@GameBoard";
	private Canvas canvas;
	private Bitmap fireIcon;
	private ImageView drawingImageView;
	private LinearLayout countUpView, countDownView;
	private ImageView undoIcon, redoIcon, soundIcon;
	private Paint paint;
	/**
	 * Frame count and moving point shared by the animation chain: fromX and fromY advance each
	 * frame while toX and toY stay on the target cell, so the chain assumes one move animates at a
	 * time.
	 */
	private int animationStep = 5, currentStep, fromX, toX, fromY, toY;
	/**
	 * Occupancy per cell index, matching the view ids set in initCells: 0 means empty, otherwise
	 * the owning player id 1 or 2, used as index id - 1 when counting.
	 */
	public int[] currentState = new int[37];

	private Handler mHandler = new Handler();
	private float incrementX, incrementY;
	/**
	 * Endpoints x1, y1, x2, y2 of the 20 board segments built in drawCourt and redrawn after every
	 * canvas clear.
	 */
	private double[][] lines = new double[20][4];
	/**
	 * Canvas centre x, y of each cell, indexed like currentState.
	 */
	private double[][] cellLoc = new double[37][2];
	private double cellW, cellH;
	private TextView p1c, p2c, countDown;

	private LogMoveHandler logMoveHandler;
	private PlayOfflineActivity parent;
	/**
	 * Lost-piece count of the moving player's opponent, refreshed per path segment and handed to
	 * onGutiMoved when the path ends.
	 */
	private int statusCount;
	/**
	 * Board bitmap size: 80% of the screen width and 95% of its height.
	 */
	private double dWidth, dHeight;
	private boolean isSoundOn = false;
	
	/**
	 * Entry i lists the indices into lines that pass through cell i; for example cell 3 lies on
	 * the second horizontal segment (index 1) and on diagonal 16, which drawCourt runs from the
	 * top-left cell down to the right end of the middle row.
	 */
	private int[][] crossLines = {
			{0, 16},{0, 11},{0, 17},
			{1, 16},{1, 11},{1, 17},
			{2, 9,14},{2, 10},{2, 11, 16, 17},{2, 12},{2, 13, 15},
			{3, 9},{3, 10, 14, 17},{3, 11},{3, 12, 15, 16},{3, 13},
			{4, 9, 17},{4, 10},{4, 11, 14, 15},{4, 12},{4, 13, 16, 19},
			{5, 9},{5, 10, 15, 18},{5, 11},{5, 12, 14, 19},{5, 13},
			{6, 9, 15},{6, 10},{6, 11, 18, 19},{6, 12},{6, 13, 14},
			{7, 19},{7, 11},{7, 18},
			{8, 19},{8, 11},{8, 18}
	};

	public GameBoard(PlayOfflineActivity parent) {
		this.parent = parent;
		Display display = parent.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		dWidth = size.x * 0.8;
		dHeight = size.y * 0.95;
		fireIcon = BitmapFactory.decodeResource(parent.getResources(), R.drawable.foot);
		// The icon is scaled to a square one tenth of the board width; getResizedBitmap recycles
		// the decoded original, so only the scaled copy is kept.
		fireIcon = getResizedBitmap(fireIcon, ( int ) ( dWidth / 10 ), ( int ) ( dWidth / 10 ));
	}

	public void initCells(LinearLayout[] cells) {

		cells[0] = (LinearLayout) parent.findViewById(R.id.c1_1);
		cells[1] = (LinearLayout) parent.findViewById(R.id.c1_7);
		cells[2] = (LinearLayout) parent.findViewById(R.id.c1_13);
		cells[3] = (LinearLayout) parent.findViewById(R.id.c4_4);
		cells[4] = (LinearLayout) parent.findViewById(R.id.c4_7);
		cells[5] = (LinearLayout) parent.findViewById(R.id.c4_10);
		cells[6] = (LinearLayout) parent.findViewById(R.id.c7_1);
		cells[7] = (LinearLayout) parent.findViewById(R.id.c7_4);
		cells[8] = (LinearLayout) parent.findViewById(R.id.c7_7);
		cells[9] = (LinearLayout) parent.findViewById(R.id.c7_10);
		cells[10] = (LinearLayout) parent.findViewById(R.id.c7_13);
		cells[11] = (LinearLayout) parent.findViewById(R.id.c10_1);
		cells[12] = (LinearLayout) parent.findViewById(R.id.c10_4);
		cells[13] = (LinearLayout) parent.findViewById(R.id.c10_7);
		cells[14] = (LinearLayout) parent.findViewById(R.id.c10_10);
		cells[15] = (LinearLayout) parent.findViewById(R.id.c10_13);
		cells[16] = (LinearLayout) parent.findViewById(R.id.c13_1);
		cells[17] = (LinearLayout) parent.findViewById(R.id.c13_4);
		cells[18] = (LinearLayout) parent.findViewById(R.id.c13_7);
		cells[19] = (LinearLayout) parent.findViewById(R.id.c13_10);
		cells[20] = (LinearLayout) parent.findViewById(R.id.c13_13);
		cells[21] = (LinearLayout) parent.findViewById(R.id.c16_1);
		cells[22] = (LinearLayout) parent.findViewById(R.id.c16_4);
		cells[23] = (LinearLayout) parent.findViewById(R.id.c16_7);
		cells[24] = (LinearLayout) parent.findViewById(R.id.c16_10);
		cells[25] = (LinearLayout) parent.findViewById(R.id.c16_13);
		cells[26] = (LinearLayout) parent.findViewById(R.id.c19_1);
		cells[27] = (LinearLayout) parent.findViewById(R.id.c19_4);
		cells[28] = (LinearLayout) parent.findViewById(R.id.c19_7);
		cells[29] = (LinearLayout) parent.findViewById(R.id.c19_10);
		cells[30] = (LinearLayout) parent.findViewById(R.id.c19_13);
		cells[31] = (LinearLayout) parent.findViewById(R.id.c22_4);
		cells[32] = (LinearLayout) parent.findViewById(R.id.c22_7);
		cells[33] = (LinearLayout) parent.findViewById(R.id.c22_10);
		cells[34] = (LinearLayout) parent.findViewById(R.id.c25_1);
		cells[35] = (LinearLayout) parent.findViewById(R.id.c25_7);
		cells[36] = (LinearLayout) parent.findViewById(R.id.c25_13);

		// Each cell view's id becomes its index, so an id read from a clicked view can index
		// currentState and cellLoc directly.
		for (int i = 0; i < cells.length; i++)
			cells[i].setId(i);

		countDown = (TextView) parent.findViewById(R.id.countDown);
		countDownView = (LinearLayout) parent.findViewById(R.id.countDownView);
		countUpView = (LinearLayout) parent.findViewById(R.id.countUpView);
		p1c = (TextView) parent.findViewById(R.id.p1c);
		p2c = (TextView) parent.findViewById(R.id.p2c);

		// sound
		soundIcon = (ImageView) parent.findViewById(R.id.soundIcon);
		String s = Util.shared().getValueByKey(parent, "SOUND_ON");
		// A missing preference counts as sound on; setSound then stores "1" or "0", so the key
		// exists for later toggles.
		setSound(s == null || s.equals("1"));
		parent.findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure reading the preference is swallowed, leaving the sound setting as it
				// was instead of crashing the click.
				try {
					boolean b = !Util.shared().getValueByKey(parent, "SOUND_ON").equals("1");
					setSound(b);
				} catch (Exception e) {
				}
			}
		});

		// game log handler
		logMoveHandler = new LogMoveHandler();

		// undo redo
		undoIcon = (ImageView) parent.findViewById(R.id.undoIcon);
		redoIcon = (ImageView) parent.findViewById(R.id.redoIcon);
		undoIcon.setImageResource(R.drawable.undo_disabled);
		redoIcon.setImageResource(R.drawable.redo_disabled);


		parent.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logMoveHandler.canUndo()) {
					LogMove m = logMoveHandler.undo();
					if (m.playerId != parent.getCurrentPlayerId()) {
						// opponent's move, step back past it to an own move
						try {
							// If the log runs out during either loop, the exception ends it and m
							// keeps the last entry returned.
							while (m.playerId != parent.getCurrentPlayerId()) {m = logMoveHandler.undo();}
							m = logMoveHandler.undo();
						} catch (Exception e) {}
					}
					else {
						// own move, undo all previous moves
						try {
							while (m.playerId == parent.getCurrentPlayerId()) {m = logMoveHandler.undo();}
						} catch (Exception e) {}
					}
					// The board is restored to the snapshot stored in the entry where stepping
					// stopped.
					updateState(m);
				}
			}
		});

		parent.findViewById(R.id.redoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logMoveHandler.canRedo()) {
					LogMove m = logMoveHandler.redo();
					if (m.playerId != parent.getCurrentPlayerId()) {
						// opponent's move, step forward past it
						try {
							// As with undo, an exception from running past the log end stops
							// stepping and m keeps the last entry reached.
							while (m.playerId != parent.getCurrentPlayerId()) {m = logMoveHandler.redo();}
							m = logMoveHandler.redo();
						} catch (Exception e) {}
					}
					else {
						// own move, redo all following own moves
						try {
							while (m.playerId == parent.getCurrentPlayerId()) {m = logMoveHandler.redo();}
						} catch (Exception e) {}
					}
					updateState(m);
				}
			}
		});
	}

	/**
	 * Keeps the flag used by playSound, persists it as "1" or "0", and swaps the speaker icon.
	 */
	private void setSound(boolean isOn) {
		isSoundOn = isOn;
		Util.shared().setKeyValue(parent, 0, "SOUND_ON", isOn ? "1" : "0");
		if (isSoundOn) soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
		else soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
	}

	public boolean isSoundOn() {
		return isSoundOn;
	}

	// update state and board view by moving forward/backward of log history
	private void updateState(LogMove m) {
		try {
			int[] s = {0, 0};
			for (int i = 0; i < m.state.length; i++) {
				currentState[i] = m.state[i];
				// Counts pieces per player while copying; player 1 goes to s[0], player 2 to s[1].
				if (currentState[i] > 0) s[currentState[i] - 1]++;
			}
			// setStatus recounts from currentState itself, so the arguments here do not change
			// what is drawn.
			setStatus(16 - s[0], 16 - s[1]);
		} catch (Exception e) {}

		// update undo redo disabled looks
		updateUndoRedo();

		// update view
		parent.updateBoard();
	}

	// A new game starts with an empty move log, so undo stays within it.
	public void clearLog() {
		logMoveHandler.clearLog();
		updateUndoRedo();
	}

	/**
	 * Icons reflect whether the log can step back or forward.
	 */
	private void updateUndoRedo() {
		if (logMoveHandler.canUndo())
			undoIcon.setImageResource(R.drawable.undo_enabled);
		else
			undoIcon.setImageResource(R.drawable.undo_disabled);

		if (logMoveHandler.canRedo())
			redoIcon.setImageResource(R.drawable.redo_enabled);
		else
			redoIcon.setImageResource(R.drawable.redo_disabled);
	}

	/**
	 * Builds the board geometry and draws it once: rows are laid out top to bottom, then the
	 * vertical and diagonal lines, then the inner cells whose positions are read from cells
	 * already placed.
	 */
	public void drawCourt(PlayOfflineActivity activity) {
		try {
			Bitmap mutableBitmap = Bitmap.createBitmap(( int ) dWidth, ( int ) dHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(mutableBitmap);
			drawingImageView = (ImageView) activity.findViewById(R.id.middle);
			drawingImageView.setImageBitmap(mutableBitmap);

			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			setLineColor(0);

			// Grid unit: 23 columns by 43 rows; the nine rows sit 5 units apart starting at 1.5,
			// so the last lies at 41.5 units.
			cellW = dWidth / 23;
			cellH = dHeight / 43;

			double x, y, x1, y1, x2, y2, left, right;

			left = 1;
			right = dWidth - left;
			y = cellH * 1.5;
			cellLoc[0] = new double[] {left, y};
			cellLoc[2] = new double[] {right, y};
			lines[0] = Util.shared().getArray(left, y, right, y);

			// Inner points sit 5.71 column units in from each edge; five columns spaced 5.71 apart
			// span 22.84 units, reaching the right edge of the 23-unit width.
			x1 = left + 5.71 * cellW;
			x2 = right - 5.71 * cellW;
			y = y + 5 * cellH;
			cellLoc[3] = new double[] {x1, y};
			cellLoc[5] = new double[] {x2, y};
			lines[1] = Util.shared().getArray(x1, y, x2, y);

			for (int i = 0; i < 5; i++) {
				y = y + 5 * cellH;
				cellLoc[6 + i * 5] = new double[] {left, y};
				cellLoc[10 + i * 5] = new double[] {right, y};
				lines[2 + i] = Util.shared().getArray(left, y, right, y);
			}

			y = y + 5 * cellH;
			cellLoc[31] = new double[] {x1, y};
			cellLoc[33] = new double[] {x2, y};
			lines[7] = Util.shared().getArray(x1, y, x2, y);

			y = y + 5 * cellH;
			cellLoc[34] = new double[] {left, y};
			cellLoc[36] = new double[] {right, y};
			lines[8] = Util.shared().getArray(left, y, right, y);

			// y1 is the row of cells 6 to 10 and y2 the row of 26 to 30; the column loop rewrites
			// cellLoc 6 to 10 and 26 to 30 with the same rows but column x positions.
			y1 = cellH * 1.5 + 5 * cellH * 2;
			y2 = cellH * 1.5 + 5 * cellH * 6;
			x = left;

			for (int i = 0; i < 5; i++) {
				cellLoc[6 + i] = new double[] {x, y1};
				cellLoc[26 + i] = new double[] {x, y2};
				lines[9 + i] = Util.shared().getArray(x, y1, x, y2);
				x = x + 5.71 * cellW;
			}
			// Diagonals crossing the middle block corner to corner.
			lines[14] = Util.shared().getArray(left, y1, right, y2);
			lines[15] = Util.shared().getArray(left, y2, right, y1);

			y1 = cellH * 1.5;
			y2 = y1 + 5 * cellH * 4;
			lines[16] = Util.shared().getArray(left, y1, right, y2);
			lines[17] = Util.shared().getArray(left, y2, right, y1);

			y1 = y1 + 5 * cellH * 4;
			y2 = y1 + 5 * cellH * 4;
			lines[18] = Util.shared().getArray(left, y1, right, y2);
			lines[19] = Util.shared().getArray(left, y2, right, y1);

			// The middle column sits 11.42 units in; lines[11], first set by the column loop at
			// this same x, is replaced by a line running the full height from bottom to top row.
			x1 = left + 5.71 * cellW * 2;
			cellLoc[1] = new double[] {x1, cellH * 1.5};
			cellLoc[35] = new double[] {x1, y2};
			lines[11] = Util.shared().getArray(x1, y2, x1, cellH * 1.5);

			for (int i = 0; i < lines.length; i++)
				canvas.drawLine(( float ) lines[i][0], ( float ) lines[i][1], ( float ) lines[i][2],
						( float ) lines[i][3], paint);

			// special cells
			cellLoc[4] = new double[] {cellLoc[1][0], cellLoc[3][1]};
			// Inner cells take x from a column cell and y from a row cell, so these assignments
			// must follow the row and column code above.
			cellLoc[12] = new double[] {cellLoc[7][0], cellLoc[11][1]};
			cellLoc[13] = new double[] {cellLoc[1][0], cellLoc[11][1]};
			cellLoc[14] = new double[] {cellLoc[9][0], cellLoc[11][1]};
			cellLoc[17] = new double[] {cellLoc[7][0], cellLoc[16][1]};
			cellLoc[18] = new double[] {cellLoc[1][0], cellLoc[16][1]};
			cellLoc[19] = new double[] {cellLoc[9][0], cellLoc[16][1]};
			cellLoc[22] = new double[] {cellLoc[7][0], cellLoc[21][1]};
			cellLoc[23] = new double[] {cellLoc[1][0], cellLoc[21][1]};
			cellLoc[24] = new double[] {cellLoc[9][0], cellLoc[21][1]};
			cellLoc[32] = new double[] {cellLoc[1][0], cellLoc[31][1]};

		} catch (Exception e) {
		}
		// Draws the captured-piece counters on the new bitmap.
		setStatus(0, 0);
	}

	/**
	 * Sets stroke width and colour by id: 0 board lines, 1 move path, 3 empty counter slot, 4 and
	 * 5 filled slots per player, 6 slot outline; any other id leaves the paint unchanged.
	 */
	private void setLineColor(int colorId) {
		switch (colorId) {
			case 0: // lines
				paint.setStrokeWidth(8);
				paint.setColor(Color.parseColor("#666666"));
				break;
			case 1: // orange, path
				paint.setStrokeWidth(6);
				paint.setColor(Color.parseColor("#ff8866"));
				break;
			case 2: // green
				paint.setColor(Color.rgb(40, 180, 99));
				paint.setStrokeWidth(6);
				break;
			case 3: // yellow, base
				paint.setStrokeWidth(2);
				paint.setColor(Color.rgb(250, 180, 0));
				break;
			case 4: // green
				paint.setStrokeWidth(2);
				paint.setColor(Color.parseColor("#44FF44"));
				break;
			case 5: // red
				paint.setStrokeWidth(2);
				paint.setColor(Color.parseColor("#FF4444"));
				break;
			case 6:
				paint.setStrokeWidth(2);
				paint.setColor(Color.parseColor("#AAAAAA"));
				break;
		}
	}

	/**
	 * Draws orange lines from the chosen cell to each cell the AI reports as reachable, with a
	 * filled dot and an outer ring at each target.
	 */
	public void highLight(int fromCellId, boolean redraw) {
		setLineColor(1);
		ArrayList<Integer> canMovePathFrom;
		canMovePathFrom = AI.shared().getCandidateCellToMove(fromCellId, currentState, redraw);
		for (int i = 0; i < canMovePathFrom.size(); i++) {
			canvas.drawLine(( float ) cellLoc[fromCellId][0], ( float ) cellLoc[fromCellId][1],
					( float ) cellLoc[canMovePathFrom.get(i)][0], ( float ) cellLoc[canMovePathFrom.get(i)][1],
					paint);
			// The fill style is switched back to stroke before the ring and before the next line,
			// since the paint is shared.
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(( float ) cellLoc[canMovePathFrom.get(i)][0],
					( float ) cellLoc[canMovePathFrom.get(i)][1], ( float ) (cellH * 0.7), paint);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(( float ) cellLoc[canMovePathFrom.get(i)][0],
					( float ) cellLoc[canMovePathFrom.get(i)][1], ( float ) cellH, paint);
		}
		// The bitmap was drawn in place, so the view must be invalidated to show it.
		drawingImageView.invalidate();
	}

	/**
	 * Clears the canvas and redraws the board lines at width 6, wiping any highlight.
	 */
	public void normalizeHighLight() {
		setLineColor(0);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		paint.setStrokeWidth(6);
		for (int i = 0; i < lines.length; i++)
			canvas.drawLine(( float ) lines[i][0], ( float ) lines[i][1], ( float ) lines[i][2],
					( float ) lines[i][3], paint);
		// Clearing also erased the counters, so they are drawn again.
		setStatus(0, 0);
	}

	/**
	 * Fades the view from opaque to transparent over 100 or 1000 ms and only then removes it from
	 * its cell.
	 */
	private void fadeOutAndHideImage(final LinearLayout cell, final View v, boolean isFaster) {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(isFaster ? 100 : 1000);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				cell.removeView(v);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		v.startAnimation(fadeOut);
	}
	
	/**
	 * Holder for one segment's parameters; animateMove records the segment in progress in atMove.
	 */
	class AnimatedGutiInfo {
		int playerId, fromId, toId, moveIndex;
		String[] paths;
		ImageView fireIcon;
		boolean fasterMove;
		View oldView;
	}
	
	private AnimatedGutiInfo atMove = new AnimatedGutiInfo();
	private AnimatedGutiInfo atFade = new AnimatedGutiInfo();

	/**
	 * One frame per call: clear, redraw counters and lines, advance the point, draw the trail and
	 * the foot icon, then schedule the next frame until animationStep frames have run.
	 */
	private void animateLine(final int playerId, final View oldView, final int to, final String[] paths, final int moveIndex,
							 final boolean fasterMove) {

		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		setStatus(0, 0);
		// drawEmptyGuti leaves the paint on the outline colour, so the board colour is set after
		// setStatus and before drawing lines.
		setLineColor(0);
		for (int i = 0; i < lines.length; i++)
			canvas.drawLine(( float ) lines[i][0], ( float ) lines[i][1], ( float ) lines[i][2],
					( float ) lines[i][3], paint);

		if (currentStep < animationStep) {
			// The point advances by the per-frame increment; the int cast drops fractions on each
			// step.
			fromX = ( int ) (fromX + incrementX);
			fromY = ( int ) (fromY + incrementY);
			canvas.drawLine(fromX, fromY, toX, toY, paint);

			// The icon is offset by half its size so it is centred on the moving point.
			canvas.drawBitmap(fireIcon, fromX - fireIcon.getWidth() / 2, fromY - fireIcon.getHeight() / 2, null);
			drawingImageView.invalidate();

			// Each later frame runs 10 ms after the previous one on the handler's thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					currentStep++;
					animateLine(playerId, oldView, to, paths, moveIndex, fasterMove);
				}
			}, 10);
		} else {
			// After the last frame the piece view is placed in the target cell, which continues
			// the path.
			replaceGuti(playerId, oldView, to, paths, moveIndex, fasterMove);
		}
		System.gc();
	}

	/**
	 * Scales bm to the given size with a matrix; bm is recycled, so the caller must use only the
	 * returned bitmap.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ( ( float ) newWidth ) / width;
		float scaleHeight = ( ( float ) newHeight ) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		bm.recycle();
		return resizedBitmap;
	}
	
	/**
	 * Attaches the detached piece view to the target cell and starts the next segment, so segments
	 * run one after another.
	 */
	private void replaceGuti(int playerId, View oldView, int to, String[] paths, int moveIndex, boolean fasterMove) {
		try {
			parent.cells[to].addView(oldView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// next move in path
		moveThroughPath(playerId, paths, moveIndex + 1, fasterMove);
	}

	/**
	 * Starts one segment: stores it in atMove, sets start, target and frame count, detaches the
	 * piece view from its source cell and updates currentState before the first frame.
	 */
	private void animateMove(final int playerId, final int fromId, final int toId, final String[] paths, final int moveIndex,
							 final boolean fasterMove) {

		// get point of pickup and drop cell (view)
		try {
			atMove.playerId = playerId;
			atMove.fromId = fromId;
			atMove.toId = toId;
			atMove.paths = paths;
			atMove.moveIndex = moveIndex;
			atMove.fasterMove = fasterMove;
			
			
			fromX = ( int ) cellLoc[fromId][0];
			fromY = ( int ) cellLoc[fromId][1];
			toX = ( int ) cellLoc[toId][0];
			toY = ( int ) cellLoc[toId][1];
			animationStep = fasterMove ? 5 : 30;
			// Integer division: moving x from 100 to 400 in 30 frames gives 10 per frame; any
			// remainder is lost, and replaceGuti still puts the piece exactly in its cell.
			incrementX = ( toX - fromX ) / animationStep;
			incrementY = ( toY - fromY ) / animationStep;
			currentStep = 0;

			// detach old view (from the from cell) and update 'current state'
			atMove.oldView = parent.cells[fromId].getChildAt(0);
			parent.cells[fromId].removeAllViews();
			currentState[fromId] = 0;
			currentState[toId] = playerId;

			animateLine(playerId, atMove.oldView, toId, paths, moveIndex, fasterMove);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plays segment moveIndex of the path, or, once all segments are done, logs the final state
	 * and notifies the activity.
	 */
	private void moveThroughPath(int playerId, String[] paths, int moveIndex, boolean fasterMove) {
		if (moveIndex < paths.length) {
			// status count update
			int s[] = {0, 0};
			for (int i = 0; i < currentState.length; i++) {
				if (currentState[i] > 0) s[currentState[i] - 1]++;
			}
			// Each side starts with 16 pieces, so 16 minus the count on board is that side's lost
			// pieces.
			s[0] = 16 - s[0];
			s[1] = 16 - s[1];

			// A segment is "from,to" for a step or "from,captured,to" for a jump.
			String[] path = paths[moveIndex].split(",");

			try {
				if (path.length == 2) {
					// move
					animateMove(playerId, Integer.parseInt(path[0]), Integer.parseInt(path[1]), paths, moveIndex
							, false);
					Util.shared().playSound(parent, isSoundOn, 0);
				} else if (path.length == 3) {
					// Jumps always animate in 5 frames; only the capture fade uses the caller's
					// speed flag.
					animateMove(playerId, Integer.parseInt(path[0]), Integer.parseInt(path[2]), paths, moveIndex,
							true);
					Util.shared().playSound(parent, isSoundOn, 1);

					// fade out in capture cell
					int capturedGuti = Integer.parseInt(path[1]);
					fadeOutAndHideImage(parent.cells[capturedGuti], parent.cells[capturedGuti].getChildAt(0),
							fasterMove);


					// The captured piece was still counted in s, so its owner's lost count is
					// raised before the cell is emptied; with 16 pieces on board, s starts at 0
					// and becomes 1.
					s[currentState[capturedGuti] - 1]++;
					currentState[capturedGuti] = 0;
					setStatus(s[0], s[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Player 1 reports player 2's lost count and any other id reports player 1's.
			statusCount = playerId == 1 ? s[1] : s[0];
		} else {
			// add move to log handler
			logMoveHandler.addNewMove(currentState, playerId);

			// update undo redo
			updateUndoRedo();

			// whole path done, notify parent
			parent.onGutiMoved(statusCount);
		}
	}

	/**
	 * Entry point for a move string of segments separated by ";", possibly with a leading ";".
	 */
	public void completeMove(int playerId, String mv, boolean isOnline, boolean checkOpponent) {
		// for starting game add a blank/dummy 'zero step' initial move
		if (logMoveHandler.isEmpty()) {
			// The first logged entry is the starting position, so undo can go back to before the
			// first move.
			logMoveHandler.addNewMove(currentState, parent.getCurrentPlayerId());
		}

		// A leading ";" is dropped so split does not yield an empty first segment.
		mv = mv.isEmpty() ? "" : mv.startsWith(";") ? mv.substring(1) : mv;

		statusCount = 0;
		try {
			String[] paths = mv.split(";");
			// Single-segment moves are passed to the learner with the state before the move is
			// applied.
			if ((!isOnline || checkOpponent) && paths.length == 1) {
				// learn this single-step move
				Learn.shared().learn(mv, currentState);
			}

			// The faster capture fade is used only for an opponent move in an online game.
			moveThroughPath(playerId, paths, 0, checkOpponent & isOnline);
		} catch (Exception e) {
		}
	}

	/**
	 * The bars share the row by layout weight, remaining and total - remaining; total 30 and
	 * remaining 12 give 12 and 18. remaining should stay between 0 and total.
	 */
	public void setCounter(int total, int remaining) {
		countDown.setText(remaining + "");
		LinearLayout.LayoutParams countDownParams = ( LinearLayout.LayoutParams ) countDownView.getLayoutParams();
		LinearLayout.LayoutParams countUpParams = ( LinearLayout.LayoutParams ) countUpView.getLayoutParams();
		countDownParams.weight = remaining;
		countDownView.setLayoutParams(countDownParams);
		countUpParams.weight = total - remaining;
		countUpView.setLayoutParams(countUpParams);
	}

	// draws 2 rows of 4 circles, the first ones (by running index from 'from') filled with color 'fillColor'
	private void drawEmptyGuti(float x, float y, float r, int from, int totalBlank, int fillColor) {
		// Slot numbers run on from from, so with from 8 and totalBlank 11 the first three slots of
		// this group take fillColor and the other five the empty colour.
		for (int i = 0; i < 2; i++) {
			float circleX = x;
			for (int j = 0; j < 4; j++) {
				paint.setStyle(Paint.Style.FILL);
				if (from++ < totalBlank) setLineColor(fillColor);
				else setLineColor(3);
				canvas.drawCircle(circleX, y, r, paint);
				paint.setStyle(Paint.Style.STROKE);
				setLineColor(6);
				canvas.drawCircle(circleX, y, r, paint);

				circleX = ( float ) ( circleX + cellW * 1.2 );
			}
			y = ( float ) ( y + cellH * 1.35 );
		}
	}

	/**
	 * Draws each player's lost pieces as 16 slots in two groups of eight: player 2 at the top in
	 * red, player 1 at the bottom in green.
	 */
	public void setStatus(int p1, int p2) {
		int[] s = {0, 0};
		for (int i = 0; i < currentState.length; i++) {
			if (currentState[i] > 0) s[currentState[i] - 1]++;
		}
		// The arguments are replaced by counts from currentState; for example 13 player-1 pieces
		// on the board give p1 = 3.
		p1 = 16 - s[0];
		p2 = 16 - s[1];

		try {
			// The numeric labels are hidden because the counts are drawn as slots.
			p1c.setVisibility(View.INVISIBLE);
			p2c.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}

		float x = ( float ) (cellW / 2.f);
		float y = ( float ) (cellH * 8.f);

		drawEmptyGuti(x, y, ( float ) (cellW / 2.f) - 4, 0, p2, 5);
		// The right-hand group starts at slot 8, so it fills only when more than eight pieces are
		// lost.
		drawEmptyGuti(( float ) (cellW * 18.5f), ( float ) (cellH * 8f), ( float ) (cellW / 2.f) - 4, 8, p2, 5);
		drawEmptyGuti(( float ) (cellW * 1.5f), ( float ) (cellH * 33.25f), ( float ) (cellW / 2.f) - 4, 0, p1, 4);
		drawEmptyGuti(( float ) (cellW * 17.5f), ( float ) (cellH * 33.25f), ( float ) (cellW / 2.f) - 4, 8, p1, 4);
	}

	/**
	 * Joins all 37 cell values with commas and drops the leading comma, giving a string such as
	 * "0,1,2,...".
	 */
	public String getCurrentState() {
		String s = "";
		for (int i = 0; i < currentState.length; i++)
			s += "," + currentState[i];
		return s.substring(1);
	}
}
