/*
 * Reads and writes rows of the SQLite table users_brief, either from raw ContentValues or from
 * UsersBrief beans that TableEntityHelper converts to and from rows. Callers get the single shared
 * object from getInstance, which builds it around the shared DatabaseHelper and rebuilds it after
 * release has cleared both static fields. Each data method is synchronized, opens the writable
 * database, and catches any exception; it logs the exception and returns a default of -1, 0, null
 * or nothing instead of throwing. Rows are matched by the uid column, except the two user_id
 * lookups. The batch insert, update and upsert methods and deleteByIds run inside one transaction
 * that commits only if no exception escapes.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;

public class UsersBriefDao {

    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = UsersBriefDao.class.getSimpleName();

    /**
     * The one shared object handed out by getInstance; null before the first call and after
     * release.
     */
    private static UsersBriefDao instance = null;

    /**
     * Static so that release can null it; getInstance treats a null here as a signal to rebuild
     * the object.
     */
    private static DatabaseHelper dbHelper = null;

    /**
     * Private so that objects come only from getInstance; it sets the static helper for every
     * later call.
     */
    private UsersBriefDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Builds a new object when either static field is null, so a call after release gets a fresh
     * helper rather than a cleared one.
     */
    public static synchronized UsersBriefDao getInstance(Context context) {
        if (instance == null || dbHelper == null) {
            instance = new UsersBriefDao(context);
        }
        return instance;
    }

    /**
     * Clears both fields together so that the next getInstance call goes through the constructor
     * again.
     */
    public static synchronized void release() {
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    // insert
    public synchronized long insert(ContentValues values) {
        LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
        long result = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.insert("users_brief", null,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
        }
        return result;
    }

    /**
     * Same as the ContentValues insert, but the row comes from converting the bean with
     * TableEntityHelper.
     */
    public synchronized long insert(UsersBrief userBrief) {
        LogUtils.logInfo(TAG, "insert(UsersBrief userBrief)开始执行");
        long result = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.insert("users_brief", null,
                    TableEntityHelper.toContentValues(userBrief));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(UsersBrief userBrief)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(UsersBrief userBrief)结束执行");
        }
        return result;
    }

    /**
     * Inserts the whole list in one transaction and returns nothing. db.insert reports a failed
     * row by returning -1 rather than throwing, so that row is skipped and the others still
     * commit. An exception, for example from the conversion, skips setTransactionSuccessful, so
     * endTransaction rolls back every row of the batch.
     */
    public synchronized void insertAll(ArrayList<UsersBrief> usersBriefList) {
        LogUtils.logInfo(TAG, "insert(ArrayList<UsersBrief> usersBriefList)开始执行");
        SQLiteDatabase db = null;
        // A null or empty list returns before the database is opened, so no transaction is
        // started.
        if (usersBriefList == null || usersBriefList.size() == 0) {
            return;
        }
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (UsersBrief userBrief : usersBriefList) {
                db.insert("users_brief", null,
                        TableEntityHelper.toContentValues(userBrief));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ArrayList<UsersBrief> usersBriefList)" + e.toString());
        } finally {
            // db is still null if getWritableDatabase threw, so there is no transaction to end.
            if (db != null) {
                db.endTransaction();
            }
            LogUtils.logInfo(TAG, "insert(ArrayList<UsersBrief> usersBriefList)结束执行");
        }
    }

    // update
    public synchronized int update(ContentValues values) {
        LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.update("users_brief",
                    values, "uid = ?",
                    new String[]{values.getAsString("uid")});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
        }
        return result;
    }

    /**
     * Converts the bean once and uses that result both as the new column values and as the source
     * of the uid to match.
     */
    public synchronized int update(UsersBrief userBrief) {
        LogUtils.logInfo(TAG, "update(UsersBrief userBrief)开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = TableEntityHelper.toContentValues(userBrief);
            result = db.update("users_brief",
                    values, "uid = ? ",
                    new String[]{values.getAsString("uid")});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(UsersBrief userBrief)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(UsersBrief userBrief)结束执行");
        }
        return result;
    }

    /**
     * Returns how many beans matched a row, not how many rows changed. For example, a list of
     * three beans where one uid is absent returns 2. After an exception the transaction rolls back
     * but the count reached so far is still returned.
     */
    public synchronized int updateAll(ArrayList<UsersBrief> usersBriefList) {
        LogUtils.logInfo(TAG, "update(ArrayList<UsersBrief> usersBriefList)开始执行");
        int result = 0;
        if (usersBriefList == null || usersBriefList.size() == 0) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (UsersBrief userBrief : usersBriefList) {
                ContentValues values = TableEntityHelper.toContentValues(userBrief);
                // Each update matches on the uid converted from the bean. A uid not in the table
                // changes nothing and is not counted.
                long row = db.update("users_brief",
                        values, "uid = ? ",
                        new String[]{values.getAsString("uid")});
                if (row > 0) {
                    result++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ArrayList<UsersBrief> usersBriefList)" + e.toString());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            LogUtils.logInfo(TAG, "update(ArrayList<UsersBrief> usersBriefList)结束执行");
        }
        return result;
    }

    // insertOrUpdate
    public synchronized void insertOrUpdate(ContentValues values) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("users_brief",
                    new String[]{"uid"},
                    "uid = ?",
                    new String[]{values.getAsString("uid")}, null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                db.update("users_brief", values,
                        "uid = ?",
                        new String[]{values.getAsString("uid")});
            } else {
                db.insert("users_brief", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
        }
    }

    /**
     * Same check-then-write as the ContentValues version. The bean is converted once, and that
     * result feeds the lookup, the update and the insert.
     */
    public synchronized void insertOrUpdate(UsersBrief userBrief) {
        LogUtils.logInfo(TAG, "insertOrUpdate(UsersBrief userBrief)开始执行");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = TableEntityHelper.toContentValues(userBrief);
            cursor = db.query("users_brief",
                    new String[]{"uid"},
                    "uid = ?",
                    new String[]{values.getAsString("uid")}, null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                db.update("users_brief", values,
                        "uid = ?",
                        new String[]{values.getAsString("uid")});
            } else {
                db.insert("users_brief", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(UsersBrief userBrief)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(UsersBrief userBrief)结束执行");
        }
    }

    /**
     * Runs the per-item upsert for the whole list inside one transaction. A row inserted earlier
     * in the loop is visible to later lookups, so two beans with the same uid give one insert
     * followed by one update. An exception rolls back every item.
     */
    public synchronized void insertOrUpdateAll(ArrayList<UsersBrief> usersBriefList) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<UsersBrief> usersBriefList)开始执行");
        if (usersBriefList == null || usersBriefList.size() == 0) {
            return;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (UsersBrief userBrief : usersBriefList) {
                ContentValues values = TableEntityHelper.toContentValues(userBrief);
                // close the previous item's cursor before querying the next one
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = db.query("users_brief",
                        new String[]{"uid"},
                        "uid = ?",
                        new String[]{values.getAsString("uid")}, null, null,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    db.update("users_brief", values,
                            "uid = ?",
                            new String[]{values.getAsString("uid")});
                } else {
                    db.insert("users_brief", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<UsersBrief> usersBriefList)" + e.toString());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            // Closes the cursor left by the last item; earlier cursors were closed inside the
            // loop.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<UsersBrief> usersBriefList)结束执行");
        }
    }

    // delete
    public synchronized int delete(long uid) {
        LogUtils.logInfo(TAG, "delete(long uid)开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.delete("users_brief",
                    "uid = ?", new String[]{String.valueOf(uid)});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long uid)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "delete(long uid)结束执行");
        }
        return result;
    }

    /**
     * Deletes every row whose uid is in the array, using one bound placeholder per value. For
     * example, {7, 8, 9} builds "?,?,?" and runs uid in(?,?,?) with the arguments "7", "8", "9".
     * It returns the total rows removed, or 0 for null or empty input.
     */
    public synchronized int deleteByIds(long[] uids) {
        LogUtils.logInfo(TAG, "delete(long[] uids)开始执行");
        int result = 0;
        if (uids == null || uids.length == 0) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            StringBuilder id = new StringBuilder();
            String params[] = new String[uids.length];
            for (int i = 0, len = uids.length; i < len; i++) {
                id.append('?').append(',');
                params[i] = String.valueOf(uids[i]);
            }
            // Drops the trailing comma left by the loop; the earlier empty-array return ensures at
            // least one character is there to remove.
            id.deleteCharAt(id.length() - 1);
            db.beginTransaction();
            result = db.delete("users_brief", "uid"
                            + " in("
                            + id.toString() + ")",
                    params);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long[] uids)" + e.toString());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            LogUtils.logInfo(TAG, "delete(long[] uids)结束执行");
        }
        return result;
    }

    /**
     * A where clause of "1" is true for every row and makes SQLiteDatabase.delete return the
     * number of rows removed, whereas a null clause may report 0.
     */
    public synchronized int deleteAll() {
        LogUtils.logInfo(TAG, "deleteAll()开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.delete("users_brief", "1", null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteAll()结束执行");
        }
        return result;
    }

    // find
    public synchronized UsersBrief find(long uid) {
        LogUtils.logInfo(TAG, "find(long uid)开始执行");
        Cursor c = null;
        UsersBrief userBrief = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            c = db.query("users_brief", null,
                    "uid = ?",
                    new String[]{String.valueOf(uid)}, null, null, null);
            if (c.moveToNext()) {
                userBrief = TableEntityHelper.cursorToUsersBrief(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "find(long uid)" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            LogUtils.logInfo(TAG, "find(long uid)结束执行");
        }
        return userBrief;
    }

    /**
     * Looks up by the user_id column rather than uid. If several rows share the user_id, only the
     * first one the query returns is converted.
     */
    public synchronized UsersBrief findByUserId(long userID) {
        LogUtils.logInfo(TAG, "find(long userID)开始执行");
        Cursor c = null;
        UsersBrief userBrief = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            c = db.query("users_brief", null,
                    "user_id = ?",
                    new String[]{String.valueOf(userID)}, null, null, null);
            if (c.moveToNext()) {
                userBrief = TableEntityHelper.cursorToUsersBrief(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "find(long userID)" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            LogUtils.logInfo(TAG, "find(long userID)结束执行");
        }
        return userBrief;
    }

    /**
     * Returns the rows whose uid is in the array, in the order SQLite returns them rather than the
     * order of the input. A uid repeated in the input still yields one row. null is returned for
     * null or empty input and for no matches.
     */
    public synchronized ArrayList<UsersBrief> findByUids(long[] uids) {
        LogUtils.logInfo(TAG, "find(long[] uids)开始执行");
        if (uids == null || uids.length == 0) {
            return null;
        }
        Cursor c = null;
        ArrayList<UsersBrief> usersBriefList = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder id = new StringBuilder();
            String params[] = new String[uids.length];
            for (int i = 0, len = uids.length; i < len; i++) {
                id.append('?').append(',');
                params[i] = String.valueOf(uids[i]);
            }
            id.deleteCharAt(id.length() - 1);
            c = db.query("users_brief", null,
                    "uid in("
                            + id.toString() + ")", params, null, null, null);
            // A zero count returns null rather than an empty list, so callers must check for null.
            if (c.getCount() == 0) {
                return null;
            } else {
                usersBriefList = new ArrayList<UsersBrief>();
                while (c.moveToNext()) {
                    usersBriefList.add(TableEntityHelper.cursorToUsersBrief(c));
                }
                // Returning here still runs the finally block, so the cursor is closed. This line
                // is reached only if an exception was caught: the result is null if it came before
                // the list was created, or the rows read so far if it came during the loop.
                return usersBriefList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "find(long[] uids)" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            LogUtils.logInfo(TAG, "find(long[] uids)结束执行");
        }
        return usersBriefList;
    }

    /**
     * Same placeholder building and null-on-empty rules as findByUids, but matched against
     * user_id. A successful read falls through to the final return instead of returning inside the
     * try.
     */
    public synchronized ArrayList<UsersBrief> findByUserIds(long[] userIDs) {
        LogUtils.logInfo(TAG, "findByUserIDs(long[] userIDs)开始执行");
        if (userIDs == null || userIDs.length == 0) {
            return null;
        }
        Cursor c = null;
        ArrayList<UsersBrief> userBriefList = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder id = new StringBuilder();
            String params[] = new String[userIDs.length];
            for (int i = 0, len = userIDs.length; i < len; i++) {
                id.append('?').append(',');
                params[i] = String.valueOf(userIDs[i]);
            }
            id.deleteCharAt(id.length() - 1);
            c = db.query("users_brief", null,
                    "user_id in(" + id.toString() + ")", params,
                    null, null, null);
            if (c.getCount() == 0) {
                return null;
            } else {
                userBriefList = new ArrayList<UsersBrief>();
                while (c.moveToNext()) {
                    userBriefList.add(TableEntityHelper.cursorToUsersBrief(c));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByUserIDs(long[] userIDs)" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            LogUtils.logInfo(TAG, "findByUserIDs(long[] userIDs)结束执行");
        }
        return userBriefList;
    }
}
