/*
 * Keeps the single shared state of an online match screen. It binds the layout's views, draws a
 * 37-point board onto a bitmap shown in an ImageView, and mirrors piece positions in currentState.
 * initObjects must run first, since it stores the activity and allocates lines, cellLoc and
 * currentState. drawCourt then creates the canvas and paint and fills the coordinates that
 * highLight and normalizeHighLight draw with. resetBoard loads the starting layout from AI and
 * wires each cell's click listener, which can read the cell index back from the view id.
 */
package com.alrorex.shologuti.online;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.shologuti.offline.AI;

import java.util.ArrayList;

public class Board
{
    /**
     * Created eagerly during class initialization, so the field initializers below, including
     * MY_PLAYER_ID, run at that moment.
     */
    private static Board instance = new Board();

    private String TAG = "@BoardInfo";

    public Activity activity;
    public Canvas canvas;
    public Paint paint;
    /**
     * Drawing area size in pixels, set by initObjects to 80% of the display width and 95% of its
     * height; drawCourt sizes its bitmap from these.
     */
    public double dWidth;
    public double dHeight;

    private TextView tvCountDown;
    private LinearLayout llCountDownView, llCountUpView;
    private TextView tvHints;

    private ImageView[] iconPlayers = new ImageView[2];
    private LinearLayout[] iconPlayerContainers = new LinearLayout[2];
    private TextView[] labelPlayers = new TextView[2];

    /**
     * Sixteen tally slots per player, filled from two containers of eight each; updateScore
     * colours them to show the score.
     */
    private View gutiPlayers[][] = new View[2][16];

    /**
     * Indexed 0 to 36 with the top row first; initObjects and resetBoard set each cell's view id
     * to its index so a click handler can map the view back to a board position.
     */
    public LinearLayout[] cells = new LinearLayout[37];

    /**
     * Twenty segments, each stored as x1, y1, x2, y2 in bitmap pixels, kept so normalizeHighLight
     * can redraw the board after clearing the canvas.
     */
    public double[][] lines;
    /**
     * Centre x and y of each cell in bitmap pixels, with the same index as cells and currentState.
     */
    public double[][] cellLoc;
    /**
     * 0 means empty; a positive value is a piece, drawn with the player-one icon for 1 and the
     * player-two icon for any other positive value.
     */
    public int[] currentState;

    /**
     * Its alpha is 00, so an unhighlighted container is fully transparent.
     */
    private int idleBGcolor;
    private int selectBGcolor;
    private int emptyKillColor;
    private int p1KilledColor;
    private int p2KilledColor;

    private String checkMark = "✅";
    private double cellH;
    private int emptyIcon;
    public ImageView drawingImageView;
    public int selectedGutiIcon;
    private int candidateIcon;

    /**
     * Evaluated once when the singleton is built: an opponent serial of 1 makes this player 2, and
     * any other serial makes it 1. Player ids are 1-based, so id-1 indexes the two-element view
     * arrays.
     */
    public int MY_PLAYER_ID = ((Match.shared().game.opserial == 1) ? 2 : 1);

    private ImageView btnEmoji, btnChat;

    /**
     * score[0] holds player 1's count and score[1] player 2's, whichever of them is local.
     */
    private int[] score = new int[2];

    private Board()
    {

    }

    public static Board shared()
    {
        return instance;
    }

