/*
 * Provides a single shared data access object for the "users" SQLite table, holding one
 * DatabaseHelper and running every read and write on its writable database. Rows go in as Users
 * objects converted by TableEntityHelper.toContentValues or as raw ContentValues, and come out
 * through TableEntityHelper.cursorToUsers. Updates, upserts, deletes and findByUid key on the
 * "uid" column, while findByUserId keys on "user_id". Each operation is synchronized, logs a start
 * and end message, and catches any exception, logging it and returning -1, 0, null or nothing
 * instead of throwing. The list methods run their loop inside one transaction so the rows commit
 * together.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;

public class UsersDao {
	private static final String TAG = UsersDao.class.getSimpleName();
	/**
	 * Created or replaced only inside getInstance; it is null before the first call and after
	 * releaseInstance.
	 */
	private static UsersDao instance = null;
	/**
	 * Static and assigned by the constructor, so every instance method reads it; releaseInstance
	 * can set it to null, which is why getInstance checks it as well as instance.
	 */
	private static DatabaseHelper dbHelper = null;

	private UsersDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Builds a new instance whenever either field is null, so a call after releaseInstance fetches
	 * the helper again from DatabaseHelper.getInstance; otherwise the context argument is ignored
	 * and the existing instance is returned.
	 */
	public static synchronized UsersDao getInstance(Context context) {
		if (null == instance || null == dbHelper) {
			instance = new UsersDao(context);
		}
		return instance;
	}

	/**
	 * Clears both fields so the next getInstance call obtains the helper again through
	 * DatabaseHelper.getInstance.
	 */
	public static synchronized void releaseInstance() {
		if (null != instance || null != dbHelper) {
			instance = null;
			dbHelper = null;
		}
	}

	/**
	 * Returns the new row ID from SQLiteDatabase.insert, which gives -1 when the row cannot be
	 * inserted; the catch also yields -1 if conversion or opening the database throws.
	 */
	public synchronized long insert(Users user) {
		LogUtils.logInfo(TAG, "insert(Users user)开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(user);
			return db.insert("users", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(Users user)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "insert(Users user)结束执行");
		}
		return -1L;
	}

	/**
	 * Same as the Users overload, but the caller supplies the column map directly, so its keys
	 * must match the users table columns.
	 */
	public synchronized long insert(ContentValues values) {
		LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			return db.insert("users", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
		}
		return -1L;
	}

	public synchronized void insert(ArrayList<Users> usersList) {
		LogUtils.logInfo(TAG, "insert(ArrayList<Users> usersList)开始执行");
		if (null == usersList || 0 == usersList.size()) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// All inserts share one transaction; SQLiteDatabase.insert reports a rejected row as
			// -1 rather than throwing, so such a row does not stop the others, while a thrown
			// exception skips setTransactionSuccessful and endTransaction rolls every row back.
			db.beginTransaction();
			for (Users users : usersList) {
				ContentValues values = TableEntityHelper.toContentValues(users);
				db.insert("users", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insert(ArrayList<Users> usersList)" + e.toString());
		} finally {
			if (null != db) {
				db.endTransaction();
			}
			LogUtils.logInfo(TAG, "insert(ArrayList<Users> usersList)结束执行");
		}
	}

	/**
	 * The row is matched on the uid taken from the converted values, so the Users object must
	 * carry its uid; the result is the number of rows changed, 0 both when none matched and when
	 * an exception was caught.
	 */
	public synchronized int update(Users users) {
		LogUtils.logInfo(TAG, "update(Users user)开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(users);
			return db.update("users", values, "uid = ? ",
					new String[] { values.getAsString("uid") });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "update(Users user)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "update(Users user)结束执行");
		}
		return 0;
	}

	/**
	 * Requires values to hold a "uid" entry; that uid is also part of the SET values, where it is
	 * written back unchanged.
	 */
	public synchronized int update(ContentValues values) {
		LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			return db.update("users", values, "uid = ?",
					new String[] { values.getAsString("uid") });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
		}
		return 0;
	}

	/**
	 * Counts the Users whose update touched at least one row; for three users where only the
	 * second uid exists in the table, the result is 1.
	 */
	public synchronized int update(ArrayList<Users> usersList) {
		LogUtils.logInfo(TAG, "update(ArrayList<Users> usersList)开始执行");
		if (null == usersList || 0 == usersList.size()) {
			return 0;
		}
		SQLiteDatabase db = null;
		int updateCount = 0;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			for (Users users : usersList) {

				ContentValues values = TableEntityHelper.toContentValues(users);
				long resUserUpdate = db.update("users", values, "uid = ? ",
						new String[] { values.getAsString("uid") });
				if (resUserUpdate > 0) {
					updateCount++;
				}
			}
			// Reached only when every update finished without an exception; otherwise
			// endTransaction in the finally block discards all of them.
			db.setTransactionSuccessful();
			return updateCount;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "update(ArrayList<Users> usersList)" + e.toString());
		} finally {
			if (null != db) {
				db.endTransaction();
			}
			LogUtils.logInfo(TAG, "update(ArrayList<Users> usersList)结束执行");
		}
		return updateCount;
	}

	/**
	 * Upserts by probing for the uid first: a cursor with no rows leads to an insert, any row
	 * leads to an update of the rows with that uid. For example, a stored uid 5 gives an update
	 * and an absent uid 6 gives an insert. The method lock keeps other calls on this object from
	 * running between the probe and the write.
	 */
	public synchronized void insertOrUpdate(Users users) {
		LogUtils.logInfo(TAG, "insertOrUpdate(Users user)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(users);
			cursor = db.query("users", new String[] { "uid" }, "uid = ?",
					new String[] { values.getAsString("uid") }, null, null, null);
			if (null == cursor || 0 >= cursor.getCount()) {
				db.insert("users", null, values);
			} else {
				db.update("users", values, "uid = ?",
						new String[] { values.getAsString("uid") });
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(Users user)" + e.toString());
		} finally {
			// Closes the probe cursor on both the success and failure paths.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(Users user)结束执行");
		}
	}

	/**
	 * Applies the same query-then-write decision as the single Users version to each element,
	 * inside one transaction, so the whole list commits or none of it does.
	 */
	public synchronized void insertOrUpdate(ArrayList<Users> usersList) {
		LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Users> usersList)开始执行");
		if (null == usersList || 0 == usersList.size()) {
			return;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			for (Users users : usersList) {
				ContentValues values = TableEntityHelper.toContentValues(users);
				// close the previous row's cursor before querying the next one
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = db.query("users", new String[] { "uid" }, "uid = ?",
						new String[] { values.getAsString("uid") }, null, null, null);
				if (null == cursor || 0 >= cursor.getCount()) {
					db.insert("users", null, values);
				} else {
					db.update("users", values, "uid = ?",
							new String[] { values.getAsString("uid") });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Users> usersList)" + e.toString());
		} finally {
			if (null != db) {
				db.endTransaction();
			}
			// The cursor from the last element is still open after the loop, so it is closed here.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Users> usersList)结束执行");
		}
	}

	/**
	 * The caller's values must include "uid", since both the probe and the update bind it; the
	 * insert branch stores the map as given.
	 */
	public synchronized void insertOrUpdate(ContentValues values) {
		LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("users", new String[] { "uid" }, "uid = ?",
					new String[] { values.getAsString("uid") }, null, null, null);
			if (null == cursor || 0 >= cursor.getCount()) {
				db.insert("users", null, values);
			} else {
				db.update("users", values, "uid = ?",
						new String[] { values.getAsString("uid") });
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
		}
	}

	/**
	 * ContentValues counterpart of the batch upsert; each entry needs a "uid" key and all entries
	 * commit in one transaction.
	 */
	public synchronized void insertOrUpdateWithContentValues(ArrayList<ContentValues> valuesList) {
		LogUtils.logInfo(TAG, "insertOrUpdateWithContentValues(ArrayList<Users> usersList)开始执行");
		if (null == valuesList || 0 == valuesList.size()) {
			return;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			for (ContentValues values : valuesList) {
				// close the previous row's cursor before querying the next one
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = db.query("users", new String[] { "uid" }, "uid = ?",
						new String[] { values.getAsString("uid") }, null, null, null);
				if (null == cursor || 0 >= cursor.getCount()) {
					db.insert("users", null, values);
				} else {
					db.update("users", values, "uid = ?",
							new String[] { values.getAsString("uid") });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "insertOrUpdateWithContentValues(ArrayList<Users> usersList)" + e.toString());
		} finally {
			if (null != db) {
				db.endTransaction();
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "insertOrUpdateWithContentValues(ArrayList<Users> usersList)结束执行");
		}
	}

	/**
	 * The uid is bound as its decimal string; the result is the number of rows deleted, 0 when
	 * none matched or an exception was caught.
	 */
	public synchronized int deleteByUid(long uid) {
		LogUtils.logInfo(TAG, "delete(long uid)开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			return db.delete("users", "uid = ?", new String[] { String.valueOf(uid) });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "delete(long uid)结束执行");
		}
		return 0;
	}

	/**
	 * Deletes all listed uids in one statement; for {3, 7, 9} the selection becomes "uid
	 * in(?,?,?)" with arguments "3", "7" and "9".
	 */
	public synchronized int deleteByUids(long[] uids) {
		LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");
		if (null == uids || 0 == uids.length) {
			return 0;
		}
		SQLiteDatabase db = null;
		int deleteCount = 0;
		try {
			db = dbHelper.getWritableDatabase();
			StringBuilder placeholders = new StringBuilder();
			String[] selectionArgs = new String[uids.length];
			for (int i = 0, length = uids.length; i < length; i++) {
				placeholders.append('?').append(',');
				selectionArgs[i] = String.valueOf(uids[i]);
			}
			// Removes the comma the loop appended after the last placeholder; the length check
			// above guarantees at least one character is present.
			placeholders.deleteCharAt(placeholders.length() - 1);
			db.beginTransaction();
			deleteCount = db.delete("users", "uid in(" + placeholders.toString() + ")",
					selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "delete(long[] uids)" + e.toString());
		} finally {
			if (null != db) {
				db.endTransaction();
			}
			LogUtils.logInfo(TAG, "delete(long[] uids)结束执行");
		}
		return deleteCount;
	}

	public synchronized int deleteAll() {
		LogUtils.logInfo(TAG, "deleteAll()开始执行");
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The clause "1" is true for every row, so this clears the table and returns how many
			// rows were removed.
			return db.delete("users", "1", null);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
		} finally {
			LogUtils.logInfo(TAG, "deleteAll()结束执行");
		}
		return 0;
	}

	/**
	 * Reads all columns and converts only the first matching row; returns null when no row matches
	 * or when an exception is caught.
	 */
	public synchronized Users findByUid(long uid) {
		LogUtils.logInfo(TAG, "find(long uid)开始执行");
		Cursor cursor = null;
		try {
			Users users = null;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("users", null, "uid = ?",
					new String[] { String.valueOf(uid) }, null, null, null);
			if (cursor.moveToNext()) {
				users = TableEntityHelper.cursorToUsers(cursor);
			}
			return users;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "find(long uid)" + e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "find(long uid)结束执行");
		}
		return null;
	}

	/**
	 * Same lookup as findByUid but matched on the user_id column, a different key from the uid
	 * used by the update and delete methods.
	 */
	public synchronized Users findByUserId(long userID) {
		LogUtils.logInfo(TAG, "findByUserID(long id)开始执行");
		Cursor cursor = null;
		try {
			Users users = null;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("users", null, "user_id = ?",
					new String[] { String.valueOf(userID) }, null, null, null);
			if (cursor.moveToNext()) {
				users = TableEntityHelper.cursorToUsers(cursor);
			}
			return users;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "findByUserID(long userID)" + e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			LogUtils.logInfo(TAG, "findByUserID(long userID)结束执行");
		}
		return null;
	}
}
