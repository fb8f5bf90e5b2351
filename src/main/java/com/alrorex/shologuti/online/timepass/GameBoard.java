/*
 * Draws a 37-point board game on a bitmap shown in an ImageView and animates its moves, keeping
 * each point's occupant in currentState: 0 for empty, and 1 or 2 for a player's piece, as the
 * two-slot counters indexed by value minus 1 require. drawCourt must run before any drawing call,
 * because it creates the canvas and paint and computes the pixel position of every point and the
 * 20 board lines that later redraws reuse. A move reaches completeMove as semicolon-separated
 * segments. moveThroughPath plays them one at a time through animateMove, animateLine and
 * replaceGuti, and after the last one it logs the resulting board and reports to the dialog.
 * initCells binds the cell layouts and the sound, undo and redo buttons, and undo and redo restore
 * logged boards through updateState.
 */
package com.alrorex.shologuti.online.timepass;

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
import com.alrorex.shologuti.offline.AI;

import java.util.ArrayList;

public class GameBoard {
    private String TAG = "@GameBoard";
    private double cellW;
    private double cellH;
    private ImageView redoIcon;
    private ImageView undoIcon;
	private double fullWidth;
	private double dWidth;
	private double dHeight;
    private TextView countDown;
    private LinearLayout countDownView;
    private LinearLayout countUpView;
    private TextView p1c;
    private TextView p2c;
    private ImageView soundIcon;
    private LogMoveHandler logMoveHandler;
    private Canvas canvas;
    private ImageView drawingImageView;
    /**
     * Endpoints (x1, y1, x2, y2) of the 20 board lines, computed once in drawCourt and redrawn
     * after every canvas clear.
     */
    private double[][] lines = new double[20][4];
    /**
     * Frame count for the segment being animated; animateMove sets it to 5 when fast and 30
     * otherwise.
     */
    private int animationStep = 5;
    /**
     * currentStep, the increments and the from/to coordinates describe the single animation in
     * progress; starting another move before the chain reaches onGutiMoved would overwrite them
     * mid-flight.
     */
    private int currentStep;
    private float incrementX;
    private float incrementY;
    private float fromX;
    private float fromY;
    private int toX;
    private int toY;
    /**
     * Pixel centre of each point, filled by drawCourt; an index here is the same as the cell view
     * id and the currentState index.
     */
    private double [][] cellLoc = new double[37][2];
    /**
     * Written directly during moves and replaced wholesale on undo or redo; setStatus and the loss
     * counters read it.
     */
    public int [] currentState = new int[37];
    /**
     * A no-argument Handler posts animation frames to the Looper of the thread that built the
     * board.
     */
    private Handler mHandler = new Handler();
    private Paint paint;
    /**
     * Lost-piece count of the opponent after the latest segment, passed to onGutiMoved when the
     * path ends.
     */
    private int statusCount;
    /**
     * Marker drawn at the moving end of the animated line.
     */
    private Bitmap fireIcon;
    private boolean isSoundOn = false;
    private PlayOfflineDialog parent;

    private int cross_lines[][] = {
            {0,16}, {0,11}, {0,17},
            {1,16}, {1,11}, {1,17},
            {2,9,14}, {2,10}, {2,11,16,17}, {2,12}, {2,13,15},
            {3,9}, {3,10, 14,17}, {3,11}, {3,12,15,16}, {3,13},
            {4,9,17}, {4,10}, {4,11,14,15}, {4,12}, {4,13,16,19},
            {5,9}, {5,10,15,18}, {5,11}, {5,12,14,19}, {5,13},
            {6,9,15}, {6,10}, {6,11,18,19}, {6,12}, {6,13,14},
            {7,19}, {7,11}, {7,18},
            {8,19}, {8,11}, {8,18},
    };