    /**
     * Binds every view and allocates the geometry arrays. Everything runs inside one try block, so
     * a missing view throws part way through. The remaining fields, including lines, cellLoc and
     * currentState at the end, then stay unset, and only a stack trace is printed.
     */
    public void initObjects(Activity a)
    {
        activity = a;
        try
        {
            tvCountDown = activity.findViewById(R.id.countDown);
            llCountDownView = activity.findViewById(R.id.countDownView);
            llCountUpView = activity.findViewById(R.id.countUpView);
            tvHints = activity.findViewById(R.id.hints);
            iconPlayers[0] = activity.findViewById(R.id.iconPlayer1);
            iconPlayers[1] = activity.findViewById(R.id.iconPlayer2);
            iconPlayerContainers[0] = activity.findViewById(R.id.iconPlayerContainer1);
            iconPlayerContainers[1] = activity.findViewById(R.id.iconPlayerContainer2);
            labelPlayers[0] = activity.findViewById(R.id.labelPlayer1);
            labelPlayers[1] = activity.findViewById(R.id.labelPlayer2);
            LinearLayout llplayer = (LinearLayout) activity.findViewById(R.id.gutiContainer10);
            // Player one's slots 0-7 come from the first container and 8-15 from the second;
            // player two follows the same split.
            for(int i=0;i<8;i++)
                gutiPlayers[0][i] = llplayer.getChildAt(i);
            llplayer = (LinearLayout) activity.findViewById(R.id.gutiContainer11);
            for(int i=0;i<8;i++)
                gutiPlayers[0][i+8] = llplayer.getChildAt(i);
            llplayer = (LinearLayout) activity.findViewById(R.id.gutiContainer20);
            for(int i=0;i<8;i++)
                gutiPlayers[1][i] = llplayer.getChildAt(i);
            llplayer = (LinearLayout) activity.findViewById(R.id.gutiContainer21);
            for(int i=0;i<8;i++)
                gutiPlayers[1][i+8] = llplayer.getChildAt(i);
            idleBGcolor = Color.parseColor("#00444444");
            selectBGcolor = Color.parseColor("#ffdd00");
            emptyKillColor = Color.parseColor("#666666");
            p1KilledColor = Color.parseColor("#FF6666");
            p2KilledColor = Color.parseColor("#6666FF");

            cells[0] = activity.findViewById(R.id.c1_1);
            cells[1] = activity.findViewById(R.id.c1_7);
            cells[2] = activity.findViewById(R.id.c1_13);
            cells[3] = activity.findViewById(R.id.c4_4);
            cells[4] = activity.findViewById(R.id.c4_7);
            cells[5] = activity.findViewById(R.id.c4_10);
            cells[6] = activity.findViewById(R.id.c7_1);
            cells[7] = activity.findViewById(R.id.c7_4);
            cells[8] = activity.findViewById(R.id.c7_7);
            cells[9] = activity.findViewById(R.id.c7_10);
            cells[10] = activity.findViewById(R.id.c7_13);
            cells[11] = activity.findViewById(R.id.c10_1);
            cells[12] = activity.findViewById(R.id.c10_4);
            cells[13] = activity.findViewById(R.id.c10_7);
            cells[14] = activity.findViewById(R.id.c10_10);
            cells[15] = activity.findViewById(R.id.c10_13);
            cells[16] = activity.findViewById(R.id.c13_1);
            cells[17] = activity.findViewById(R.id.c13_4);
            cells[18] = activity.findViewById(R.id.c13_7);
            cells[19] = activity.findViewById(R.id.c13_10);
            cells[20] = activity.findViewById(R.id.c13_13);
            cells[21] = activity.findViewById(R.id.c16_1);
            cells[22] = activity.findViewById(R.id.c16_4);
            cells[23] = activity.findViewById(R.id.c16_7);
            cells[24] = activity.findViewById(R.id.c16_10);
            cells[25] = activity.findViewById(R.id.c16_13);
            cells[26] = activity.findViewById(R.id.c19_1);
            cells[27] = activity.findViewById(R.id.c19_4);
            cells[28] = activity.findViewById(R.id.c19_7);
            cells[29] = activity.findViewById(R.id.c19_10);
            cells[30] = activity.findViewById(R.id.c19_13);
            cells[31] = activity.findViewById(R.id.c22_4);
            cells[32] = activity.findViewById(R.id.c22_7);
            cells[33] = activity.findViewById(R.id.c22_10);
            cells[34] = activity.findViewById(R.id.c25_1);
            cells[35] = activity.findViewById(R.id.c25_7);
            cells[36] = activity.findViewById(R.id.c25_13);

            // Replaces the resource ids with 0 to 36, so getId on a clicked cell yields its index
            // into cells, cellLoc and currentState.
            for(int i=0;i<cells.length;i++)
                cells[i].setId(i);

            btnChat = (ImageView) activity.findViewById(R.id.btnChat);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.dWidth = size.x*0.80;
            this.dHeight = size.y*0.95;
            Util.shared().printLog(TAG, dWidth + ", " +dHeight);
            selectedGutiIcon = R.drawable.foot;
            emptyIcon = R.drawable.empty;
            candidateIcon = R.drawable.candidate;
            lines = new double[20][4];
            cellLoc = new double[37][2];
            currentState = new int[37];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a fresh bitmap canvas, computes each line and cell centre, and draws the lines. Rows
     * are 5*cellH apart with cellH = dHeight/43, and columns are decWidth = w/23*5.71 apart.
     * Example: dHeight 860 and w 800 give cellH 20, rows at y 30, 130, 230 through 830, and
     * columns at x 1, about 199.6, 398.2, 596.8 and 795.4.
     */
    public void drawCourt()
    {
        Bitmap bitmap = Bitmap.createBitmap((int) this.dWidth, (int) dHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawingImageView = (ImageView) activity.findViewById(R.id.middle);
        drawingImageView.setImageBitmap(bitmap);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setLine(0);
        // Overrides the width of 8 set by setLine(0), so the initial board is drawn 4 pixels wide.
        paint.setStrokeWidth(4);
        double w = dWidth;
        cellH = dHeight/43.0;
        double startY = cellH*1.5;
        double endX = w-1.0;
        // y of the top row, reused for the diagonals and the middle column
        double topY = startY;
        lines[0] = Util.shared().getArray(1.0, startY, endX, startY);
        cellLoc[0] = new double[]{1.0, startY};
        // Horizontal step between the five columns; with w 800 it is about 198.6 pixels.
        double decWidth = w/23.0*5.71;
        cellLoc[2] = new double[]{endX, startY};
        // endX now sits one column step in from the right edge and ends the second and eighth
        // rows, which both start one step in from the left.
        endX -= decWidth;
        startY += (cellH*5);
        cellLoc[3] = new double[]{1.0+decWidth, startY};
        cellLoc[5] = new double[]{endX, startY};
        lines[1] = Util.shared().getArray(1.0+decWidth, startY, endX, startY);
        // Five full-width rows; row i has its leftmost and rightmost cells at 6+5i and 10+5i. For
        // example, i=2 stores cells 16 and 20 at y = topY + 20*cellH.
        for(int i=0;i<5;i++)
        {
            startY += (cellH*5);
            lines[2+i] = Util.shared().getArray(1.0, startY, w-1.0, startY);
            cellLoc[6+i*5] = new double[]{1.0, startY};
            cellLoc[10+i*5] = new double[]{w-1.0, startY};
        }
        startY += (cellH*5);
        cellLoc[31] = new double[]{1.0+decWidth, startY};
        cellLoc[33] = new double[]{endX, startY};
        lines[7] = Util.shared().getArray(1.0+decWidth, startY, endX, startY);
        startY += (cellH*5);
        cellLoc[34] = new double[]{1.0, startY};
        cellLoc[36] = new double[]{w-1.0, startY};
        lines[8] = Util.shared().getArray(1.0, startY, w-1.0, startY);

        // vertical lines of the central square
        double columnX = 1.0;

        int index = 9;
        // The inner verticals run from the first full-width row (topY+10*cellH) to the fifth
        // (topY+30*cellH). Each one also fixes the x of its column's cells on those two rows.
        startY = topY + cellH*5*2;
        double endY = topY + cellH*5*6;
        cellLoc[6] = new double[]{columnX, startY};
        cellLoc[26] = new double[]{columnX, endY};
        lines[index] = Util.shared().getArray(columnX, startY, columnX, endY);
        index++;
        columnX += decWidth;
        cellLoc[7] = new double[]{columnX, startY};
        cellLoc[27] = new double[]{columnX, endY};
        lines[index] = Util.shared().getArray(columnX, startY, columnX, endY);
        index++;
        columnX += decWidth;
        cellLoc[8] = new double[]{columnX, startY};
        cellLoc[28] = new double[]{columnX, endY};
        lines[index] = Util.shared().getArray(columnX, startY, columnX, endY);
        index++;
        columnX += decWidth;
        cellLoc[9] = new double[]{columnX, startY};
        cellLoc[29] = new double[]{columnX, endY};
        lines[index] = Util.shared().getArray(columnX, startY, columnX, endY);
        index++;
        columnX += decWidth;
        cellLoc[10] = new double[]{columnX, startY};
        cellLoc[30] = new double[]{columnX, endY};
        lines[index] = Util.shared().getArray(columnX, startY, columnX, endY);
        index++;

        // diagonals of the central square
        lines[index] = Util.shared().getArray(1.0, startY, w-1, endY);
        index++;
        lines[index] = Util.shared().getArray(1.0, endY, w-1, startY);
        index++;

        // diagonals from the top row
        startY = topY;
        endY = topY + cellH*5*4;
        // Runs from the top-left point down to the right end of the middle row at topY+20*cellH;
        // the next line mirrors it from that row's left end up to the top-right point.
        lines[index] = Util.shared().getArray(1.0, startY, w-1, endY);
        index++;
        lines[index] = Util.shared().getArray(1.0, endY, w-1, startY);
        index++;

        // diagonals down to the bottom row
        startY = endY;
        // Continues the pattern from the middle row down to the bottom row at topY+40*cellH.
        endY = startY + cellH*5*4;
        lines[index] = Util.shared().getArray(1.0, startY, w-1, endY);
        index++;
        lines[index] = Util.shared().getArray(1.0, endY, w-1, startY);
        // The middle column's x is 1+2*decWidth, about 398.2 for w 800, and endY is now the bottom
        // row. lines[11], the inner middle vertical, is replaced below by a full-height segment,
        // so the total stays at 20.
        columnX = 1.0 + decWidth*2;
        cellLoc[1] = new double[]{columnX, topY};
        cellLoc[35] = new double[]{columnX, endY};
        // the middle column spans the whole board
        lines[11] = Util.shared().getArray(columnX, endY, columnX, topY);

        // Runs only after every entry is set, including the replaced lines[11].
        for(int i=0;i<lines.length;i++)
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        // Interior cells take the x of a column cell and the y of a row cell computed above, so
        // these lines must come after both the row loop and the vertical section. For example,
        // cell 13 takes the middle column's x from cell 1 and its row y from cell 11.
        cellLoc[4] = new double[]{cellLoc[1][0], cellLoc[3][1]};
        cellLoc[12] = new double[]{cellLoc[7][0], cellLoc[11][1]};
        cellLoc[13] = new double[]{cellLoc[1][0], cellLoc[11][1]};
        cellLoc[14] = new double[]{cellLoc[9][0], cellLoc[11][1]};
        cellLoc[17] = new double[]{cellLoc[7][0], cellLoc[16][1]};
        cellLoc[18] = new double[]{cellLoc[1][0], cellLoc[16][1]};
        cellLoc[19] = new double[]{cellLoc[9][0], cellLoc[16][1]};
        cellLoc[22] = new double[]{cellLoc[7][0], cellLoc[21][1]};
        cellLoc[23] = new double[]{cellLoc[1][0], cellLoc[21][1]};
        cellLoc[24] = new double[]{cellLoc[9][0], cellLoc[21][1]};
        cellLoc[32] = new double[]{cellLoc[1][0], cellLoc[31][1]};
    }

    /**
     * Sets stroke width and colour for a style code: type 0 is the board line style and type 1 the
     * highlight style used by highLight. An unknown code leaves paint unchanged. The paint style
     * (fill or stroke) is not touched, so callers set it themselves.
     */
    public void setLine(int type)
    {
        switch (type)
        {
            case 0:
                paint.setStrokeWidth(8);
                paint.setColor(Color.parseColor("#666666"));
                break;
            case 1:
                paint.setStrokeWidth(6);
                paint.setColor(Color.parseColor("#ff8866"));
                break;
            case 2:
                paint.setColor(Color.rgb(40, 180, 99));
                paint.setStrokeWidth(6);
                break;
            case 3:
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(250, 180, 0));
                break;
            case 4:
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(30, 30, 30));
                break;
            case 5:
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(230, 230, 230));
                break;
            case 6:
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(0, 0, 0));
                break;
        }
    }

    /**
     * newStatus is the id (1 or 2) of the player to move; that player's container is highlighted
     * and their label gets the check mark. Example: with MY_PLAYER_ID 2 and newStatus 1, label 1
     * shows the local text and label 0 shows the opponent's name with the mark.
     */
    public void updateTurnStatus(int newStatus)
    {
        // Both containers are reset first, so only the mover stays highlighted.
        iconPlayerContainers[0].setBackgroundColor(idleBGcolor);
        iconPlayerContainers[1].setBackgroundColor(idleBGcolor);

        String meTxt = Util.shared().countryCodeToEmoji(Config.USER_COUNTRY)+" Me";
        String oppName = Util.shared().countryCodeToEmoji(Match.shared().game.opcountry)+" "+Match.shared().game.opname;
        if(newStatus == MY_PLAYER_ID)
        {
            iconPlayerContainers[newStatus-1].setBackgroundColor(selectBGcolor);
            labelPlayers[newStatus-1].setText(checkMark+" "+meTxt);
            // Picks the slot that is not the local player's.
            labelPlayers[(MY_PLAYER_ID == 1) ? 1 : 0].setText(oppName);
        }
        else
        {
            labelPlayers[MY_PLAYER_ID-1].setText(meTxt);
            labelPlayers[newStatus-1].setText(oppName+" "+checkMark);
            iconPlayerContainers[newStatus-1].setBackgroundColor(selectBGcolor);
        }
    }

    /**
     * Redraws both tally rows from score. The local row is found from MY_PLAYER_ID and the
     * opponent's row from opserial, and each row gets its own fill colour.
     */
    public void updateScore()
    {
        int myScore = (MY_PLAYER_ID == 1) ? score[0] : score[1];
        for(int i=0;i<16;i++)
        {
            // The first myScore slots are coloured. A score of 3 colours slots 0 to 2 and greys 3
            // to 15. A score of 16 or more colours all of them.
            if(myScore > i)
                gutiPlayers[MY_PLAYER_ID-1][i].setBackgroundColor(p1KilledColor);
            else
                gutiPlayers[MY_PLAYER_ID-1][i].setBackgroundColor(emptyKillColor);
        }
        int opScore = (MY_PLAYER_ID == 1) ? score[1] : score[0];
        for(int i=0;i<16;i++)
        {
            if(opScore > i)
                gutiPlayers[ Match.shared().game.opserial-1][i].setBackgroundColor(p2KilledColor);
            else
                gutiPlayers[Match.shared().game.opserial-1][i].setBackgroundColor(emptyKillColor);
        }
    }

    /**
     * The piece image's id is set to the player number, not the cell index; resetBoard calls this
     * only for occupied cells.
     */
    private void addImageToCell(int index)
    {
        ImageView iv = new ImageView(activity);
        iv.setId(currentState[index]);
        iv.setImageResource((currentState[index] == 1) ? (R.drawable.p1_icon) : (R.drawable.p2_icon));
        cells[index].addView(iv);
    }

    /**
     * Reloads INIT_STATE, rebuilds every cell's contents, reattaches the listener, and then zeroes
     * both scores. INIT_STATE must hold at least 37 comma-separated items, and only the first
     * character of each is read as a digit: "2" gives 2, and "0" leaves the cell empty.
     */
    public void resetBoard(View.OnClickListener listener)
    {
        String[] chunks = AI.shared().INIT_STATE.split(",");
        for(int i=0;i<37;i++)
            currentState[i] = chunks[i].charAt(0)-'0';
        for(int i=0;i<cells.length;i++)
        {
            // Clearing first stops a repeated reset from stacking piece images.
            cells[i].removeAllViews();
            if(currentState[i] > 0)
                addImageToCell(i);
            cells[i].setClickable(true);
            // Ids are set again here so the listener's getId lookup also holds after a previous
            // game.
            cells[i].setId(i);
            cells[i].setOnClickListener(listener);
        }
        setStatus(0, 0);
    }

    public void setStatus(int playerA, int playerB)
    {
        score[0] = playerA;
        score[1] = playerB;
        updateScore();
    }

    /**
     * Draws, in the type-1 style, a line from the selected cell to each candidate that AI returns,
     * plus a filled dot of radius 0.7*cellH and a ring of radius cellH at the candidate. These
     * marks pile up on the canvas until normalizeHighLight clears it.
     */
    public void highLight(int index, boolean showEmpties)
    {
        setLine(1);
        ArrayList<Integer> cellToMove = AI.shared().getCandidateCellToMove(index, currentState, showEmpties);
        for(int i=0;i<cellToMove.size();i++)
        {
            canvas.drawLine((float) cellLoc[index][0], (float) cellLoc[index][1], (float) cellLoc[cellToMove.get(i)][0], (float) cellLoc[cellToMove.get(i)][1], paint);
            // Fill is switched on only for the dot, then switched back to stroke so the next line
            // and the ring are drawn as outlines.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float) cellLoc[cellToMove.get(i)][0], (float) cellLoc[cellToMove.get(i)][1], (float) (cellH*0.7), paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((float) cellLoc[cellToMove.get(i)][0], (float) cellLoc[cellToMove.get(i)][1], (float) cellH, paint);
        }
        // Drawing into the bitmap does not refresh the ImageView by itself, so it is invalidated
        // here.
        drawingImageView.invalidate();
    }

    /**
     * Erases all marks by clearing the canvas to transparent and redrawing the stored lines, then
     * resets the icon of each occupied cell. It expects child 0 of each occupied cell to be an
     * ImageView, as addImageToCell creates.
     */
    public void normalizeHighLight(int index, int cellNumber)
    {
        setLine(0);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for(int i=0;i<lines.length;i++)
            canvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2], (float) lines[i][3], paint);
        drawingImageView.invalidate();
        for(int i=0;i<cells.length;i++)
        {
            if(currentState[i] > 0)
            {
                ImageView iv = (ImageView) cells[i].getChildAt(0);
                iv.setImageResource((currentState[i] == 1) ? (R.drawable.p1_icon) : (R.drawable.p2_icon));
            }
        }
    }

    public void showHints(boolean gutiSelected)
    {
        if(!gutiSelected)
            tvHints.setText("Tap on your guti to select");
        else
            tvHints.setText("Tap on a valid empty place to move");
    }

    /**
     * Shows val and splits the bar between the countdown and count-up views by layout weight, val
     * against 60-val. Example: val 45 gives weights 45 and 15, so the countdown part takes three
     * quarters.
     */
    public void setCounter(int val)
    {
        tvCountDown.setText(val+"");
        LinearLayout.LayoutParams countDownParam = (LinearLayout.LayoutParams) llCountDownView.getLayoutParams();
        LinearLayout.LayoutParams countUpParam = (LinearLayout.LayoutParams) llCountUpView.getLayoutParams();
        countDownParam.weight = (float) val;
        llCountDownView.setLayoutParams(countDownParam);
        countUpParam.weight = (float) (60-val);
        llCountUpView.setLayoutParams(countUpParam);
    }

}
