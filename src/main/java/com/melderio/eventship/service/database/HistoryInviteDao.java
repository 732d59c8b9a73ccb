/*
 * Reads and writes the history_invite table, which holds one row per user id with a name and a
 * number t that findAll can sort on. A single instance holds the database helper in a static
 * field, obtained from DatabaseHelper.getInstance, and entities are turned into ContentValues and
 * back by TableEntityHelper. Every method locks the instance, catches all exceptions, logs them
 * and returns a fallback: -1 for inserts, 0 for deletes and null for finds. The batch methods wrap
 * their work in a transaction so it commits once.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.HistoryInvite;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;

public class HistoryInviteDao {
	
	private static final String TAG = HistoryInviteDao.class.getSimpleName();
	
	private static HistoryInviteDao instance = null;
	/**
	 * Null while no user is signed in; every method then throws inside its try block, which is
	 * caught, so calls simply return the fallback value.
	 */
	private static DatabaseHelper dbHelper = null;

	private HistoryInviteDao(Context context){
		dbHelper = DatabaseHelper.getInstance(context);
	}
	
	public static synchronized HistoryInviteDao getInstance(Context context) {
		// Rebuilding when dbHelper is null lets an instance created before sign-in pick up the
		// helper on a later call; a non-null but stale helper is kept until releaseInstance runs.
		if (instance == null || dbHelper == null) {
			instance = new HistoryInviteDao(context);
		}
		return instance;
	}
	
	public synchronized static void releaseInstance() {
		if (instance != null || dbHelper != null) {
			instance = null;
			dbHelper = null;
		}
	}
	
	public synchronized long insert(ContentValues values){
		long id = -1;
		LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for
			// example when this user_id already has a row.
			id = dbHelper.getWritableDatabase().insert(DatabaseHelper.HISTORY_INVITE_TABLE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
		}
		return id;
	}
	
	public synchronized long insert(HistoryInvite historyInvite){
		long id = -1;
		LogUtils.logInfo(TAG, "insert(HistoryInvite historyInvite)开始执行");
		try {
			ContentValues values = TableEntityHelper.toContentValues(historyInvite);
			id = dbHelper.getWritableDatabase().insert(DatabaseHelper.HISTORY_INVITE_TABLE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(HistoryInvite historyInvite)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "insert(HistoryInvite historyInvite)结束执行");
		}
		return id;
	}
	
	/**
	 * db.insert reports a failed row by returning -1 instead of throwing, so a duplicate user_id
	 * skips that one row and the other rows still commit together.
	 */
	public synchronized void insert(ArrayList<HistoryInvite> historyInviteList) {
		LogUtils.logInfo(TAG, "insert(ArrayList<HistoryInvite> historyInviteList)开始执行");
		SQLiteDatabase db = null;
		if (historyInviteList == null || historyInviteList.size() == 0) {
			return;
		}
		try {
			db = dbHelper.getWritableDatabase();
			// The transaction is started only after the database opened, so if opening throws, db
			// is still null and the finally block does not end a transaction that never began.
			db.beginTransaction();
			for (HistoryInvite historyInvite : historyInviteList) {
				db.insert(DatabaseHelper.HISTORY_INVITE_TABLE, null, TableEntityHelper.toContentValues(historyInvite));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(ArrayList<HistoryInvite> historyInviteList)" + e.toString());
		} finally {
			if (db != null) {
				// If an exception skipped setTransactionSuccessful, ending the transaction rolls
				// back every row inserted in this call.
				db.endTransaction();
			}
			LogUtils.logInfo(TAG, "insert(ArrayList<HistoryInvite> historyInviteList)结束执行");
		}
	}
	
	public synchronized int delete(long userId){
		int id = 0;
		LogUtils.logInfo(TAG, "delete(long id)开始执行");
		try {
			id = dbHelper.getWritableDatabase().delete(DatabaseHelper.HISTORY_INVITE_TABLE,
					"user_id = ?", 
					new String[]{String.valueOf(userId)});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "delete(long id)结束执行");
		}
		return id;
	}
	
	public synchronized int delete(long[] userIds){
		int id = 0;
		LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");
		if (userIds == null || userIds.length == 0) {
			return id;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// For userIds {5, 9, 12} the loop builds "?,?,?," and args {"5","9","12"}; removing
			// the last character gives "user_id in(?,?,?)".
			StringBuilder sb = new StringBuilder();
			String[] ids = new String[userIds.length];
			int count = 0;
			for (long i : userIds) {
				sb.append('?').append(',');
				ids[count++] = String.valueOf(i);
			}
			// Safe because the empty array returned early, so at least one "?," was appended.
			sb.deleteCharAt(sb.length()-1);
			db.beginTransaction();
			// An array longer than SQLite's limit on bound parameters makes delete throw; that is
			// caught, so 0 is returned and nothing is deleted.
			id = db.delete(DatabaseHelper.HISTORY_INVITE_TABLE,
					"user_id in(" + sb.toString() + ")",
					ids);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "delete(long[] ids)" + e.toString());
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			LogUtils.logInfo(TAG, "delete(long[] ids)结束执行");
		}
		return id;
	}
	
	public synchronized int deleteAll(){
		int id = 0;
		LogUtils.logInfo(TAG, "deleteAll()开始执行");
		try {
			// The where clause "1" matches every row and makes delete report the number of rows
			// removed rather than 0.
			id = dbHelper.getWritableDatabase().delete(
					DatabaseHelper.HISTORY_INVITE_TABLE, "1", null);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "deleteAll()结束执行");
		}
		return id;
	}
	
	public synchronized HistoryInvite find(long userId) {
		LogUtils.logInfo(TAG, "find(long id)开始执行");
		Cursor cursor = null;
		HistoryInvite historyInvite = null;
		try {
			cursor = dbHelper
					.getWritableDatabase()
					.query(DatabaseHelper.HISTORY_INVITE_TABLE, null,
							"user_id = ?",
							new String[] { String.valueOf(userId) }, null, null, null);
			// user_id is the primary key, so at most one row can match and only the first is read.
			if (cursor.moveToNext()) {
				historyInvite = TableEntityHelper.cursorToHistoryInvite(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "find(long id)" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "find(long id)结束执行");
		}
		return historyInvite;
	}
	
	public synchronized ArrayList<HistoryInvite> findAll(boolean orderByTime) {
		Cursor cursor = null;
		ArrayList<HistoryInvite> list = null;
		LogUtils.logInfo(TAG, "findAll()开始执行");
		try {
			cursor = dbHelper.getWritableDatabase().query(DatabaseHelper.HISTORY_INVITE_TABLE,
					null,
					null,
					null,
					null,
					null,
					orderByTime ? "t DESC" : null);
			// An empty table returns null rather than an empty list, so callers must check for
			// null.
			if (cursor.getCount() != 0) {
				list = new ArrayList<HistoryInvite>();
				while (cursor.moveToNext()) {
					list.add(TableEntityHelper.cursorToHistoryInvite(cursor));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findAll()" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "findAll()结束执行");
		}
		return list;
	}
}
