/*
 * Provides the reads and writes on the SQLite table feed_update, turning FeedUpdate objects into
 * ContentValues and cursors back into FeedUpdate objects through TableEntityHelper. One instance,
 * obtained from getInstance and cleared by release, works through a static DatabaseHelper, and
 * every instance method is synchronized, so calls through that instance run one at a time. Each
 * data method opens the writable database, runs its statement, logs its start and end, and catches
 * any exception instead of throwing. Where a method has a result, an exception leaves it at a
 * default such as -1, 0 or null. Batch writes, deleteByIds and cleanupUnread run inside a
 * transaction that commits only if setTransactionSuccessful is reached, and the queries filtered
 * on priority >= 0 leave rows with a negative priority out.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * FeedUpdate的dao操作类
 */
public class FeedUpdateDao {
    /**
     * Tag put in front of every log line written by this class.
     */
    private static final String TAG = FeedUpdateDao.class.getSimpleName();
    /**
     * The shared instance; getInstance rebuilds it whenever it or dbHelper is null.
     */
    private static FeedUpdateDao instance = null;
    /**
     * Static, so every reference to the DAO uses the same helper; only the constructor sets it and
     * release clears it.
     */
    private static DatabaseHelper dbHelper = null;

    /**
     * Private, so instances come only from getInstance; the helper comes from
     * DatabaseHelper.getInstance with the given context.
     */
    private FeedUpdateDao(Context mContext) {
        dbHelper = DatabaseHelper.getInstance(mContext);
    }

    public static synchronized FeedUpdateDao getInstance(Context mContext) {
        // Checks both fields because release clears them together; if either is null, a new
        // instance and a new helper reference are made. The static lock means concurrent first
        // calls create only one instance.
        if (instance == null || dbHelper == null) {
            instance = new FeedUpdateDao(mContext);
        }
        return instance;
    }

    public static synchronized void release() {
        // Clears both fields, so the next getInstance call starts over with a fresh DatabaseHelper
        // lookup.
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    /*******************************
     * insert
     *******************************/

    /**
     * 插入一条数据
     *
     * @return 返回插入数据的id, 失败返回-1
     */
    public synchronized long insert(ContentValues contentValues) {
        // idOfInserted starts at -1, so the result is -1 both when SQLiteDatabase.insert reports a
        // failure and when getWritableDatabase throws.
        LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        long idOfInserted = -1;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // The values are written as given; with nullColumnHack null, an empty ContentValues
            // cannot form a valid insert, so that case also returns -1.
            idOfInserted = sqLiteDatabase.insert("feed_update", null, contentValues);// 添加一条数据
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
        }
        return idOfInserted;
    }

