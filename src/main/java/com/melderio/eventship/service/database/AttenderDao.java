/*
 * Wraps the SQLite table "attenders" behind one shared DAO object. Each data method takes a
 * writable database from DatabaseHelper, runs one insert, update, delete, query or count, and
 * converts between Attenders objects and rows through TableEntityHelper. Each data method catches
 * any exception, logs it and returns a fallback instead of throwing: -1 or 0 for counts and ids,
 * null for lookups. Batch and some delete methods wrap their work in a transaction that commits
 * only if every step before setTransactionSuccessful finishes. Callers get the object through
 * getInstance; release drops both the object and the helper, so the next getInstance builds them
 * again.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AttenderDao 
{

	/**
	 * Log tag prefixed to the start, end and error messages each method writes through LogUtils.
	 */
	private static final String TAG = AttenderDao.class.getSimpleName();
	/**
	 * Lazily created single instance; it is reset to null by release.
	 */
	private static AttenderDao instance = null;
	/**
	 * Static, so one helper serves every method; the constructor overwrites it, and release clears
	 * it together with the instance.
	 */
	private static DatabaseHelper helper = null;
	
	private AttenderDao(Context context)
	{
		// Assigning the static field here means building a new instance also replaces the helper
		// that all later calls use.
		helper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * Lock is on the class object, while the data methods lock the instance, so these two static
	 * methods do not block a data call already running on an old instance.
	 */
	public static synchronized AttenderDao getInstance(Context context)
	{
		// Rebuilds when either field is null, which covers first use and use after release; once
		// an instance exists, the context passed on later calls is ignored.
		if(instance == null || helper == null)
		{
			instance = new AttenderDao(context);
		}
		return instance;
	}
	
	public static synchronized void release()
	{
		// Clears both fields together so the next getInstance takes the rebuild path above.
		if(instance != null || helper != null)
		{
			instance = null;
			helper = null;
		}
	}
	
	/**
	 * 往数据库添加一条参与者信息
	 * 
	 * @param values
	 *            需要插入的数据
	 * @return long _id
	 */
	public synchronized long insert(ContentValues values)
	{

		LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
		// Stays -1 if getWritableDatabase or insert throws; SQLiteDatabase.insert also returns -1
		// itself when the row cannot be inserted.
		long _id = -1;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// With a null nullColumnHack, an empty values set cannot form a valid INSERT, so such
			// a call ends with -1 rather than an empty row.
			_id = db.insert("attenders", null, values);
			return _id;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
			return _id;
		}
		finally
		{
			LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
		}
	}
	
	/**
	 * 往数据库添加一条参与者信息
	 * 
	 * @param attender
	 *            需要插入的数据
	 * @return long _id
	 */
	public synchronized long insert(Attenders attender)
	{

		LogUtils.logInfo(TAG, "insert(Attenders attender)开始执行");
		long _id = -1;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The entity is first turned into column values by TableEntityHelper; the result is
			// the new row id, or -1 on failure.
			_id = db.insert("attenders", null, TableEntityHelper.toContentValues(attender));
			return _id;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(Attenders attender)" + e.toString());
			return _id;
		}
		finally
		{
			LogUtils.logInfo(TAG, "insert(Attenders attender)结束执行");
		}
	}
	
	/**
	 * 往数据库添加多条参与者信息
	 * 
	 * @param attendersList
	 *            需要插入的数据列表
	 */
	public synchronized void insertAll(ArrayList<Attenders> attendersList)
	{

		LogUtils.logInfo(TAG, "insert(ArrayList<Attenders> attendersList)开始执行");
		// A null or empty list returns at once without touching the database or writing the end
		// log.
		if (attendersList != null && attendersList.size() != 0)
		{
			SQLiteDatabase db = null;
			try
			{
				db = helper.getWritableDatabase();
				// All inserts share one transaction; an exception inside the loop skips
				// setTransactionSuccessful, so endTransaction in the finally block rolls back
				// every row of this call.
				db.beginTransaction();
				for (Attenders attender : attendersList)
				{
					db.insert("attenders", null, TableEntityHelper.toContentValues(attender));
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "insert(ArrayList<Attenders> attendersList)" + e.toString());
			}
			finally
			{
				// db stays null if getWritableDatabase threw; in that case no transaction was
				// begun and none may be ended.
				if (db != null)
					db.endTransaction();
				LogUtils.logInfo(TAG, "insert(ArrayList<Attenders> attendersList)结束执行");
			}
		}
	}
	
	/**
	 * 更新一条参与者信息
	 * 
	 * @param values
	 *            需要更新的数据
	 * @return int 更新的行数
	 */
	public synchronized int update(ContentValues values)
	{
		LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
		// Returned unchanged when an exception occurs, so 0 means either no matching row or a
		// failure.
		int number = 0;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The row is chosen by the "id" entry inside values, so values must carry the id of an
			// existing row; all other entries become the new column values.
			number = db.update("attenders", values, "id = ?", new String[]
			{ values.getAsString("id") });
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
			return number;
		}
		finally
		{
			LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
		}
	}

	/**
	 * 更新一条参与者信息
	 * 
	 * @param attender
	 *            需要更新的对象
	 * @return int 更新的行数
	 */
	public synchronized int update(Attenders attender)
	{
		LogUtils.logInfo(TAG, "update(Attenders attender)开始执行");
		int number = 0;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The entity's own id, read back from the converted values, selects the row to
			// overwrite.
			ContentValues values = TableEntityHelper.toContentValues(attender);
			number = db.update("attenders", values, "id = ? ", new String[]
			{ values.getAsString("id") });
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "update(Attenders attender)" + e.toString());
			return number;
		}
		finally
		{
			LogUtils.logInfo(TAG, "update(Attenders attender)结束执行");
		}
	}
	
	/**
	 * 更新多条参与者信息
	 * 
	 * @param attendersList
	 *            需要更新的数据
	 * @return int 插入的条数
	 */
	public synchronized int updateAll(ArrayList<Attenders> attendersList)
	{
		LogUtils.logInfo(TAG, "update(ArrayList<Attenders> attendersList)开始执行");
		// Sum of rows changed across the list; stays 0 for a null or empty list.
		int number = 0;
		if (attendersList != null && attendersList.size() != 0)
		{
			SQLiteDatabase db = null;
			try
			{
				db = helper.getWritableDatabase();
				// One transaction covers the whole loop, so an exception on any element rolls back
				// the rows already updated in this call.
				db.beginTransaction();
				for (Attenders attender : attendersList)
				{
					ContentValues values = TableEntityHelper.toContentValues(attender);
					// Each row is matched by its own id, and the number of rows updated is counted.
					number += db.update("attenders", values, "id = ?", new String[]
					{ values.getAsString("id") });
				}
				db.setTransactionSuccessful();
				// Returning inside try still runs the finally block, which ends and commits the
				// transaction before the caller sees the count.
				return number;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "update(ArrayList<Attenders> attendersList)" + e.toString());
				return number;
			}
			finally
			{
				if (db != null)
					db.endTransaction();
				LogUtils.logInfo(TAG, "update(ArrayList<Attenders> attendersList)结束执行");
			}
		}
		else
			return number;
	}
	
	/**
	 * 插入或者更新一条参与者信息
	 * 
	 * @param values
	 *            需要插入或者更新的数据值
	 */
	public synchronized void insertOrUpdate(ContentValues values)
	{
		LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getWritableDatabase();
			// Only the id column is fetched, since the query merely tests whether a row with this
			// id already exists.
			cursor = db.query("attenders", new String[]
			{ "id" }, "id = ?", new String[]
			{ values.getAsString("id") }, null, null, null);
			// Example: values with id 7 and a row with id 7 present gives a count of 1, so the row
			// is updated; with no such row the count is 0 and the values are inserted as a new
			// row.
			if (cursor != null && cursor.getCount() > 0)
				db.update("attenders", values, "id = ?", new String[]
				{ values.getAsString("id") });
			else
				db.insert("attenders", null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
		}
		finally
		{
			// Closing in finally releases the cursor whether the update, the insert or the query
			// itself failed.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
		}
	}
	
	/**
	 * 插入或者更新一条参与者信息
	 * 
	 * @param attender
	 *            需要插入或者更新的对象
	 */
	public synchronized void insertOrUpdate(Attenders attender)
	{
		LogUtils.logInfo(TAG, "insertOrUpdate(Attenders attender)开始执行");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getWritableDatabase();

			// The entity is converted once and the same values drive the lookup, the update and
			// the insert.
			ContentValues values = TableEntityHelper.toContentValues(attender);
			cursor = db.query("attenders", new String[]
			{ "id" }, "id = ?", new String[]
			{ values.getAsString("id") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
				db.update("attenders", values, "id = ?", new String[]
				{ values.getAsString("id") });
			else
				db.insert("attenders", null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(Attenders attender)" + e.toString());
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(Attenders attender)结束执行");
		}
	}
	
	/**
	 * 插入或者更新一组参与者信息
	 * 
	 * @param attendersList
	 *            需要插入或者更新的对象列表
	 */
	public synchronized void insertOrUpdateAll(ArrayList<Attenders> attendersList)
	{
		LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Attenders> attendersList)开始执行");
		// Null or empty input returns before any database work and before the end log is written.
		if (attendersList == null || attendersList.size() == 0)
			return;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getWritableDatabase();
			// A single transaction spans every lookup and write, so an exception on one element
			// undoes the inserts and updates already done for earlier elements.
			db.beginTransaction();
			ContentValues values = null;
			for (Attenders attender : attendersList)
			{
				// values is reassigned on each pass; only the current element's id is used for its
				// lookup.
				values = TableEntityHelper.toContentValues(attender);
				cursor = db.query("attenders", new String[]
				{ "id" }, "id = ?", new String[]
				{ values.getAsString("id") }, null, null, null);
				if (cursor != null && cursor.getCount() > 0)
					db.update("attenders", values, "id = ?", new String[]
					{ values.getAsString("id") });
				else
					db.insert("attenders", null, values);
				// Each lookup cursor is closed before the next iteration so cursors do not pile up
				// across a long list.
				if (cursor != null)
					cursor.close();
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Attenders> attendersList)" + e.toString());
		}
		finally
		{
			if (db != null)
				db.endTransaction();
			// Covers an exception thrown after a query but before the in-loop close, which would
			// otherwise leave that cursor open.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Attenders> attendersList)结束执行");
		}
	}
	
	/**
	 * 删除指定id的记录
	 * 
	 * @param id 
	 * 			  需要删除的id
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteById(long id)
	{
		LogUtils.logInfo(TAG, "delete(long id)开始执行");

		int number = 0;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The id is bound as a string argument; SQLite compares it against the id column.
			number = db.delete("attenders", "id = ?", new String[]
			{ String.valueOf(id) });
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
			return number;
		}
		finally
		{
			LogUtils.logInfo(TAG, "delete(long id)结束执行");
		}
	}

	
	/**
	 * 删除指定id数组里面的数据
	 * 
	 * @param ids
	 *            需要删除的id数组
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteByIds(long[] ids)
	{
		LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");

		int number = 0;
		if (ids != null && ids.length != 0)
		{
			SQLiteDatabase db = null;
			try
			{
				db = helper.getWritableDatabase();
				// Builds one "?" per id so every id is bound as an argument instead of written
				// into the SQL text.
				StringBuilder builder = new StringBuilder();
				String[] strids = new String[ids.length];
				int index = 0;
				for (long id : ids)
				{
					builder.append('?').append(',');
					strids[index++] = String.valueOf(id);
				}
				// Drops the trailing comma; example: ids {5, 9, 12} give "?,?,?" and strids {"5",
				// "9", "12"}, so the clause reads "id in(?,?,?)".
				builder.deleteCharAt(builder.length() - 1);
				// Although only one delete runs, it is wrapped in a transaction; the finally block
				// ends it even when the delete throws.
				db.beginTransaction();
				number = db.delete("attenders", "id in(" + builder.toString() + ")", strids);
				db.setTransactionSuccessful();
				return number;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "delete(long[] ids)" + e.toString());
				return number;
			}
			finally
			{
				if (db != null)
					db.endTransaction();
				LogUtils.logInfo(TAG, "delete(long[] ids)结束执行");
			}
		}
		else
		{
			return number;
		}
	}
	
	/**
	 * 删除参与者的所有信息（清空参与者表）
	 * 
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteAll()
	{
		LogUtils.logInfo(TAG, "deleteAll()开始执行");

		int number = 0;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Passing "1" as the where clause matches every row and makes delete report how many
			// rows it removed.
			number = db.delete("attenders", "1", null);
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
			return number;
		}
		finally
		{
			LogUtils.logInfo(TAG, "deleteAll()结束执行");
		}

	}

	/**
	 * 根据事件id删除事件参与者信息
	 * 
	 * @param eventID
	 *            需要删除的事件参与者所关联的事件id
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteByEventId(long eventID)
	{

		LogUtils.logInfo(TAG, "deleteByEventID(long event_id)开始执行");
		int number = 0;
		SQLiteDatabase db = null;
		try
		{
			db = helper.getWritableDatabase();
			// The delete runs inside a transaction that commits only after it returns normally.
			db.beginTransaction();
			// Removes every attender row linked to the given event, whatever its status.
			number = db.delete("attenders", "event_id = ?", new String[]
			{ String.valueOf(eventID) });
			db.setTransactionSuccessful();
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteByEventID(long event_id)" + e.toString());
			return number;
		}
		finally
		{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo(TAG, "deleteByEventID(long event_id)结束执行");
		}
	}

	/**
	 * 根据事件id删除与其相关的事件参与者信息，id包含在数组里面
	 * 
	 * @param eventIDs
	 *            需要删除的事件
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteByEventIds(long[] eventIDs)
	{

		LogUtils.logInfo(TAG, "deleteByEventIDs(long[] eventIDs)开始执行");
		int number = 0;
		if (eventIDs != null && eventIDs.length != 0)
		{
			SQLiteDatabase db = null;
			try
			{
				db = helper.getWritableDatabase();
				// Same placeholder scheme as deleteByIds, applied to event_id; an array of three
				// event ids yields "event_id in(?,?,?)".
				StringBuilder builder = new StringBuilder();
				String[] id = new String[eventIDs.length];
				int index = 0;
				for (long eventID : eventIDs)
				{
					builder.append('?').append(',');
					id[index++] = String.valueOf(eventID);
				}
				// Removes the final comma, which always exists because the array is non-empty
				// here.
				builder.deleteCharAt(builder.length() - 1);
				db.beginTransaction();
				number = db.delete("attenders", "event_id in(" + builder.toString() + ")", id);
				db.setTransactionSuccessful();
				return number;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "deleteByEventIDs(long[] eventIDs)" + e.toString());
				return number;
			}
			finally
			{
				if (db != null)
					db.endTransaction();
				LogUtils.logInfo(TAG, "deleteByEventIDs(long[] eventIDs)结束执行");
			}
		}
		else
		{
			return number;
		}
	}

	/**
	 * 根据事件id和用户id删除自己的参与者信息
	 * 
	 * @param event_id
	 *            需要删除的事件参与者所关联的事件id
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteSelfAttender(long event_id, long user_id)
	{

		LogUtils.logInfo(TAG, "deleteSelfAttender(long event_id, long user_id)开始执行");
		int number = 0;
		SQLiteDatabase db = null;
		try
		{
			db = helper.getWritableDatabase();
			db.beginTransaction();
			// Rows whose relayer equals user_id are treated as the caller's own rows for this
			// event.
			number = db.delete("attenders", "event_id = ? and relayer = ?", new String[]
					{ String.valueOf(event_id), String.valueOf(user_id) });
			db.setTransactionSuccessful();
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteSelfAttender(long event_id, long user_id)" + e.toString());
			return number;
		}
		finally
		{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo(TAG, "deleteSelfAttender(long event_id, long user_id)结束执行");
		}
	}

	/**
	 * 根据事件id和用户id删除除自己外的参与者信息
	 * 
	 * @param event_id
	 *            需要删除的事件参与者所关联的事件id
	 * @return int 删除的数据条数
	 */
	public synchronized int deleteOtherAttender(long event_id, long user_id)
	{

		LogUtils.logInfo(TAG, "deleteOtherAttender(long event_id, long user_id)开始执行");
		SQLiteDatabase db = null;
		int number = 0;
		try
		{
			db = helper.getWritableDatabase();
			db.beginTransaction();
			// Keeps the caller's own rows; rows whose relayer is NULL are also kept, because "!="
			// against NULL is never true in SQL.
			number = db.delete("attenders", "event_id = ? and relayer != ?", new String[]
					{ String.valueOf(event_id), String.valueOf(user_id) });
			db.setTransactionSuccessful();
			return number;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteOtherAttender(long event_id, long user_id)" + e.toString());
			return number;
		}
		finally
		{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo(TAG, "deleteOtherAttender(long event_id, long user_id)结束执行");
		}
	}
	
	/**
	 * 根据column_name删除符合的
	 * 
	 * @param columnNames
	 * 			  根据这些列名删除
	 * @param values
	 * 			  与列名对应的值
	 * @return 删除的数据条数
	 */
	public synchronized int deleteByColumns(String[] columnNames, String[] values)
	{

		LogUtils.logInfo(TAG, "delete(String[] columnName, String[] value)开始执行");
		int number = 0;
		// Requires two non-empty arrays of equal length, one value per column; otherwise 0 is
		// returned without touching the database.
		if (columnNames != null && values != null && columnNames.length != 0 && values.length != 0 && columnNames.length == values.length)
		{
			try
			{
				SQLiteDatabase db = helper.getWritableDatabase();
				StringBuilder builder = new StringBuilder();
				// Joins all but the last column with " and "; example: {"event_id", "relayer"}
				// gives "event_id = ? and relayer = ?".
				for (int i = 0; i < columnNames.length - 1; i++)
				{
					builder.append(columnNames[i]).append(" = ?");
					builder.append(" and ");
				}
				// The last column is appended without a trailing " and ", which is why the loop
				// above stops one element early.
				builder.append(columnNames[(columnNames.length - 1)]).append(" = ?");
				// Column names become part of the SQL text as given, so they must be real column
				// names; only the values are bound.
				number = db.delete("attenders", builder.toString(), values);
				return number;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "delete(String[] columnName, String[] value)" + e.toString());
				return number;
			}
			finally
			{
				LogUtils.logInfo(TAG, "delete(String[] columnName, String[] value)结束执行");
			}
		}
		else return number;
	}
	/**
	 * 查找参与者信息
	 * 
	 * @param id
	 *            需要查找的id
	 * @return Attenders 查找到的第一条记录
	 */
	public synchronized Attenders findById(long id)
	{
		LogUtils.logInfo(TAG, "find(long id)开始执行");

		Cursor cursor = null;
		try
		{
			// A writable handle is used even for reads, the same as in every other query method
			// here.
			SQLiteDatabase db = helper.getWritableDatabase();
			cursor = db.query("attenders", null, "id = ?", new String[]
			{ String.valueOf(id) }, null, null, null);
			Attenders result = null;
			// Only the first matching row is converted; with no match the method returns null.
			if (cursor.getCount() != 0 && cursor.moveToNext())
			{
				result = TableEntityHelper.cursorToAttenders(cursor);
			}
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "find(long id)" + e.toString());
			return null;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "find(long id)结束执行");
		}
	}

	/**
	 * 查找指定id数组里面的参与者
	 * 
	 * @param ids
	 *            需要查找的id
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findByIds(long[] ids)
	{
		LogUtils.logInfo(TAG, "findList(long[] ids)开始执行");
		// Stays null unless at least one row matches, so callers get null for empty input, no
		// matches or a failure, never an empty list.
		ArrayList<Attenders> attendersList = null;
		if (ids != null && ids.length != 0)
		{
			Cursor cursor = null;
			try
			{
				SQLiteDatabase db = helper.getWritableDatabase();
				StringBuilder builder = new StringBuilder();
				String[] strings = new String[ids.length];
				int i = 0;
				for (long id : ids)
				{
					builder.append('?').append(',');
					strings[i++] = String.valueOf(id);
				}
				builder.deleteCharAt(builder.length() - 1);
				// Same placeholder building as the delete methods; unlike findById, every matching
				// row is returned, in no stated order.
				cursor = db.query("attenders", null, "id in(" + builder.toString() + ")", strings, null, null, null);
				if (cursor.getCount() > 0)
				{
					attendersList = new ArrayList<Attenders>();
					while (cursor.moveToNext())
					{
						attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "findList(long[] ids)" + e.toString());
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
					cursor = null;
				}
				LogUtils.logInfo(TAG, "findList(long[] ids)结束执行");
			}
		}
		return attendersList;
	}

	/**
	 * 根据事件id查找事件参与者信息
	 * 
	 * @param eventID
	 *            需要查找的事件id
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findByEventId(long eventID)
	{

		LogUtils.logInfo(TAG, "findByEventID(long event_id)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		Cursor cursor2 = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			cursor = db.query("attenders", null, "event_id = ?", new String[]
			{ String.valueOf(eventID) }, null, null, null);
			// Selects this event's rows whose status is none of -2, -3 or -4, newest create_time
			// first; this is the cursor whose rows are returned.
			cursor2 = db.query("attenders", null, "event_id = ? AND status NOT IN (?, ?, ?)", new String[]
					{String.valueOf(eventID), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4)}, null, null, "create_time desc", null);
			// The list is created only when rows exist, so an event with no qualifying rows yields
			// null.
			if(cursor2.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor2.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor2));
				}
			}

			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findByEventID(long event_id)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			if (cursor2 != null && !cursor2.isClosed())
			{
				cursor2.close();
				cursor2 = null;
			}
			LogUtils.logInfo(TAG, "findByEventID(long event_id)结束执行");
		}
	}
	
	/**
	 * 根据事件id查找事件参与者信息
	 * 
	 * @param eventID
	 *            需要查找的事件id
	 * @param page
	 *            查询页数
	 * @param count
	 *            每页查询的个数
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findByEventIdPage(long eventID, int page, int count)
	{
		LogUtils.logInfo(TAG, "findByEventID(long event_id, int page, int size)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			cursor = db.query("attenders", null, "event_id = ?", new String[]
			{ String.valueOf(eventID) }, null, null, "create_time desc", String.valueOf(page * count) + "," + count);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findByEventID(long event_id, int page, int size)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findByEventID(long event_id, int page, int size)结束执行");
		}
	}
	
	/**
	 * 根据事件id查找参与者指定字段信息
	 * 
	 * @param eventID
	 *            需要查找的事件id
	 * @param colums
	 *            需要返回的字段
	 * @param types
	 * 			  与colums中字段对应的类别
	 * @param page
	 *            查询页数
	 * @param count
	 *            每页查询的个数
	 * @return ArrayList<HashMap<String, Object>> 查找到的字段值集合
	 */
	public synchronized ArrayList<HashMap<String, Object>> findFieldsByEventId(long eventID, String[] colums, Class<?>[] types, int page, int count)
	{
		LogUtils.logInfo(TAG, "findFieldByEventID(long event_id, String[] fields, Class<?>[] classTypes, int page, int size)开始执行");
		ArrayList<HashMap<String, Object>> attendersList = null;
		Cursor cursor = null;
		try
		{
			// Returns one map per row, holding only the requested columns with their values read
			// by the matching type.
			SQLiteDatabase db = helper.getWritableDatabase();

			// Only rows with status 0 or higher count; grouping by user_id yields at most one row
			// per user, and the paging offset is applied after grouping.
			cursor = db.query("attenders", colums, "event_id = ? AND status >= ?", new String[]
					{ String.valueOf(eventID), "0"}, "user_id", null, "create_time desc", String.valueOf(page * count) + "," + count);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<HashMap<String, Object>>();
				while (cursor.moveToNext())
				{
					HashMap<String, Object> result = new HashMap<String, Object>();
					
					// types must hold one class per entry of colums, in the same order; a shorter
					// types array throws, and the exception handler returns whatever list was
					// built so far.
					for (int i = 0; i < colums.length; i++)
					{
						String column = colums[i];
						Class<?> type = types[i];
						int index = cursor.getColumnIndex(column);
						// The class chooses the cursor getter; example: Integer.class reads with
						// getInt and stores a boxed int; any class not listed below stores null
						// under that column name.
						if (type == String.class)
							result.put(column, cursor.getString(index));
						else if (type == Integer.class)
							result.put(column, cursor.getInt(index));
						else if (type == Float.class)
							result.put(column, cursor.getFloat(index));
						else if (type == Long.class)
							result.put(column, cursor.getLong(index));
						else
							result.put(column, null);

					}
					
					attendersList.add(result);
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findFieldByEventID(long event_id, String[] fields, Class<?>[] classTypes, int page, int size)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findFieldByEventID(long event_id, String[] fields, Class<?>[] classTypes, int page, int size)结束执行");
		}
	}

	/**
	 * 根据事件id查找自己的参与者信息
	 *
	 * @param event_id
	 *            需要查找的事件id
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findSelfAttender(long event_id, long user_id)
	{
		LogUtils.logInfo(TAG, "findSelfAttender(long event_id, long user_id)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Own rows for the event, with status -2, -3 and -4 left out, newest first; no paging,
			// so all matches are returned.
			cursor = db.query("attenders", null, "event_id = ? AND relayer = ? AND status NOT IN (?, ?, ?)",
					new String[] { String.valueOf(event_id), String.valueOf(user_id), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4) }, null, null, "create_time desc", null);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findSelfAttender(long event_id, long user_id)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findSelfAttender(long event_id, long user_id)结束执行");
		}
	}

	/**
	 * 根据事件id查找自己的参与者信息并分页返回
	 *
	 * @param event_id
	 *            需要查找的事件id
	 * @param user_id
	 *            自己的用户id
	 * @param page
	 *            查询页数
	 * @param count
	 *            每页查询的个数
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findSelfAttenderByPage(long event_id, long user_id, int page, int count)
	{
		LogUtils.logInfo(TAG, "findSelfAttenderByPage(long event_id, long user_id, int page, int size)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Same filter as findSelfAttender, limited to one zero-based page of count rows, using
			// the same offset rule as findByEventIdPage.
			cursor = db.query("attenders", null, "event_id = ? AND relayer = ? AND status NOT IN (?, ?, ?)",
					new String[] { String.valueOf(event_id), String.valueOf(user_id), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4) },
					null, null, "create_time desc", String.valueOf(page * count) + "," + count);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findSelfAttenderByPage(long event_id, long user_id, int page, int size)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findSelfAttenderByPage(long event_id, long user_id, int page, int size)结束执行");
		}
	}
	
	/**
	 * 根据事件id查找除自己以外的参与者信息
	 * 
	 * @param event_id
	 *            需要查找的事件id
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findOtherAttender(long event_id, long user_id)
	{
		LogUtils.logInfo(TAG, "findOtherAttender(long event_id, long user_id)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Rows relayed by anyone other than user_id, with the same status exclusions; a NULL
			// relayer does not match.
			cursor = db.query("attenders", null, "event_id = ? AND relayer != ? AND status NOT IN (?, ?, ?)",
					new String[] { String.valueOf(event_id), String.valueOf(user_id), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4) }, 
					null, null, "create_time desc", null);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findOtherAttender(long event_id, long user_id)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findOtherAttender(long event_id, long user_id)结束执行");
		}
	}
	
	/**
	 * 根据事件id查找除自己以外的参与者并分页返回信息
	 * 
	 * @param event_id
	 *            需要查找的事件id
	 * @param page
	 *            分页
	 * @param count
	 *            数量
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findOtherAttenderByPage(long event_id, long user_id, int page, int count)
	{
		LogUtils.logInfo(TAG, "findOtherAttenderByPage(long event_id, long user_id, int page, int size)开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Paged form of findOtherAttender, with the same zero-based offset of page * count.
			cursor = db.query("attenders", null, "event_id = ? AND relayer != ? AND status NOT IN (?, ?, ?)",
					new String[] { String.valueOf(event_id), String.valueOf(user_id), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4) }, 
					null, null, "create_time desc", String.valueOf(page * count) + "," + count);
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findOtherAttenderByPage(long event_id, long user_id, int page, int size)" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findOtherAttenderByPage(long event_id, long user_id, int page, int size)结束执行");
		}
	}
	
	/**
	 * 查找所有参与者信息
	 * 
	 * @return ArrayList<Attenders> 查找到的列表集合
	 */
	public synchronized ArrayList<Attenders> findAll()
	{
		LogUtils.logInfo(TAG, "findAll()开始执行");
		ArrayList<Attenders> attendersList = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Every row in the table, newest create_time first; an empty table gives null rather
			// than an empty list.
			cursor = db.query("attenders", null, null, null, null, null, "create_time desc");
			if (cursor.getCount() > 0)
			{
				attendersList = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					attendersList.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return attendersList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findAll()" + e.toString());
			return attendersList;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "findAll()结束执行");
		}
	}
	
	/**
	 * 查找指定字段的参与者信息
	 * 
	 * @param columnNames
	 *            列名
	 * @param values
	 *            值
	 * @return Attenders 第一条记录
	 */
	public synchronized Attenders findByColumns(String[] columnNames, String[] values)
	{

		LogUtils.logInfo(TAG, "find(String[] columnName, String[] value)开始执行");
		Cursor cursor = null;
		// Same array checks as deleteByColumns; failing them returns null without querying.
		if (columnNames != null && values != null && columnNames.length != 0 && values.length != 0 && columnNames.length == values.length)
		{
			try
			{
				SQLiteDatabase db = helper.getWritableDatabase();
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < columnNames.length - 1; i++)
				{
					builder.append(columnNames[i]).append(" = ?");
					builder.append(" and ");
				}
				// Produces the same "col = ? and col = ?" clause as deleteByColumns, with values
				// bound in column order.
				builder.append(columnNames[(columnNames.length - 1)]).append(" = ?");
				cursor = db.query("attenders", null, builder.toString(), values, null, null, null);
				// moveToFirst is false for an empty result, giving null; otherwise only the first
				// row is converted.
				return cursor.moveToFirst() ? TableEntityHelper.cursorToAttenders(cursor) : null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtils.logInfo(TAG, "find(String[] columnName, String[] value)" + e.toString());
				return null;
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
					cursor = null;
				}
				LogUtils.logInfo(TAG, "find(String[] columnName, String[] value)结束执行");
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * 
	 * 根据某个字段查找数据，并分页返回
	 * 
	 * @param columnName
	 *            字段名称
	 * @param value
	 *            字段值
	 * @param page
	 *            查询的页数
	 * @param size
	 *            一页的个数
	 * @return 返回的数据集合
	 * 
	 */
	public synchronized ArrayList<Attenders> findByColumn(String columnName, Object value, int page, int size)
	{
		LogUtils.logInfo(TAG, "find(String columnName, Object value, int page, int size)开始执行");
		ArrayList<Attenders> list = null;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// columnName goes straight into the SQL text; value is bound through String.valueOf,
			// so a null value becomes the string "null".
			cursor = db.query("attenders", null, columnName + " = ?", new String[]
			{ String.valueOf(value) }, null, null, "create_time desc", String.valueOf(page * size) + "," + size);

			if (cursor.getCount() > 0)
			{
				list = new ArrayList<Attenders>();
				while (cursor.moveToNext())
				{
					list.add(TableEntityHelper.cursorToAttenders(cursor));
				}
			}
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "find(String columnName, Object value, int page, int size)" + e.toString());
			return list;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "find(String columnName, Object value, int page, int size)结束执行");
		}
	}

	/**
	 * 获取自己在事件中的参与者人数
	 *
	 * @param event_id
	 *            事件的ID
	 * @return int 参与者人数，出错时返回-1
	 *
	 */
	public synchronized int getSelfAttenderCount(long event_id, long user_id)
	{
		LogUtils.logInfo(TAG, "getSelfAttenderCount()开始执行");
		// Kept at -1 if anything throws, so callers can tell a failure apart from a real count of
		// 0.
		int count = -1;
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The same self filter as findSelfAttender, but only COUNT(*) is selected, so the
			// database returns a single row holding the total.
			cursor = db.query("attenders", new String[]{ "COUNT(*)" }, "event_id = ? AND relayer = ? AND status NOT IN (?, ?, ?)",
					new String[] { String.valueOf(event_id), String.valueOf(user_id), String.valueOf(-2), String.valueOf(-3), String.valueOf(-4) }, 
					null, null, null, null);
			// An aggregate query always yields exactly one row, so this move lands on it and
			// column 0 holds the count.
			cursor.moveToNext();
			count = cursor.getInt(0);
			return count;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogUtils.logInfo(TAG, "getSelfAttenderCount()" + e.toString());
			return count;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			LogUtils.logInfo(TAG, "getSelfAttenderCount()结束执行");
		}
	}

}
