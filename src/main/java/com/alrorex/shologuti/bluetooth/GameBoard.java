package com.alrorex.shologuti.bluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;

import java.util.ArrayList;

/**
 * The Bluetooth game's board: draws the court under the cells of board_cells, highlights where a
 * guti may go, and plays a move path ("a,b" steps and "a,b,c" captures joined by ';') on the cells,
 * then tells SholoGutiBluetooth how many of the other side's gutis are taken.
 */
public class GameBoard {
	public int[] currentState = new int[37];
	private SholoGutiBluetooth parent;
	private PlayBluetoothActivity activity;
	private LinearLayout[] cells;
	private Canvas canvas;
	private Paint paint;
	private ImageView drawingImageView;
	private Bitmap fireIcon;
	private float[][] cellLoc = new float[37][2];
	private float cellR;
	private TextView p1c, p2c;
	private Handler mHandler = new Handler();

	// first cell of each of the 9 rows of the board (and the end)
	private static final int[] ROW_START = {0, 3, 6, 11, 16, 21, 26, 31, 34, 37};

	public GameBoard(SholoGutiBluetooth parent) {
		this.parent = parent;
	}

	public void drawCourt(PlayBluetoothActivity activity) {
		this.activity = activity;
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int w = size.x, h = (int) (size.y * 0.95);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		drawingImageView = (ImageView) activity.findViewById(R.id.middle);
		drawingImageView.setImageBitmap(bitmap);
		drawingImageView.setScaleX(1.25f); // the court image (8/10 of the board) drawn over the whole board width
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// cells sit on a grid of 5 columns and 9 rows with the outer columns 1/10 in from the bitmap's edges and
		// the rows 5/43 of its height apart, as offline/GameBoard draws the court under board_cells
		for (int r = 0; r < 9; r++) {
			int n = ROW_START[r + 1] - ROW_START[r];
			for (int k = 0; k < n; k++) {
				int col = n == 5 ? k : (r == 0 || r == 8) ? 2 * k : k + 1;
				cellLoc[ROW_START[r] + k] = new float[] {(1 + 2 * col) * w / 10f, (1.5f + 5 * r) * h / 43};
			}
		}
		cellR = h / 40f;
		fireIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.foot),
				w / 10, w / 10, false);
		p1c = (TextView) activity.findViewById(R.id.p1c);
		p2c = (TextView) activity.findViewById(R.id.p2c);
		normalizeHighLight();
	}

	public void initCells(PlayBluetoothActivity activity, LinearLayout[] cells) {
		this.cells = cells;
		int[] ids = {R.id.c1_1, R.id.c1_7, R.id.c1_13, R.id.c4_4, R.id.c4_7, R.id.c4_10, R.id.c7_1, R.id.c7_4,
				R.id.c7_7, R.id.c7_10, R.id.c7_13, R.id.c10_1, R.id.c10_4, R.id.c10_7, R.id.c10_10, R.id.c10_13,
				R.id.c13_1, R.id.c13_4, R.id.c13_7, R.id.c13_10, R.id.c13_13, R.id.c16_1, R.id.c16_4, R.id.c16_7,
				R.id.c16_10, R.id.c16_13, R.id.c19_1, R.id.c19_4, R.id.c19_7, R.id.c19_10, R.id.c19_13, R.id.c22_4,
				R.id.c22_7, R.id.c22_10, R.id.c25_1, R.id.c25_7, R.id.c25_13};
		// a cell view's id becomes its index, as the drag listener and AI.move read it; the layout id
		// is kept as its tag, so a board opened again finds the cells
		View root = activity.getWindow().getDecorView();
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (LinearLayout) root.findViewWithTag(ids[i]);
			if (cells[i] == null)
				cells[i] = (LinearLayout) activity.findViewById(ids[i]);
			cells[i].setTag(ids[i]);
			cells[i].setId(i);
		}
	}

	/** Draws the board's lines: one for every pair of neighbouring cells of the rules. */
	private void drawLines() {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.parseColor("#666666"));
		for (int i = 0; i < 37; i++)
			for (int j : AI.shared().oneStepMove[i])
				if (j > i)
					canvas.drawLine(cellLoc[i][0], cellLoc[i][1], cellLoc[j][0], cellLoc[j][1], paint);
	}

	/** The counts are those of gutis taken from each side, counted again from currentState. */
	public void setStatus(int playerA, int playerB) {
		p1c.setText("" + taken(1));
		p2c.setText("" + taken(2));
	}

	/** How many of the player's gutis are off the board. */
	private int taken(int player) {
		int left = 0;
		for (int state : currentState)
			if (state == player) left++;
		return 16 - left;
	}

	/** Marks the cells the guti on index may go to; during a capture chain only its captures. */
	public void highLight(int index, boolean capturesOnly) {
		ArrayList<Integer> targets = AI.shared().getCandidateCellToMove(index, currentState, capturesOnly);
		paint.setColor(Color.parseColor("#ff8866"));
		for (int t : targets) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(cellLoc[index][0], cellLoc[index][1], cellLoc[t][0], cellLoc[t][1], paint);
			canvas.drawCircle(cellLoc[t][0], cellLoc[t][1], cellR, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cellLoc[t][0], cellLoc[t][1], cellR * 0.7f, paint);
		}
		drawingImageView.invalidate();
	}

	public void normalizeHighLight() {
		drawLines();
		drawingImageView.invalidate();
		setStatus(0, 0);
	}

	/**
	 * Plays the path segment by segment; a leading ';' is dropped. Own moves (ownMove) are shown
	 * faster than the other device's.
	 */
	public void completeMove(int player, String path, boolean ownMove) {
		path = path.startsWith(";") ? path.substring(1) : path;
		moveThroughPath(player, path.split(";"), 0, ownMove ? 5 : 20);
	}

	private void moveThroughPath(final int player, final String[] paths, final int index, final int frames) {
		if (index >= paths.length) {
			setStatus(0, 0);
			parent.onGutiMoved(player, taken(player == 1 ? 2 : 1));
			return;
		}
		String[] p = paths[index].split(",");
		try {
			final int from = Integer.parseInt(p[0]), to = Integer.parseInt(p[p.length - 1]);
			if (p.length == 3) {
				int captured = Integer.parseInt(p[1]);
				cells[captured].removeAllViews();
				currentState[captured] = 0;
			} else if (p.length != 2) {
				throw new NumberFormatException(paths[index]);
			}
			Util.shared().playSound(activity, Config.PLAY_SOUND == 1, p.length == 3 ? 1 : 0);
			final View guti = cells[from].getChildAt(0);
			cells[from].removeAllViews();
			currentState[from] = 0;
			currentState[to] = player;
			animate(guti, player, paths, index, frames, 0);
		} catch (Exception e) {
			e.printStackTrace();
			moveThroughPath(player, paths, index + 1, frames);
		}
	}

	/** Draws the foot along the line, one frame every 10 ms, then drops the guti in its cell. */
	private void animate(final View guti, final int player, final String[] paths, final int index, final int frames,
						 final int frame) {
		String[] p = paths[index].split(",");
		int from = Integer.parseInt(p[0]), to = Integer.parseInt(p[p.length - 1]);
		drawLines();
		if (frame < frames) {
			float x = cellLoc[from][0] + (cellLoc[to][0] - cellLoc[from][0]) * frame / frames;
			float y = cellLoc[from][1] + (cellLoc[to][1] - cellLoc[from][1]) * frame / frames;
			paint.setColor(Color.parseColor("#ff8866"));
			canvas.drawLine(x, y, cellLoc[to][0], cellLoc[to][1], paint);
			canvas.drawBitmap(fireIcon, x - fireIcon.getWidth() / 2, y - fireIcon.getHeight() / 2, null);
			drawingImageView.invalidate();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animate(guti, player, paths, index, frames, frame + 1);
				}
			}, 10);
			return;
		}
		drawingImageView.invalidate();
		if (guti != null)
			cells[to].addView(guti);
		moveThroughPath(player, paths, index + 1, frames);
	}

	/** The 37 cell values joined by commas. */
	public String getCurrentState() {
		String s = "";
		for (int i = 0; i < currentState.length; i++)
			s += "," + currentState[i];
		return s.substring(1);
	}
}
