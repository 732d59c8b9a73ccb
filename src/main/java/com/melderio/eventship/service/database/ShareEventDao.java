/*
 * Reads and writes ShareEvent records in the SQLite table share_event, turning each ShareEvent
 * into ContentValues or back from a Cursor through TableEntityHelper and reaching the database
 * through a shared DatabaseHelper. One instance is kept in a static field, and getInstance must
 * run before any data method, since that is what sets dbHelper. Each data method is synchronized
 * on the instance, logs its start and end, catches every exception and returns a default (-1, 0 or
 * null) instead of throwing. Rows are matched on the event_id column, and the batch methods commit
 * only when their whole loop finishes without an exception.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.ShareEvent;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;

//分享事件表shareevent数据库操作类

public class ShareEventDao {
	private static final String logTag = ShareEventDao.class.getSimpleName();
	private static ShareEventDao instance = null;
	/**
	 * Static, yet set by the constructor, so all callers share the helper of whichever Context
	 * built the current instance.
	 */
	private static DatabaseHelper dbHelper = null;

	private ShareEventDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * A new instance is built only when one of the two statics is null, as on the first call or
	 * after release; otherwise the passed context is ignored.
	 */
	public synchronized static ShareEventDao getInstance(Context context) {
		if (instance == null || dbHelper == null)
			instance = new ShareEventDao(context);
		return instance;
	}
	
	/**
	 * Clears both statics under the class lock, so the next getInstance builds a fresh instance
	 * and helper.
	 */
	public synchronized static void release() {
		if (instance != null || dbHelper != null) {
			instance = null;
			dbHelper = null; 
		}
	}
	/**插入单行,返回插入记录的ID*/
	public synchronized long insert(ShareEvent shareEvent) {
		LogUtils.logInfo(logTag, "insert(ShareEvent shareEvent)开始执行");
		// Stays -1 when an exception is caught; SQLiteDatabase.insert also returns -1 itself when
		// the row is rejected.
		long insertRowID = -1;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(shareEvent);
			insertRowID = db.insert("share_event", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "insert(ShareEvent shareEvent)" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "insert(ShareEvent shareEvent)结束执行");
		}
		return insertRowID;
	}

	/**批量插入*/
	public synchronized void insertAll(ArrayList<ShareEvent> shareEventList) {
		LogUtils.logInfo(logTag, "insert(ArrayList<ShareEvent> shareEventList)开始执行");
		SQLiteDatabase db = null;
		// A null or empty list returns at once, before the database is opened.
		if (shareEventList==null || shareEventList.size()==0)
			return;
		try {
			db = dbHelper.getWritableDatabase();
			// All inserts share one transaction: if any step throws, setTransactionSuccessful is
			// skipped and endTransaction in finally rolls back every row of the batch. A row that
			// insert rejects by returning -1 does not throw, so it does not stop the loop.
			db.beginTransaction();
			for (ShareEvent shareEvent : shareEventList) {
				db.insert("share_event", null, TableEntityHelper.toContentValues(shareEvent));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "insert(ArrayList<ShareEvent> shareEventList)" + e.toString());
		} finally {
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo(logTag, "insertinsert(ArrayList<ShareEvent> shareEventList)结束执行");
		}
	}
	
	/**更新指定数据行,返回更新的记录数*/
	public synchronized int update(ShareEvent shareEvent) {
		LogUtils.logInfo(logTag, "update(ShareEvent shareEvent)开始执行");
		int affectedRow = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(shareEvent);
			// The key comes from the converted values, so the row updated is the one whose
			// event_id equals the object's own; with no such row the result is 0.
			affectedRow = db.update("share_event", values, "event_id = ? ", new String[]{values.getAsString("event_id")});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "update(ShareEvent shareEvent)" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "update(ShareEvent shareEvent)结束执行");
		}
		return affectedRow;
	}
	
	/**更新指定条件数据,返回更新的记录数 */
	public synchronized int updateWhere(ContentValues values, String[] columnName, String[] whereArgs) {
		LogUtils.logInfo(logTag, "update(ContentValues values, String[] columnName, String[] whereArgs)开始执行");
		int affectedRow = 0;
		// Arrays of different length return 0 without touching the database. Two empty arrays pass
		// this check, then columnName[-1] throws, which is caught, so the result is still 0.
		if (columnName.length != whereArgs.length)
			return affectedRow;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			int columnSize = columnName.length;
			// Joins every column but the last with " and ", then adds the last; for {"a","b"} the
			// clause is "a = ? and b = ?", and whereArgs bind in the same order.
			for (int i = 0; i < columnSize - 1; i++) {
				sb.append(columnName[i]).append(" = ?");
				sb.append(" and ");
			}  
			sb.append(columnName[columnSize - 1]).append(" = ?");
			affectedRow = db.update("share_event", values, sb.toString(), whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "update(ContentValues values, String[] columnName, String[] whereArgs)" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "update(ContentValues values, String[] columnName, String[] whereArgs)结束执行");
		}
		return affectedRow;
	}
	
	/**更新或插入*/
	public synchronized void insertOrUpdate(ShareEvent shareEvent) {
		LogUtils.logInfo(logTag, "insertOrUpdate(ShareEvent shareEvent)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(shareEvent);
			// Looks for an existing row with the same event_id: a match leads to update, none to
			// insert.
			cursor = db.query("share_event", new String[] { "event_id" }, "event_id = ?", new String[] { values.getAsString("event_id") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
				db.update("share_event", values, "event_id = ?", new String[] { values.getAsString("event_id") });
			else
				db.insert("share_event", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "insertOrUpdate(ShareEvent shareEvent)" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "insertOrUpdate(ShareEvent shareEvent)结束执行");
		}
	}
	
	/**批量更新或插入*/
	public synchronized void insertOrUpdateAll(ArrayList<ShareEvent> shareEventList) {
		LogUtils.logInfo(logTag, "insertOrUpdate(ArrayList<ShareEvent> shareEventList)开始执行");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		if (shareEventList==null || shareEventList.size()==0)
			return;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = null;
			for (ShareEvent shareEvent : shareEventList) {
				values = TableEntityHelper.toContentValues(shareEvent);
				// Closes the cursor from the previous item before querying again, so at most one
				// stays open; the last one is closed in finally.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				cursor = db.query("share_event", new String[] { "event_id" }, "event_id = ?", new String[] { values.getAsString("event_id") }, null, null, null);
				if (cursor != null && cursor.getCount() > 0)
					db.update("share_event", values, "event_id = ?", new String[] { values.getAsString("event_id") });
				else
					db.insert("share_event", null, values);
			}
			// Reached only when every item's query and write ran without throwing; otherwise
			// endTransaction undoes the whole batch.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "insertOrUpdate(ArrayList<ShareEvent> shareEventList)" + e.toString());
		} finally {
			if (db != null)
				db.endTransaction();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "insertOrUpdate(ArrayList<ShareEvent> shareEventList)结束执行");
		}
	}
	
	/**删除单行记录 */
	public synchronized int delete(long id) {
		LogUtils.logInfo(logTag, "delete(long id)开始执行");
		int affectedRow = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The id is bound as its decimal string and compared with event_id.
			affectedRow = db.delete("share_event", "event_id = ?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "delete(long id)" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "delete(long id)结束执行");
		}
		return affectedRow;
	}
	
	/**根据IDs删除多行记录,返回删除记录数 */
	public synchronized int deleteByIds(long[] ids) {
		LogUtils.logInfo(logTag, "delete(long[] ids)开始执行");
		int affectedRow = 0;
		if (ids==null || ids.length==0) 
			return affectedRow;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			String[] strArr = new String[ids.length];
			// Builds one placeholder per id; for {3, 7} the loop gives "?,?," and deleteCharAt
			// trims it to "?,?", so the clause is "event_id in(?,?)" with args {"3","7"}.
			for (int i=0, len=ids.length; i<len; i++) {
				sb.append('?').append(',');
				strArr[i] = String.valueOf(ids[i]);
			}
			sb.deleteCharAt(sb.length() - 1);
			db.beginTransaction();
			affectedRow = db.delete("share_event", "event_id in("+sb.toString()+")", strArr);
			db.setTransactionSuccessful();
			// Returning here still runs finally, which ends the transaction already marked
			// successful, so the delete is committed.
			return affectedRow;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "delete(long[] ids)" + e.toString());
		} finally {
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo(logTag, "delete(long[] ids)结束执行");
		}
		return affectedRow;
	}

	/**根据日期删除事件,左右闭区间*/
	public synchronized int deleteByDate(String fromDate, String untilDate) {
		LogUtils.logInfo(logTag, "deleteByDate(String fromDate, String untilDate)开始执行");
		int affectedRow = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Both bounds are inclusive and compared through SQLite date(); an argument date()
			// cannot parse becomes NULL, the comparison is not true, and no row is deleted.
			String where = "date(?) <= date(startdate) AND date(startdate) <= date(?)";
			affectedRow = db.delete("share_event", where, new String[] { fromDate, untilDate });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "deleteByDate(String fromDate, String untilDate)" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "deleteByDate(String fromDate, String untilDate)结束执行");
		}
		return affectedRow;
	}
	
	/**删除所有数据*/
	public synchronized int deleteAll() {
		LogUtils.logInfo(logTag, "deleteAll()开始执行");
		int affectedRow = 0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A where clause of "1" is true for every row, and passing it rather than null makes
			// delete return the number of rows removed.
			affectedRow = db.delete("share_event", "1", null);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "deleteAll()" + e.toString());
		} finally {
			LogUtils.logInfo(logTag, "deleteAll()结束执行");
		}
		return affectedRow;
	}

	/**根据ID查询信息,返回ShareEvent对象 */
	public synchronized ShareEvent find(long id) {
		LogUtils.logInfo(logTag, "find(long id)开始执行");
		ShareEvent shareEvent = null;
		Cursor cursor = null;
		try {
			// Reads through the writable database as well; when no row matches, moveToNext is
			// false and null is returned.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("share_event", null, "event_id = ?", new String[] { String.valueOf(id) }, null, null, null);
			if (cursor.moveToNext())
				shareEvent = TableEntityHelper.cursorToShareEvent(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "find(long id)" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "find(long id)结束执行");
		}
		return shareEvent;
	}
	
	/**根据ID列表查询信息,返回SQL查询对象列表  */
	public synchronized ArrayList<ShareEvent> findList(long[] ids) {
		LogUtils.logInfo(logTag, "findList(long[] ids)开始执行");
		Cursor cursor = null;
		ArrayList<ShareEvent> shareEvents = null;
		if (ids==null || ids.length==0)
			return shareEvents;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			String[] strArr = new String[ids.length];
			for (int i=0, len=ids.length; i<len; i++) {
				sb.append('?').append(',');
				strArr[i] = String.valueOf(ids[i]);
			}
			sb.deleteCharAt(sb.length() - 1);
			// Fetches all columns for every id in the list in one query, using the placeholders
			// built above.
			cursor = db.query("share_event", null, "event_id in("+sb.toString()+")", strArr, null, null, null);
			// No match gives null, not an empty list; the return inside try still lets finally
			// close the cursor.
			if (cursor.getCount() != 0) {
				shareEvents = new ArrayList<ShareEvent>();
				while (cursor.moveToNext())
					shareEvents.add(TableEntityHelper.cursorToShareEvent(cursor));
					
				return shareEvents;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "findList(long[] ids)" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "findList(long[] ids)结束执行");
		}
		return shareEvents;
	}
	
	/**查询所有数据列表*/
	public synchronized ArrayList<ShareEvent> findAll() {
		LogUtils.logInfo(logTag, "findAll()开始执行");
		Cursor cursor = null;
		ArrayList<ShareEvent> shareEvents = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("share_event", null, null, null, null, null, null);
			// An empty table also yields null, and finally still closes the cursor before the
			// return completes.
			if (cursor.getCount() == 0)
				return null;
			shareEvents = new ArrayList<ShareEvent>();
			while (cursor.moveToNext())
				shareEvents.add(TableEntityHelper.cursorToShareEvent(cursor));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "findAll()" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "findAll()结束执行");
		}
		return shareEvents;
	}
	
	/**获取记录(事件)数量*/
	public synchronized int getCount() {
		LogUtils.logInfo(logTag, "getCount()开始执行");
		// -1 is returned only when an exception is caught; COUNT(*) always yields exactly one row,
		// so column 0 holds the count.
		int count = -1;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Asks SQLite for COUNT(*) instead of loading rows, so no ShareEvent objects are
			// built.
			cursor = db.query("share_event", new String[] { "COUNT(*)" }, null, null, null, null, null);
			cursor.moveToNext();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "getCount()" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "getCount()结束执行");
		}
		return count;
	}
	
	/**根据日期查询事件-按startdate、begintime排序,desc为true时降序*/
	public synchronized ArrayList<ShareEvent> findByDate(String fromDate, String untilDate, boolean desc) {
		LogUtils.logInfo(logTag, "findByDate(String fromDate, String untilDate, boolean desc)开始执行");
		Cursor cursor = null;
		ArrayList<ShareEvent> shareEvents = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = null;
			// The flag only picks the sort direction; rows with the same startdate are ordered by
			// begintime in that same direction.
			if (desc)
				sql = "SELECT * FROM share_event WHERE date(?) <= date(startdate) AND date(startdate) <= date(?) ORDER BY startdate DESC,begintime DESC";
			else
				sql = "SELECT * FROM share_event WHERE date(?) <= date(startdate) AND date(startdate) <= date(?) ORDER BY startdate,begintime";
			// The two dates fill the placeholders in order: fromDate is the lower bound, untilDate
			// the upper.
			cursor = db.rawQuery(sql, new String[] { fromDate, untilDate });
			if (cursor.getCount() != 0) {
				shareEvents = new ArrayList<ShareEvent>();
				while (cursor.moveToNext())
					shareEvents.add(TableEntityHelper.cursorToShareEvent(cursor));
					// Despite its indentation, this return is outside the while loop, so it runs
					// once after every row has been added.
					return shareEvents;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(logTag, "findByDate(String fromDate, String untilDate, boolean desc)" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(logTag, "findByDate(String fromDate, String untilDate, boolean desc)结束执行");
		}
		// Reached with null when no row lies in the range or when an exception was caught.
		return shareEvents;
	}
}