    public GameBoard(PlayOfflineDialog main) {
    	this.parent = main;
    	
		Display dis = parent.getParent().getWindowManager().getDefaultDisplay();
		Point s = new Point();
		dis.getSize(s);
		
		fullWidth = s.x;
		
		// The drawing area is 80% of the screen width and 95% of its height; e.g. a 1080x1920
		// screen gives 864x1824, and since dWidth is cast to int before dividing by 10, the marker
		// becomes 86 pixels square.
		dWidth = 0.8*s.x;
		dHeight = 0.95*s.y;
		
    	fireIcon = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.foot);
    	// getResizedBitmap recycles the decoded bitmap, so only the resized copy is kept.
    	fireIcon = getResizedBitmap(fireIcon, (int)dWidth/10, (int)dWidth/10);   	
    }
    
	/**
	 * Sets stroke width and colour on the shared paint for one drawing role. It leaves the style
	 * alone, so callers switch between FILL and STROKE themselves, and an unknown role leaves the
	 * paint unchanged.
	 */
	private void setLineColor(int lineType) {
    	switch (lineType) {
    	case 0: //background lines
    		paint.setStrokeWidth(8);    	
            paint.setColor(Color.parseColor("#666666"));        	
    		break;
    	case 1:
    		paint.setStrokeWidth(6);    	
            paint.setColor(Color.parseColor("#ff8866"));
    		break;
    		
    	case 2:
    		paint.setColor(Color.rgb(40, 180, 99)); //mid-green
    		paint.setStrokeWidth(6);
    		break;
    	case 3: //empty guti spots
    		paint.setStrokeWidth(2);    	
            paint.setColor(Color.rgb(250, 180, 0));
    		break;        	
		case 4: //first player gutis
            paint.setStrokeWidth(2);    	
            paint.setColor(Color.parseColor("#44FF44"));
            break;
		case 5: //2nd player gutis
            paint.setStrokeWidth(2);    	
            paint.setColor(Color.parseColor("#FF4444"));
            break;
		case 6: //guti outline
            paint.setStrokeWidth(2);    	
            paint.setColor(Color.parseColor("#AAAAAA"));
            break;

        default:
    		 break;
    	}
    }

    /**
     * Fills the slots in board order and gives each view its own index as id, so a view's id
     * matches its position in cellLoc and currentState. The array needs exactly 37 entries,
     * because the id loop touches every slot and any extra slot would still be null.
     */
    public void initCells(LinearLayout[] cells) {
        cells[0] = (LinearLayout)parent.findViewById(R.id.c1_1);
        cells[1] = (LinearLayout)parent.findViewById(R.id.c1_7);
        cells[2] = (LinearLayout)parent.findViewById(R.id.c1_13);
        cells[3] = (LinearLayout)parent.findViewById(R.id.c4_4);
        cells[4] = (LinearLayout)parent.findViewById(R.id.c4_7);
        cells[5] = (LinearLayout)parent.findViewById(R.id.c4_10);
        cells[6] = (LinearLayout)parent.findViewById(R.id.c7_1);
        cells[7] = (LinearLayout)parent.findViewById(R.id.c7_4);
        cells[8] = (LinearLayout)parent.findViewById(R.id.c7_7);
        cells[9] = (LinearLayout)parent.findViewById(R.id.c7_10);
        cells[10] = (LinearLayout)parent.findViewById(R.id.c7_13);
        cells[11] = (LinearLayout)parent.findViewById(R.id.c10_1);
        cells[12] = (LinearLayout)parent.findViewById(R.id.c10_4);
        cells[13] = (LinearLayout)parent.findViewById(R.id.c10_7);
        cells[14] = (LinearLayout)parent.findViewById(R.id.c10_10);
        cells[15] = (LinearLayout)parent.findViewById(R.id.c10_13);
        cells[16] = (LinearLayout)parent.findViewById(R.id.c13_1);
        cells[17] = (LinearLayout)parent.findViewById(R.id.c13_4);
        cells[18] = (LinearLayout)parent.findViewById(R.id.c13_7);
        cells[19] = (LinearLayout)parent.findViewById(R.id.c13_10);
        cells[20] = (LinearLayout)parent.findViewById(R.id.c13_13);
        cells[21] = (LinearLayout)parent.findViewById(R.id.c16_1);
        cells[22] = (LinearLayout)parent.findViewById(R.id.c16_4);
        cells[23] = (LinearLayout)parent.findViewById(R.id.c16_7);
        cells[24] = (LinearLayout)parent.findViewById(R.id.c16_10);
        cells[25] = (LinearLayout)parent.findViewById(R.id.c16_13);
        cells[26] = (LinearLayout)parent.findViewById(R.id.c19_1);
        cells[27] = (LinearLayout)parent.findViewById(R.id.c19_4);
        cells[28] = (LinearLayout)parent.findViewById(R.id.c19_7);
        cells[29] = (LinearLayout)parent.findViewById(R.id.c19_10);
        cells[30] = (LinearLayout)parent.findViewById(R.id.c19_13);
        cells[31] = (LinearLayout)parent.findViewById(R.id.c22_4);
        cells[32] = (LinearLayout)parent.findViewById(R.id.c22_7);
        cells[33] = (LinearLayout)parent.findViewById(R.id.c22_10);
        cells[34] = (LinearLayout)parent.findViewById(R.id.c25_1);
        cells[35] = (LinearLayout)parent.findViewById(R.id.c25_7);
        cells[36] = (LinearLayout)parent.findViewById(R.id.c25_13);
        for (int i=0; i<cells.length; i++) {
        	cells[i].setId(i);
        }
        
        countDown = (TextView) this.parent.findViewById(R.id.countDown);
        countDownView = (LinearLayout) parent.findViewById(R.id.countDownView);
        countUpView = (LinearLayout) parent.findViewById(R.id.countUpView);
        p1c = (TextView) parent.findViewById(R.id.p1c);
        p2c = (TextView) parent.findViewById(R.id.p2c);
        soundIcon = (ImageView) parent.findViewById(R.id.soundIcon);
        String savedValue = Util.shared().getValueByKey(parent.getParent(), "SOUND_ON");
        // Sound starts on when nothing was saved; otherwise only a stored 1 means on.
        boolean soundOn = true;
        if (savedValue==null||savedValue.equals("1")) soundOn = true; else soundOn = false;
        setSound(soundOn);
        parent.findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// Toggles against the stored value, which setSound has already written as 1 or
					// 0; if the read or the comparison throws, the tap changes nothing.
					String savedValue = Util.shared().getValueByKey(parent.getParent(), "SOUND_ON");
			        setSound(!savedValue.equals("1"));
				} catch (Exception e) {
					
				}
		        
			}
		});

        // A fresh log for each initCells call; completeMove seeds it with the starting board on
        // the first move.
        logMoveHandler  = new LogMoveHandler();
        undoIcon = (ImageView) parent.findViewById(R.id.undoIcon);
        redoIcon = (ImageView) parent.findViewById(R.id.redoIcon);
        // Both icons start disabled, and updateUndoRedo switches them as the log changes.
        undoIcon.setImageResource(R.drawable.undo_disabled);
        redoIcon.setImageResource(R.drawable.redo_disabled);
        
        parent.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (logMoveHandler.canUndo()) {
					LogMove lm = logMoveHandler.undo();
					// The walk is measured against the player now on move. If the first entry
					// fetched belongs to the other player, it keeps undoing until it reaches one
					// by the current player and then takes one step more. Otherwise it undoes past
					// the current player's entries to the first one by the other player. Any
					// exception from undo ends the walk, and the last entry fetched is applied.
					if (lm.playerId!=parent.getCurrentPlayerId()) {
						try {
							while (lm.playerId != parent.getCurrentPlayerId()) lm = logMoveHandler.undo();
							lm = logMoveHandler.undo();
						} catch (Exception e) {}
					} else {
						try {
							while (lm.playerId == parent.getCurrentPlayerId()) lm = logMoveHandler.undo();
						} catch (Exception e) {}
					}
					
					// Loads the board of the entry where the walk stopped and redraws.
					updateState(lm);
				}
			}
		});
        parent.findViewById(R.id.redoButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (logMoveHandler.canRedo()) {
					LogMove lm = logMoveHandler.redo();
					// The same walk as undo, stepping forward through the log with the same player
					// rules.
					if (lm.playerId!=parent.getCurrentPlayerId()) {
						try {
							while (lm.playerId != parent.getCurrentPlayerId()) lm = logMoveHandler.redo();
							lm = logMoveHandler.redo();
						} catch (Exception e) {}
					} else {
						try {
							while (lm.playerId == parent.getCurrentPlayerId()) lm = logMoveHandler.redo();
						} catch (Exception e) {}
					}
					
					updateState(lm);
				}
			}
		});
       
    }
	/**
	 * Persists the choice as 1 or 0 under SOUND_ON and shows the matching system icon; every
	 * playSound call in moveThroughPath reads isSoundOn.
	 */
	private void setSound(boolean soundOn) {
		isSoundOn = soundOn;
        Util.shared().setKeyValue(parent.getContext(), 0, "SOUND_ON", isSoundOn?"1":"0");
        if (isSoundOn) soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        else soundIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
	}
	
	/**
	 * Copies the logged board into currentState and counts pieces per player; e.g. a state holding
	 * 14 pieces of player 1 and 16 of player 2 gives losses of 2 and 0. A failure while copying is
	 * swallowed, but the icons and the dialog's board still refresh afterwards.
	 */
	private void updateState(LogMove lm) {
		try {
			int[] p = new int[]{0,0};
			for (int i=0; i<lm.state.length; i++) {
				currentState[i] = lm.state[i];
				if (currentState[i]>0) {
					p[currentState[i]-1]++;
				}
			}
			setStatus(16-p[0], 16-p[1]);
		} catch (Exception e) {}
	
		updateUndoRedo();
		parent.updateBoard();
	}
	
	public boolean isSoundOn() {
		return isSoundOn;
	}
	
	// A new game starts with an empty move log, so undo stays within it.
	public void clearLog() {
		logMoveHandler.clearLog();
		updateUndoRedo();
	}

	/**
	 * Only swaps icon images; the button handlers check canUndo and canRedo themselves.
	 */
	private void updateUndoRedo() {
		if (logMoveHandler.canUndo()) undoIcon.setImageResource(R.drawable.undo_enabled); else undoIcon.setImageResource(R.drawable.undo_disabled);
		if (logMoveHandler.canRedo()) redoIcon.setImageResource(R.drawable.redo_enabled); else redoIcon.setImageResource(R.drawable.redo_disabled);
	}
	
    public void drawCourt(PlayOfflineDialog main) {
        // Every later draw call writes into this bitmap through canvas and needs invalidate on the
        // ImageView before it shows.
        Bitmap bitmap = Bitmap.createBitmap((int)dWidth, (int)dHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawingImageView = (ImageView) main.findViewById(R.id.middle);
        drawingImageView.setImageBitmap(bitmap);
        
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Role 0 sets width 8, but the next line lowers it to 4. This first drawing therefore uses
        // thinner lines than the redraws in normalizeHighLight and animateLine, which call
        // setLineColor(0) alone.
        setLineColor(0);
        paint.setStrokeWidth(4);        

        // The board spans 23 cell widths and 43 cell heights. Rows sit 5 cell heights apart
        // starting 1.5 down, so the ninth row lands at 41.5 of 43. With dHeight 1824, cellH is
        // about 42.4, rows step about 212 pixels and the bottom row lies near y 1760.
        cellW = dWidth/23;
        cellH = dHeight/43;
        double offsetY = cellH*1.5;
        double topY = offsetY;
        double rightX = dWidth-1;
        Util util = Util.shared();
        cellLoc[0] = new double[] {1, offsetY};
        cellLoc[2] = new double[] {rightX, offsetY};
        lines[0] = util.getArray(1, offsetY, rightX, offsetY);
        // The inner columns sit 5.71 cell widths in from each edge, and five columns 5.71 apart
        // span 22.84 of the 23 widths. With dWidth 864, cellW is about 37.6 and the inner left
        // column lies near x 215.
        double innerLeftX = cellW*5.71+1, columnX=innerLeftX, secondRowY=offsetY+cellH*5, innerRightX= dWidth - 1 - cellW*5.71;
        cellLoc[3] = new double[] {columnX, secondRowY};
        cellLoc[5] = new double[] {innerRightX, secondRowY};
        lines[1] = util.getArray(columnX, secondRowY, innerRightX, secondRowY);        
        offsetY = secondRowY;
        // Rows 2 to 6 hold five points each. This loop places each row's two end points and its
        // full-width line; the three inner points are set further down.
        for (int i=0; i<5; i++) {
            offsetY += cellH*5;
            cellLoc[6+i*5] = new double[] {1, offsetY};
            cellLoc[10+i*5] = new double[] {rightX, offsetY};
            lines[2+i] = util.getArray(1, offsetY, rightX, offsetY);
        }
        offsetY += cellH*5;
        cellLoc[31] = new double[] {innerLeftX, offsetY};
        cellLoc[33] = new double[] {rightX - cellW*5.71, offsetY};
        lines[7] = util.getArray(innerLeftX, offsetY, rightX - cellW*5.71, offsetY);
        offsetY += cellH*5;
        cellLoc[34] = new double[] {1, offsetY};
        cellLoc[36] = new double[] {rightX, offsetY};
        lines[8] = util.getArray(1, offsetY, rightX, offsetY);
        
        double upperY = topY+cellH*5*2;
        double lowerY = topY+cellH*5*6;
        columnX = 1;
        for (int i=0; i<5; i++) {
            cellLoc[6+i] = new double[] {columnX, upperY};
            cellLoc[26+i] = new double[] {columnX, lowerY};
            lines[9+i] = util.getArray(columnX, upperY, columnX, lowerY);
            columnX += cellW*5.71;
        }
        
        lines[14] = util.getArray(1, upperY, rightX, lowerY);
        lines[15] = util.getArray(1, lowerY, rightX, upperY);

        lowerY = topY + cellH*5*4;
        lines[16] = util.getArray(1, topY, rightX, lowerY);
        lines[17] = util.getArray(1, lowerY, rightX, topY);
        
        upperY = lowerY;
        lowerY = upperY + cellH*5*4;
        lines[18] = util.getArray(1, upperY, rightX, lowerY);
        lines[19] = util.getArray(1, lowerY, rightX, upperY);
      
        columnX = 1+cellW*5.71*2;
        cellLoc[1] = new double[] {columnX, topY};
        cellLoc[35] = new double[] {columnX, lowerY};
        lines[11] = util.getArray(columnX, lowerY, columnX, topY);
        
        for (int i=0; i<lines.length; i++) {
            canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);
        }
        
        // The remaining interior points take their x from a point already placed in the same
        // column and their y from one in the same row; e.g. point 4 uses point 1's x and point 3's
        // y.
        cellLoc[4] = new double[] {cellLoc[1][0], cellLoc[3][1]};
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
        
        // Draws the loss trays on the fresh board.
        setStatus(0,0);
    }

    /**
     * Marks each cell the AI helper reports as reachable from the piece at from: a line to it, a
     * filled dot of 0.7 cell heights and a ring of one cell height. It draws over whatever is
     * already on the canvas, so earlier marks stay until normalizeHighLight clears them.
     */
    public void highLight(int from, boolean forPlayerOne) {
    	this.setLineColor(1);//pick color        
    	ArrayList<Integer> loc =  AI.shared().getCandidateCellToMove(from, currentState, forPlayerOne);     	
    	
    	for (int i=0; i<loc.size(); i++) {
    		canvas.drawLine((float)cellLoc[from][0], (float)cellLoc[from][1], (float)cellLoc[loc.get(i)][0], (float)cellLoc[loc.get(i)][1], paint);            
            // setLineColor leaves the style alone, so it is switched here, and it ends on STROKE
            // so the next connecting line draws as a line.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float)cellLoc[loc.get(i)][0], (float)cellLoc[loc.get(i)][1], (float)(cellH*0.7), paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((float)cellLoc[loc.get(i)][0], (float)cellLoc[loc.get(i)][1], (float)cellH, paint);                
    	}
        
        drawingImageView.invalidate();
    }
    
    /**
     * Clears the bitmap to transparent, then redraws the lines and trays. Pieces are separate
     * views inside the cell layouts, so clearing leaves them untouched.
     */
    public void normalizeHighLight() {
    	this.setLineColor(0);//pick color        
        canvas.drawColor(0, PorterDuff.Mode.CLEAR); 
        for (int i=0; i<lines.length; i++) {
            canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);
        }
        setStatus(0,0);
    }
    
    /**
     * v is removed from its layout only when the fade ends (100 ms fast, 1000 ms otherwise).
     */
    private void fadeOutAndHideImage(final LinearLayout parent, final View v, boolean isFast) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(isFast?100:1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
           // Here parent is the layout argument, not the dialog field; v stays attached until its
           // alpha reaches 0.
           public void onAnimationEnd(Animation animation) {
                parent.removeView(v);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        
        v.startAnimation(fadeOut);
    }


    /**
     * Each call draws one frame: it clears and redraws the board and trays, advances the line's
     * start one increment toward (toX, toY), draws the marker centred there, and reposts itself 10
     * ms later.
     */
    private void animateLine(int player, final View oldView, final int to, final String[] paths, final int index, final boolean isFast) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        setStatus(0,0);
        setLineColor(0);//pick color
        for (int i=0; i<lines.length; i++) {
            canvas.drawLine((float)lines[i][0], (float)lines[i][1], (float)lines[i][2], (float)lines[i][3], paint);            
        }
        // With 30 steps, the start reaches the target on the 30th frame, about 300 ms plus drawing
        // time. The next call then only redraws the plain board before handing off to replaceGuti.
        if (currentStep<animationStep) {
            fromX = fromX+incrementX;
            fromY = fromY+incrementY;
            canvas.drawLine(fromX, fromY, toX, toY, paint);
            canvas.drawBitmap(fireIcon, fromX-fireIcon.getWidth()/2, fromY-fireIcon.getHeight()/2, null);
            drawingImageView.invalidate();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentStep++;
                    animateLine(player, oldView, to, paths, index, isFast);
                }
            },10);
        } else {
            replaceGuti(player, oldView, to, paths, index, isFast);
        }
    }
    
    /**
     * Scales each axis by the ratio of the new size to the old; e.g. a 200 pixel icon resized to
     * 86 scales by 0.43.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
				
		Matrix matrix = new Matrix();
	
		matrix.postScale(scaleWidth, scaleHeight);		
	
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		// The source is recycled, so callers must use only the returned bitmap.
		bm.recycle();
		return resizedBitmap;
	}

    /**
     * Moves the piece view into the target cell and starts the next segment. This recursion
     * through the frame callbacks is what puts the segments of a move in order.
     */
    private void replaceGuti(int player, View oldView, int to, String [] paths, int index, boolean isFast) {        
        parent.cells[to].addView(oldView);
        moveThroughPath(player, paths, index+1, isFast);        
    }
    
    /**
     * Sets up one segment, with coordinates truncated to whole pixels. A 200 pixel jump moves
     * about 6.7 pixels a frame at 30 steps and 40 pixels at 5.
     */
    private void animateMove(int player, int from, int to, String[] paths, int index, boolean isFast) {
        fromX = (int) cellLoc[from][0];
        fromY = (int) cellLoc[from][1];
        toX = (int) cellLoc[to][0];
        toY = (int) cellLoc[to][1];
        
        if (isFast) this.animationStep = 5; else this.animationStep = 30;
        incrementX = (toX - fromX)/(float)this.animationStep;
        incrementY = (toY - fromY)/(float)this.animationStep;
        this.currentStep = 0;
        // The piece is child 0 of its cell. It is detached here and carried through the animation
        // until replaceGuti adds it to the target cell.
        View oldView = parent.cells[from].getChildAt(0);
        parent.cells[from].removeAllViews();
        // currentState changes before any frame is drawn, so the board reads as moved while the
        // animation is still running.
        currentState[from] = 0;
        currentState[to] = player;        
        animateLine(player, oldView, to, paths, index, isFast);
    }

    /**
     * Handles the segment at index, then waits for replaceGuti to call back with index+1. Past the
     * last segment, it logs the final board for the moving player, refreshes undo and redo, and
     * passes statusCount to the dialog.
     */
    private void moveThroughPath(int player, String[] paths, int index, boolean isFast) {
        if (index<paths.length) {
        	// p holds each player's lost count before this segment: 16 minus their pieces on the
        	// board.
        	int[] p = new int[] {0,0};
			for (int i=0; i<37; i++) {				
				if (currentState[i]>0) {
					p[currentState[i]-1]++;
				}
			}
			p[0] = 16 - p[0]; p[1] = 16 - p[1];
        	
            String sub[] = paths[index].split(",");
            // If no animation starts, nothing calls back, so later segments and onGutiMoved are
            // not reached. This happens for a segment with other than 2 or 3 parts, or when a
            // number fails to parse before animateMove.
            try {
	            // Two parts mean from,to and three mean from,captured,to. The speed follows the
	            // segment type: a plain step animates slowly with sound 0, and a capture animates
	            // fast with sound 1.
	            if (sub.length==2) {
	                animateMove(player, Integer.parseInt(sub[0]), Integer.parseInt(sub[1]), paths, index, false);
	                Util.shared().playSound(parent.getParent(), isSoundOn, 0);
	            }
	            else if (sub.length==3) {
	                // The first frame draws at once and the rest are posted, so the captured piece
	                // starts fading and leaves currentState straight after the move begins.
	                animateMove(player, Integer.parseInt(sub[0]), Integer.parseInt(sub[2]), paths, index, true);
	                Util.shared().playSound(parent.getParent(), isSoundOn, 1);
	                int loc = Integer.parseInt(sub[1]);
	                fadeOutAndHideImage(parent.cells[loc], parent.cells[loc].getChildAt(0), true);
	                // Raises the captured owner's lost count; e.g. if player 2 had lost 3, p[1]
	                // becomes 4.
	                p[currentState[loc]-1]++;
	                currentState[loc] = 0;
	                setStatus(p[0], p[1]);
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            }
           
            // statusCount keeps the opponent's count: player 2's losses when player 1 moves,
            // otherwise player 1's.
            if (player ==1) statusCount = p[1]; else statusCount = p[0];
        } else {
        	// The board logged here already reflects every segment and capture of the move.
        	logMoveHandler.addNewMove(currentState, player);
        	updateUndoRedo();
        	parent.onGutiMoved(statusCount);
        }
    }

    /**
     * Starts a move by playerId. An empty log first gets the board as it stands before this move,
     * tagged with the dialog's current player, so the first undo has a board to return to.
     */
    public void completeMove(final int playerId, final String movement, boolean robotMode, final boolean myTurn) {
    	if (logMoveHandler.isEmpty()) {
    		logMoveHandler.addNewMove(currentState, parent.getCurrentPlayerId());
    	}
    	String path = movement;
    	// One leading semicolon is dropped before splitting; e.g. ;3,8;8,13,18 gives segments 3,8
    	// and 8,13,18. An empty movement splits into one empty segment, which starts no animation.
    	if (!path.isEmpty() && path.startsWith(";")) path = path.substring(1);
    	// Cleared so that a path splitting into no segments, such as ;;, reports 0 straight to
    	// onGutiMoved.
    	statusCount = 0;
    	try {
    		final String segments[] = path.split(";");
    		 
            if (!robotMode||myTurn) {
            	// Only single-segment moves are passed to Learn, and against the robot only the
            	// player's own.
            	if (segments.length==1) Learn.shared().learn(path, currentState);
            }
            
            // robotMode&myTurn is true only for the player's own move against the robot.
            this.moveThroughPath(playerId, segments, 0, robotMode&myTurn);
    	} catch (Exception e) {
    		
    	}
    }
    
    /**
     * Shows the remaining count and splits the bar by layout weight. Remaining time gets downTime
     * and elapsed time gets the rest; e.g. a total of 30 with 10 left gives weights 10 and 20.
     */
    public void setCounter(int totalTime, int downTime) {
        countDown.setText(""+downTime);
        LinearLayout.LayoutParams countDownParams = (LinearLayout.LayoutParams)countDownView.getLayoutParams();
        LinearLayout.LayoutParams countUpParams = (LinearLayout.LayoutParams)countUpView.getLayoutParams();
        countDownParams.weight = downTime;
        countDownView.setLayoutParams(countDownParams);
        countUpParams.weight = totalTime - downTime;
        countUpView.setLayoutParams(countUpParams);
    }
    
    /**
     * Draws a block of 8 slots in 2 rows of 4, spaced 1.2 cell widths across and 1.35 cell heights
     * down. Slot numbers run upward from from; each slot below count is filled in the player
     * colour, the others in amber, and every slot gets a grey outline.
     */
    private void drawEmptyGuti(float x, float y, float r, int from, int count, int color) {
    	float rowStartX = x;
        for (int i=0; i<2; i++) {
        	x = rowStartX;
        	for (int j=0; j<4; j++)  {  
        		paint.setStyle(Paint.Style.FILL);
        		// E.g. from 8 with count 10 fills slots 8 and 9 and leaves 10 to 15 amber.
        		if (from<count) {
        			setLineColor(color);	//player's guti
        		} else {
        			setLineColor(3);	//unallocated spots
        		}        			
        	    canvas.drawCircle(x, y, r, paint);
        	    paint.setStyle(Paint.Style.STROKE);
        	    setLineColor(6);
        	    canvas.drawCircle(x, y, r, paint);
        	    x +=  cellW*1.2;
        	    from++;
        	}
        	y +=  cellH*1.35;
        }
    }

	/**
	 * Counts each player's losses as 16 minus their pieces still in currentState. The two
	 * arguments are not read, so callers passing 0,0 still get the real counts. Slot radius is
	 * half a cell width less 4 pixels; with cellW 37.6 that is about 14.8, leaving a gap between
	 * slots 45 pixels apart.
	 */
	public void setStatus(int p1, int p2) {
		int [] onBoard = new int[]{0,0};
		for (int i=0; i<37; i++) if (currentState[i]>0) onBoard[currentState[i]-1]++;
		int p1Lost = 16 - onBoard[0];
		int p2Lost = 16 - onBoard[1];
		
        // If initCells has not bound the labels yet, the exception from hiding them is ignored.
        try {
			p1c.setVisibility(View.INVISIBLE);
			p2c.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
      
        /**
		 * Draw 8 gutis at 4 places from xy, cellW, cellH and size
		 */

        float r = (float)(cellW/2) - 4;     
        
        /**
         * top
         */
        // Top shows player 2's lost pieces and bottom player 1's, in two blocks of 8. The second
        // block passes from=8 so its slots count on from 8 to 15.
        drawEmptyGuti((float)(cellW/2), (float)(cellH*8), r, 0, p2Lost, 5);        
        drawEmptyGuti((float)(cellW*18.5), (float)(cellH*8), r, 8, p2Lost, 5);
        
        /**
         * bottom
         */
        
        drawEmptyGuti((float)(cellW*1.5), (float)(cellH*33.25), r, 0, p1Lost, 4);        
        // The bottom blocks start one cell width further in and about 33 cell heights down, below
        // the board's lower rows.
        drawEmptyGuti((float)(cellW*17.5), (float)(cellH*33.25), r, 8, p1Lost, 4);
        

	}
    
    
    

}
