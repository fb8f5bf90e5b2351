/*
 * Keeps string key/value pairs and chat messages in a local SQLite database. Every data method
 * opens the writable database and tries its statement. If that throws, it hands the exception to
 * handleError, which may recreate a missing table, and then retries once. Methods that return a
 * Cursor leave closing it to the caller. A version change in onUpgrade drops and rebuilds both
 * tables, so stored rows do not survive it.
 */
package com.alrorex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DB_NAME ="SHOLOGUTI.DB";
	private String TAG="@DatabaseHelper";
	public final String TABLE_KEY_VALUE = "key_value_pairs", TABLE_MESSAGE="message_table";
	/**
	 * AT holds the insert time in epoch milliseconds, and getMessageByPlayerId filters on it.
	 */
	public final String KEY = "keyname", VALUE = "itemvalue", AT="_at";
	public final String MESSAGE="_message";
	public final String SENDER="_sender";
	public final String RECIPIENT="_recipient";
	public final String ID="_id";
	/**
	 * insertMessage stores the caller's int here, and allMeesageRead writes 0 for every row of a
	 * sender.
	 */
	public final String IS_READ="_isread";


	public DatabaseHelper(Context context) {
		// Raising Config.DATABASE_VERSION triggers onUpgrade, which wipes both tables.
		super(context, DB_NAME, null, Config.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// DROP TABLE has no IF EXISTS, so it throws on a fresh database; the empty catch lets
			// the create steps still run.
			db.execSQL("DROP TABLE " + TABLE_KEY_VALUE);
		}catch (Exception e){

		}
		try {
			db.execSQL("DROP TABLE " + TABLE_MESSAGE);
		}catch (Exception e){

		}
		createKeyValueTable(db);
		createMessageTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int DATABASE_VERSION_OLD, int DATABASE_VERSION_NEW) {
		// Both version numbers are ignored, so any upgrade rebuilds from scratch and loses all
		// rows.
		onCreate(sqLiteDatabase);
	}
	private void createKeyValueTable(SQLiteDatabase db){
		try {
			// The key column has no unique constraint, so the same key can appear in several rows.
			db.execSQL("create table " + TABLE_KEY_VALUE + " (" + KEY + " TEXT, " + VALUE + " TEXT)");
		}catch (Exception e){

		}
	}
	private void createMessageTable(SQLiteDatabase db){
		try {
			db.execSQL("create table " + TABLE_MESSAGE + "  ("+ID+" integer primary key autoincrement,"+SENDER+" TEXT, "+RECIPIENT+" TEXT, "+IS_READ +" INT, " + MESSAGE + " TEXT, " + AT + " LONG)");
		}catch (Exception e){

		}
	}
	// Recreates a missing table so that the failed statement can be retried
	private void handleError(SQLiteDatabase db, Exception e){
		String msg = e.getMessage();
		// The match is on substrings of SQLite's error text. Any other error leaves the schema
		// unchanged, so the caller's retry usually fails the same way.
		if(msg.contains("no such table")){
			if(msg.contains(TABLE_MESSAGE)){
				createMessageTable(db);
			}else if(msg.contains(TABLE_KEY_VALUE)){
				createKeyValueTable(db);
			}
		}
	}
	public Cursor execute(String SQL){

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor res=null;
		try {
			res=db.rawQuery(SQL,null);
		}catch (Exception e){
			handleError(db, e);
			// If the retry also throws, the exception reaches the caller.
			res=db.rawQuery(SQL,null);
		}
		return res;
	}
	public void execSQL(String SQL){

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(SQL);
		}catch (Exception e){
			handleError(db, e);
			// As in execute, a failure that persists reaches the caller.
			db.execSQL(SQL);
		}
	}
	public Boolean insertKeyValue(String key, String value)
    {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY, key);
		contentValues.put(VALUE, value);
		long c=0;
		try {
			c=db.insert(TABLE_KEY_VALUE, null, contentValues);
		}catch (Exception e){
			handleError(db, e);
			c=db.insert(TABLE_KEY_VALUE, null, contentValues);
		}
		// insert returns the new row id, or -1 when SQLite rejects the row.
		if(c==-1) {
			return false;
		}
		else
		{
			return true;
		}

	}
	
	public boolean updateValueByKey(String key, String value)
    {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY, key);
		contentValues.put(VALUE, value);
		int up=0;
		try {
			// Every row with this key is updated. The key column is rewritten with its own value.
			up=db.update(TABLE_KEY_VALUE, contentValues, KEY+"=?", new String[] {key} );
		}catch (Exception e){
			handleError(db, e);
			try {
				up = db.update(TABLE_KEY_VALUE, contentValues, KEY + "=?", new String[]{key});
			}catch (Exception ex){

			}
		}

		// When no row matched, or both attempts threw, the pair is inserted instead. The insert's
		// result is ignored, so true is returned whenever this method returns.
		if(up==0){
			insertKeyValue(key, value);
		}

		return true;
    }

	public Integer deleteDataByKey(String key)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Returns the count of rows deleted; 0 means the key was absent. If the retry after
			// handleError throws, 0 is returned as well.
			return db.delete(TABLE_KEY_VALUE,KEY+" = ?",new String[] {key});
		}catch (Exception e){
			handleError(db, e);
		}
		try {
			return db.delete(TABLE_KEY_VALUE,KEY+" = ?",new String[] {key});
		}catch (Exception e){
			return 0;
		}

	}

	public String getValueByKey(String key) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor res=null;
			try {
				// String.valueOf turns a null key into the text "null", so a null key looks up
				// rows whose key is literally "null".
				res = db.rawQuery("SELECT * FROM " + TABLE_KEY_VALUE + " WHERE " + KEY + "=?", new String[]{String.valueOf(key)});
			}catch (Exception e){
				handleError(db, e);
				res = db.rawQuery("SELECT * FROM " + TABLE_KEY_VALUE + " WHERE " + KEY + "=?", new String[]{String.valueOf(key)});
			}
			if (res.getCount() > 0) {
				res.moveToNext();
				// Column 1 is VALUE, because SELECT * follows the creation order keyname,
				// itemvalue. With duplicate keys, only the first row returned is used.
				String value = res.getString(1);
				res.close();
				return value;
			}
			res.close();
			db.close();
		}catch (Exception e){

		}
		// A missing key and any exception both yield null.
		return null;
	}


	public Boolean insertMessage(String sender, String recipient, String message, int isread)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(SENDER, sender);
		contentValues.put(RECIPIENT, recipient);
		contentValues.put(MESSAGE, message);
		contentValues.put(IS_READ, isread);
		contentValues.put(AT, System.currentTimeMillis());
		long result=0;
		try {
			// insertOrThrow makes a missing table raise an exception so that handleError sees it.
			// The retry uses insert, which signals failure by returning -1.
			result=db.insertOrThrow(TABLE_MESSAGE, null, contentValues);
		}catch (Exception e){
			handleError(db, e);
			result=db.insert(TABLE_MESSAGE, null, contentValues);
		}
		if(result==-1)
			return false;
		else
			return true;
	}

	public boolean allMeesageRead(String sender)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_READ, 0);
		int up=0;
		try {
			// Returns true only if at least one row from this sender changed.
			up=db.update(TABLE_MESSAGE, contentValues, SENDER+"=?", new String[] {sender} );
		}catch (Exception e){
			handleError(db, e);
			try {
			up = db.update(TABLE_MESSAGE, contentValues, SENDER + "=?", new String[]{sender});
			}catch (Exception e1){

			}
		}
		if(up==0)
			return false;
		else
			return true;
	}
	public Cursor getMessageByPlayerId(String pid, long days) {
		// The arithmetic is in long because days is long. Example: days=2 gives 172,800,000 ms,
		// and the cutoff is now minus that.
		long duration=days*24*60*60*1000L;
		duration=System.currentTimeMillis()-duration;
		SQLiteDatabase db = this.getWritableDatabase();
		// The cutoff is inlined as a number, while pid is bound to both placeholders. Rows come
		// oldest first.
		String SQL="SELECT * FROM " + TABLE_MESSAGE + " WHERE ("+SENDER+"=? OR "+RECIPIENT+"=?) AND "+AT+" >= "+duration+" ORDER BY "+AT;
		String[] args = new String[]{String.valueOf(pid), String.valueOf(pid)};

		Cursor res=null;
		try{
			res=db.rawQuery(SQL,args);
		}catch (Exception e){
			handleError(db, e);
			res=db.rawQuery(SQL,args);

		}
		return res;
	}
}