    /**
     * 插入一个FeedUpdate
     *
     * @return 返回插入数据的id, 失败返回-1
     */
    public synchronized long insert(FeedUpdate feedUpdate) {
        LogUtils.logInfo(TAG, "insert(FeedUpdate feedUpdate)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        long idOfInserted = -1;
        // Same path as the ContentValues overload, except the FeedUpdate is first converted by
        // TableEntityHelper; an exception thrown during that conversion also leaves the result at
        // -1.
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            //通过TableEntityHelper将Java实体类封装为ContentValues
            ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);

            idOfInserted = sqLiteDatabase.insert("feed_update", null, initialValues);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(FeedUpdate feedUpdate)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(FeedUpdate feedUpdate)结束执行");
        }
        return idOfInserted;
    }

    /**
     * 插入很多条数据
     */
    public synchronized void insertAll(ArrayList<FeedUpdate> feedUpdateList) {
        LogUtils.logInfo(TAG, "insert(ArrayList<FeedUpdate> feedUpdateList)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        // A null or empty list skips everything, including opening the database and the
        // end-of-method log.
        if (feedUpdateList != null && feedUpdateList.size() != 0) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                // 手动设置开始事务
                sqLiteDatabase.beginTransaction();
                // All inserts share one transaction, so they are written together at
                // endTransaction rather than committed one row at a time.
                Iterator<FeedUpdate> iterator = feedUpdateList.iterator();
                while (iterator.hasNext()) {
                    FeedUpdate feedUpdate = iterator.next();
                    //通过TableEntityHelper将Java实体类封装为ContentValues
                    ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);
                    // The result is ignored; SQLiteDatabase.insert reports a failing row as -1
                    // instead of throwing, so that row is skipped and the rest still commit. Only
                    // an exception thrown elsewhere in the loop rolls back the whole batch.
                    sqLiteDatabase.insert("feed_update", null, initialValues);
                }
                // 设置事务标志为成功，当结束事务时就会提交事务
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insert(ArrayList<FeedUpdate> feedUpdateList)" + e.toString());
            } finally {
                // 若上面设置了事务标志，那么这里是提交事务，若没有设置，则是回滚事务
                if (sqLiteDatabase != null) {
                    // Guarded because sqLiteDatabase stays null when getWritableDatabase throws,
                    // and then no transaction was begun.
                    sqLiteDatabase.endTransaction();
                }
                LogUtils.logInfo(TAG, "insert(ArrayList<FeedUpdate> feedUpdateList)结束执行");
            }
        }
    }


    /*******************************
     * update
     *******************************/

    /**
     * 更新一条数据
     *
     * @return 返回更新的条目数
     */
    public synchronized int update(ContentValues contentValues) {
        LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        // Stays 0 both when no row has the given id and when an exception occurs.
        int numberOfUpdatedRows = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // The target row is chosen by the "id" entry of the values themselves, so the caller
            // must include it; that id is written back unchanged along with the other columns.
            String whereClause = "id = ?";
            String[] whereArgs = new String[]{contentValues.getAsString("id")};

            // 返回更新的条目数
            numberOfUpdatedRows = sqLiteDatabase.update("feed_update", contentValues, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
        }
        return numberOfUpdatedRows;
    }

    /**
     * 更新一条数据
     *
     * @return 返回更新的条目数
     */
    public synchronized int update(FeedUpdate feedUpdate) {
        LogUtils.logInfo(TAG, "update(FeedUpdate feedUpdate)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int numberOfUpdatedRows = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            //通过TableEntityHelper将Java实体类封装为ContentValues
            ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);

            // Same lookup by id as the ContentValues overload, taking the id from the converted
            // FeedUpdate; the trailing space in the clause does not change the match.
            String whereClause = "id = ? ";
            String[] whereArgs = new String[]{initialValues.getAsString("id")};

            numberOfUpdatedRows = sqLiteDatabase.update("feed_update", initialValues, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(FeedUpdate feedUpdate)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(FeedUpdate feedUpdate)结束执行");
        }
        return numberOfUpdatedRows;
    }

    /**
     * 插入很多条数据
     *
     * @return 返回插入成功的条目数
     */
    public synchronized int insertAndCount(ArrayList<FeedUpdate> feedUpdateList) {
        LogUtils.logInfo(TAG, "update(ArrayList<FeedUpdate> feedUpdateList)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        // Counts only the inserts that did not return -1; for example, a list of three where one
        // insert fails gives 2.
        int numberOfUpdatedRows = 0;

        // Null or empty input returns 0 without touching the database.
        if (feedUpdateList != null && feedUpdateList.size() != 0) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                // 手动设置开始事务
                sqLiteDatabase.beginTransaction();
                Iterator<FeedUpdate> iterator = feedUpdateList.iterator();
                // Every insert runs inside one transaction, as in insertAll, and the count rises
                // once per insert that returned a row id.
                while (iterator.hasNext()) {
                    FeedUpdate feedUpdate = iterator.next();
                    //通过TableEntityHelper将Java实体类封装为ContentValues
                    ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);
                    // 返回非-1，表示插入成功了
                    if (sqLiteDatabase.insert("feed_update", null, initialValues) != -1) {
                        ++numberOfUpdatedRows;
                    }
                }
                // 设置事务标志为成功，当结束事务时就会提交事务
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "update(ArrayList<FeedUpdate> feedUpdateList)" + e.toString());
            } finally {
                // 若上面设置了事务标志，那么这里是提交事务，若没有设置，则是回滚事务
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                }
                LogUtils.logInfo(TAG, "update(ArrayList<FeedUpdate> feedUpdateList)结束执行");
            }
        }
        return numberOfUpdatedRows;
    }

    /**
     * 更新数据，如果没有则插入一条
     */
    public synchronized void insertOrUpdate(ContentValues contentValues) {
        // Writes one row by id: it updates the row if one exists and inserts it otherwise.
        LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            String strWhere = "id = ?";
            String whereArgs[] = new String[]{contentValues.getAsString("id")};
            // Selects only the id column to test whether the row exists. The test and the
            // following write are two separate statements with no transaction; the synchronized
            // method keeps them together only for callers of this instance.
            cursor = sqLiteDatabase.query("feed_update", new String[]{"id"}, strWhere, whereArgs, null, null, null);
            //更新数据
            if (cursor != null && cursor.getCount() > 0) {
                // A count above zero means a row with this id exists, so the whole values set
                // overwrites it; otherwise the values become a new row.
                sqLiteDatabase.update("feed_update", contentValues, strWhere, whereArgs);
            } else {
                //插入数据
                sqLiteDatabase.insert("feed_update", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
        } finally {
            // The cursor is closed whether the update branch, the insert branch or an exception
            // was taken.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
        }
    }

    /**
     * 更新数据，如果没有则插入一条
     */
    public synchronized void insertOrUpdate(FeedUpdate feedUpdate) {
        LogUtils.logInfo(TAG, "insertOrUpdate(FeedUpdate feedUpdate)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            //通过TableEntityHelper将Java实体类封装为ContentValues
            ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);

            String strWhere = "id = ?";
            String whereArgs[] = new String[]{initialValues.getAsString("id")};
            // Same check-then-write as the ContentValues overload, keyed on the id that
            // TableEntityHelper.toContentValues produced.
            cursor = sqLiteDatabase.query("feed_update", new String[]{"id"}, strWhere, whereArgs, null, null, null);
            //更新数据
            if (cursor != null && cursor.getCount() > 0) {
                sqLiteDatabase.update("feed_update", initialValues, strWhere, whereArgs);
            } else {
                //插入数据
                sqLiteDatabase.insert("feed_update", null, initialValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(FeedUpdate feedUpdate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(FeedUpdate feedUpdate)结束执行");
        }
    }

    /**
     * 插入或更新很多条数据
     */
    public synchronized void insertOrUpdateAll(ArrayList<FeedUpdate> feedUpdateList) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<FeedUpdate> feedUpdateList)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        // A null or empty list does nothing and skips both logs.
        if (feedUpdateList != null && feedUpdateList.size() != 0) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                // 手动设置开始事务
                sqLiteDatabase.beginTransaction();
                // One transaction covers every lookup and write in the batch, so each lookup sees
                // rows inserted earlier in the same loop. A list that holds the same id twice
                // therefore inserts the row once and then updates it.
                Iterator<FeedUpdate> iterator = feedUpdateList.iterator();
                while (iterator.hasNext()) {
                    FeedUpdate feedUpdate = iterator.next();
                    //通过TableEntityHelper将Java实体类封装为ContentValues
                    ContentValues initialValues = TableEntityHelper.toContentValues(feedUpdate);

                    String strWhere = "id = ?";
                    String whereArgs[] = new String[]{initialValues.getAsString("id")};
                    // Closes the previous iteration's cursor before the variable is reassigned, so
                    // only one cursor is open at a time; the last one is closed in the finally
                    // block.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = sqLiteDatabase.query("feed_update", new String[]{"id"}, strWhere, whereArgs, null, null, null);
                    //更新数据
                    if (cursor != null && cursor.getCount() > 0) {
                        // Update and insert results are not checked, so a write that fails without
                        // throwing does not stop the batch from committing.
                        sqLiteDatabase.update("feed_update", initialValues, strWhere, whereArgs);
                    } else {
                        //插入数据
                        sqLiteDatabase.insert("feed_update", null, initialValues);
                    }
                }
                // 设置事务标志为成功，当结束事务时就会提交事务
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<FeedUpdate> feedUpdateList)" + e.toString());
            } finally {
                // 若上面设置了事务标志，那么这里是提交事务，若没有设置，则是回滚事务
                if (sqLiteDatabase != null) {
                    // Ends the transaction before the last cursor is closed; it commits if
                    // setTransactionSuccessful ran and rolls back otherwise.
                    sqLiteDatabase.endTransaction();
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<FeedUpdate> feedUpdateList)结束执行");
            }
        }
    }

    /*******************************
     * delete
     *******************************/

    /**
     * 删除一条数据
     *
     * @return 返回删除的条目数
     */
    public synchronized int delete(long id) {
        LogUtils.logInfo(TAG, "delete(long id)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        // The result is the number of rows whose id matches, or 0 when none match or an exception
        // occurs.
        int numberOfDeletedRows = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // 返回删除的条目数
            numberOfDeletedRows = sqLiteDatabase.delete("feed_update", "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "delete(long id)结束执行");
        }
        return numberOfDeletedRows;
    }

    /**
     * 根据id删除很多条数据
     *
     * @return 返回删除的条目数
     */
    public synchronized int deleteByIds(long[] ids) {
        LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int numberOfDeletedRows = 0;
        // Null or empty input returns 0; the guard also means the placeholder builder is never
        // empty when its last character is removed.
        if (ids != null && ids.length != 0) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                // Builds one "?" per id so that each value is bound as an argument. For ids {5, 9,
                // 12} the loop gives "?,?,?," and stringIds {"5", "9", "12"}.
                StringBuilder placeHolders = new StringBuilder();
                String[] stringIds = new String[ids.length];
                for (int i = 0, size = ids.length; i < size; ++i) {
                    placeHolders.append('?').append(',');
                    stringIds[i] = String.valueOf(ids[i]);
                }
                // Drops the trailing comma, turning "?,?,?," into "?,?,?" so the clause reads id
                // in(?,?,?).
                placeHolders.deleteCharAt(placeHolders.length() - 1);
                // 开始事务
                sqLiteDatabase.beginTransaction();
                // 返回删除的条目数
                numberOfDeletedRows = sqLiteDatabase.delete("feed_update", "id in(" + placeHolders.toString() + ")", stringIds);
                // 设置事务标志为成功，当结束事务时就会提交事务
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "delete(long[] ids)" + e.toString());
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                }
                LogUtils.logInfo(TAG, "delete(long[] ids)结束执行");
            }
        }
        // Counts rows actually deleted, so a repeated id counts once; for example, {5, 5} matching
        // one row returns 1.
        return numberOfDeletedRows;
    }

    /**
     * 删除所有数据
     *
     * @return 返回删除的条目数
     */
    public synchronized int deleteAll() {
        LogUtils.logInfo(TAG, "deleteAll()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int numberOfDeletedRows = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // The where clause "1" matches every row, and SQLiteDatabase.delete then reports how
            // many rows were removed.
            numberOfDeletedRows = sqLiteDatabase.delete("feed_update", "1", null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteAll()结束执行");
        }
        return numberOfDeletedRows;
    }

    /*******************************
     * query
     *******************************/

    /**
     * 根据id查找
     */
    public synchronized FeedUpdate find(long id) {
        LogUtils.logInfo(TAG, "find(long id)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        FeedUpdate feedUpdate = null;
        try {
            // Reads go through the writable database too, as in every other query here.
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // A null projection returns every column for cursorToFeedUpdate to read.
            cursor = sqLiteDatabase.query("feed_update", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            // Only the first matching row is converted; when nothing matches, the result stays
            // null.
            if (cursor.moveToNext()) {
                //通过TableEntityHelper将Cursor封装为java实体类
                feedUpdate = TableEntityHelper.cursorToFeedUpdate(cursor);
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
        return feedUpdate;
    }

    /**
     * 根据多个id查找
     */
    public synchronized ArrayList<FeedUpdate> findList(long[] ids) {
        LogUtils.logInfo(TAG, "findList(long[] ids)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        // Stays null for null or empty ids, for no match and on an exception; a list is created
        // only when at least one row matched.
        ArrayList<FeedUpdate> feedUpdateList = null;
        if (ids != null && ids.length != 0) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                StringBuilder placeHolders = new StringBuilder();
                String[] stringIds = new String[ids.length];
                for (int i = 0, size = ids.length; i < size; ++i) {
                    placeHolders.append('?').append(',');
                    stringIds[i] = String.valueOf(ids[i]);
                }
                placeHolders.deleteCharAt(placeHolders.length() - 1);
                // Uses the same placeholder scheme as deleteByIds; with no ORDER BY, rows come
                // back in SQLite's order, not the order of ids.
                cursor = sqLiteDatabase.query("feed_update", null, "id in(" + placeHolders.toString() + ")", stringIds, null, null, null);
                if (cursor.getCount() == 0) {
                    // Returning inside try still runs the finally block, so the cursor is closed
                    // on this path.
                    return feedUpdateList;
                }
                feedUpdateList = new ArrayList<FeedUpdate>();
                while (cursor.moveToNext()) {
                    FeedUpdate feedUpdate = TableEntityHelper.cursorToFeedUpdate(cursor);
                    feedUpdateList.add(feedUpdate);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "findList(long[] ids)" + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                LogUtils.logInfo(TAG, "findList(long[] ids)结束执行");
            }
        }
        return feedUpdateList;
    }

    /**
     * 查询所有数据
     */
    public synchronized ArrayList<FeedUpdate> findAll() {
        LogUtils.logInfo(TAG, "findAll()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        // An empty table yields null rather than an empty list, the same as on an exception.
        ArrayList<FeedUpdate> feedUpdateList = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // With no selection and no ordering, this returns every row in SQLite's own order,
            // including rows with a negative priority.
            cursor = sqLiteDatabase.query("feed_update", null, null, null, null, null, null);
            if (cursor.getCount() == 0) {
                return feedUpdateList;
            }
            feedUpdateList = new ArrayList<FeedUpdate>();
            while (cursor.moveToNext()) {
                FeedUpdate feedUpdate = TableEntityHelper.cursorToFeedUpdate(cursor);
                feedUpdateList.add(feedUpdate);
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
        return feedUpdateList;
    }

    /**
     * 根据优先级和时间进行排序
     */
    public synchronized ArrayList<FeedUpdate> findAllByPriorityAndTime() {
        LogUtils.logInfo(TAG, "findAllByPriorityAndTime()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        ArrayList<FeedUpdate> feedUpdateList = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // Rows with a negative priority are left out; the rest are sorted by priority, highest
            // first, then by t, largest first. For rows (priority 2, t 10), (2, 30), (5, 1) and
            // (-1, 99), the result is (5, 1), (2, 30), (2, 10).
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM feed_update WHERE priority >= 0 ORDER BY priority DESC, t DESC", null);
            if (cursor.getCount() == 0) {
                return feedUpdateList;
            }
            feedUpdateList = new ArrayList<FeedUpdate>();
            while (cursor.moveToNext()) {
                FeedUpdate feedUpdate = TableEntityHelper.cursorToFeedUpdate(cursor);
                feedUpdateList.add(feedUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findAllByPriorityAndTime()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findAllByPriorityAndTime()结束执行");
        }
        return feedUpdateList;
    }

    /**
     * 根据FeedId查询
     */
    public synchronized long findIdByFeedId(long feedId) {
        LogUtils.logInfo(TAG, "findIDByFeedID(long feed_id)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // Only rows with priority >= 0 match; with no ORDER BY, which id comes back when
            // several rows share the feed_id is left to SQLite.
            cursor = sqLiteDatabase.query("feed_update", new String[]{"id"}, "feed_id = ? AND priority >= 0", new String[]{String.valueOf(feedId)}, null, null, null);
            // With no match, moveToNext returns false and getLong throws; the catch then lets the
            // method fall through to return 0.
            cursor.moveToNext();
            return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findIDByFeedID(long feed_id)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findIDByFeedID(long feed_id)结束执行");
        }
        return 0;
    }

    /**
     * 根据EventId 查找对应的最后一个
     */
    public synchronized FeedUpdate findLastByEventId(long eventID) {
        LogUtils.logInfo(TAG, "findLastByEventID(long eventID)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        FeedUpdate feedUpdate = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // The argument is compared with the feed_id column; sorting by t descending puts first
            // the row with the largest t among those with a non-negative priority.
            cursor = sqLiteDatabase.query("feed_update", null, "feed_id = ? AND  priority >= 0 ", new String[]{String.valueOf(eventID)}, null, null, "t DESC");
            if (cursor.moveToNext()) {
                feedUpdate = TableEntityHelper.cursorToFeedUpdate(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findLastByEventID(long eventID)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findLastByEventID(long eventID)结束执行");
        }
        return feedUpdate;
    }

    /**
     * 获取最大优先级
     */
    public synchronized int getMaxPriority() {
        LogUtils.logInfo(TAG, "getMaxPriority()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        int maxPriority = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // The first row of this descending list holds the highest non-negative priority. When
            // no row qualifies, getInt throws and 0 is kept, the same value a table whose top
            // priority is 0 returns.
            cursor = sqLiteDatabase.rawQuery("SELECT priority FROM feed_update WHERE priority >= 0 ORDER BY priority DESC", null);
            cursor.moveToNext();
            maxPriority = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getMaxPriority()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getMaxPriority()结束执行");
        }
        return maxPriority;
    }

    /**
     * 获取最新的一个FeedUpdate的存储时间
     */
    public synchronized long getLatestTime() {
        LogUtils.logInfo(TAG, "getLatestTime()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        long latestTime = -1;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // Unlike the priority-filtered queries, this one covers every row; an empty table
            // makes getLong throw, which leaves -1.
            cursor = sqLiteDatabase.rawQuery("SELECT t FROM feed_update ORDER BY t DESC", null);
            cursor.moveToNext();
            latestTime = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getLatestTime()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getLatestTime()结束执行");
        }
        return latestTime;
    }

    /**
     * 获取最老的一个FeedUpdate的存储时间
     */
    public synchronized long getEarliestTime() {
        LogUtils.logInfo(TAG, "getEarliestTime()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        long earliestTime = -1;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // Same as getLatestTime but sorted ascending, so the first row holds the smallest t;
            // an empty table gives -1.
            cursor = sqLiteDatabase.rawQuery("SELECT t FROM feed_update ORDER BY t ASC", null);
            cursor.moveToNext();
            earliestTime = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getEarliestTime()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getEarliestTime()结束执行");
        }
        return earliestTime;
    }

    /**
     * 查找state为未读的数量
     */
    public synchronized int getNewFeedUpdateCount() {
        LogUtils.logInfo(TAG, "getNewFeedUpdateCount()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        int count = -1;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // COUNT(*) always yields exactly one row, so -1 comes back only on an exception; the
            // filter matches exactly the rows that cleanupUnread resets.
            cursor = sqLiteDatabase.query("feed_update", new String[]{"COUNT(*)"}, "has_new = 1 AND priority >= 0", null, null, null, null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getNewFeedUpdateCount()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getNewFeedUpdateCount()结束执行");
        }
        return count;
    }

    /**
     * 查看数量
     */
    public synchronized int getCount() {
        LogUtils.logInfo(TAG, "getCount()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        int count = -1;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            // Counts every row, including those with a negative priority that the other counts
            // skip.
            cursor = sqLiteDatabase.query("feed_update", new String[]{"COUNT(*)"}, null, null, null, null, null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getCount()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getCount()结束执行");
        }
        return count;
    }

    //将未读数据标记为已读，返回更新的条目数
    public synchronized int cleanupUnread() {
        LogUtils.logInfo(TAG, "cleanupUnread()开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int count = 0;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Sets has_new to 0 on the same rows that getNewFeedUpdateCount counts, so after a
            // successful call that count is 0 until new unread rows are written. The result is the
            // number of rows changed, or 0 on an exception.
            values.put("has_new", 0);
            sqLiteDatabase.beginTransaction();
            count = sqLiteDatabase.update("feed_update", values, "has_new = 1 AND priority >= 0", null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "cleanupUnread()" + e.toString());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
            LogUtils.logInfo(TAG, "cleanupUnread()结束执行");
        }
        return count;
    }
}
