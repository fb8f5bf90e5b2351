/*
 * Holds the learn table of (board, move) pairs, each with a server score and a local myscore, and
 * runs the reads and writes that Learn issues. Each write method opens the writable database and
 * closes it afterwards, while getLearnRows leaves it open for the returned cursor. When a
 * statement fails because the learn table is missing, handleError recreates it.
 */
package com.alrorex.learn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.alrorex.helper.Config;

public class LearnedDB extends SQLiteOpenHelper {
	private String TAG="@LearnedDB";
	private static final String DB_NAME_LEARN = "SHOLOGUTI_LEARN.DB";

	private final String TABLE_LEARN = "learn";
	private final String BOARD = "board";
	private final String MOVE = "move";
	private final String SCORE = "score";
	private final String MYSCORE = "myscore";

	public LearnedDB(Context context) {
		super(context,DB_NAME_LEARN,null,Config.DATABASE_VERSION);
	}

	/**
	 * Creation and any version change both drop and recreate the table, so an upgrade discards all
	 * learned rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		try {
			db.execSQL("DROP TABLE " + TABLE_LEARN);
		} catch (Exception e) {
		}


		createLearnTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		onCreate(sqLiteDatabase);
	}

	private void createLearnTable(SQLiteDatabase db) {
		try {
			db.execSQL("create table " + TABLE_LEARN + "  (" + BOARD
					+ "  INTEGER NOT NULL," + MOVE + " VARCHAR(3) NOT NULL, "
					+ SCORE + " INTEGER NOT NULL DEFAULT 0, " + MYSCORE + " INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(" + BOARD + ", " + MOVE + "))");
		} catch (Exception e) {
		}
	}

	/**
	 * Recreates the table only when the error names a missing learn table; other errors are left
	 * to the caller.
	 */
	private void handleError(SQLiteDatabase db, Exception e) {
		String error = e.getMessage();
		if (error.contains("no such table") && error.contains(TABLE_LEARN))
			createLearnTable(db);
	}

	/**
	 * Score -1 stores myscore 1 and leaves score at its default 0; any other score fills score
	 * instead. Returns false when the insert fails, e.g. on a duplicate (board, move) key.
	 */
	public boolean insertLearnedRow(long board, String move, int score) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(BOARD, board);
		values.put(MOVE, move);
		if (score == -1)
			values.put(MYSCORE, 1);
		else
			values.put(SCORE, score);
		long row = -1;
		try {
			row = db.insert(TABLE_LEARN, null, values);
		} catch (Exception e) {
		}
		db.close();
		return row != -1;
	}

	public boolean updateLearnRow(String query) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean updated = true;
		try {
			db.execSQL(query);
		} catch (Exception e) {
			handleError(db, e);
			e.printStackTrace();
			updated = false;
		}
		db.close();
		return updated;
	}

	/**
	 * Retries the query once after handleError. The database stays open because the cursor reads
	 * from it, so the caller closes the cursor.
	 */
	public Cursor getLearnRows(String query) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(query, null);
		} catch (Exception e) {
			handleError(db, e);
			c = db.rawQuery(query, null);
		}
		return c;
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM " + TABLE_LEARN + ";";
		try {
			db.execSQL(query);
		} catch (Exception e) {
			handleError(db, e);
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Executes one statement per call in its own transaction. An error skips
	 * setTransactionSuccessful, so the statement is rolled back and the exception reaches the
	 * caller.
	 */
	public void insertMultipleRows(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			SQLiteStatement statement = db.compileStatement(sql);
			try {
				statement.execute();
			} finally {
				statement.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

}
