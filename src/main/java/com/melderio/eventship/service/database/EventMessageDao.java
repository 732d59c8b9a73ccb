/*
 * Provides the data access object for the event_message table. A single shared instance comes from
 * getInstance and is dropped by release. It wraps a DatabaseHelper and turns inserts, updates,
 * insert-or-update calls, deletes, queries and a row count into SQLiteDatabase calls. Entities
 * pass both ways through TableEntityHelper: toContentValues builds the values to write, and
 * cursorToEventMessage reads the current cursor row back. Rows are matched on the id or _id column
 * or grouped by event_id, and the ordered list queries sort on t. Each data method is synchronized
 * on the instance, logs its start and end, catches any exception and signals failure through its
 * default result of -1, 0 or null.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;

/**
 * 事件下的消息表在数据库中对应的Dao，用于操作本地数据库。
 */
public class EventMessageDao {
    /**
     * Log tag used by every LogUtils call in this class; it is the class's simple name.
     */
    private static final String TAG = EventMessageDao.class.getSimpleName();

    /**
     * Shared singleton; getInstance rebuilds it whenever it or dbHelper is null.
     */
    private static EventMessageDao instance = null;
    /**
     * Static, so every holder of the DAO reaches the same helper; the constructor sets it and
     * release clears it.
     */
    private static DatabaseHelper dbHelper = null;

    /**
     * Private so callers must go through getInstance; it fills the static dbHelper rather than an
     * instance field.
     */
    private EventMessageDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Builds the singleton lazily, and rebuilds it when dbHelper is null, which is the state
     * release leaves behind. Class-level synchronization keeps two threads from building two
     * instances. The context is used only when a new instance is built.
     */
    public static synchronized EventMessageDao getInstance(Context context) {
        if (instance == null || dbHelper == null) {
            instance = new EventMessageDao(context);
        }
        return instance;
    }

    /**
     * Clears both static references so the next getInstance builds a fresh DAO and helper; nothing
     * here closes the helper or the database.
     */
    public static synchronized void release() {
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    /**
     * 向本地数据库插入一条记录。
     */
    public synchronized long insert(ContentValues values) {
        LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
        // Stays -1 if an exception is caught; SQLiteDatabase.insert also returns -1 when it cannot
        // insert the row, so callers see the same value for both failures.
        long row_id = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            row_id = db.insert("event_message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
        }
        return row_id;
    }

    /**
     * 向本地数据库插入一条记录。
     *
     * @param eventMessage 事件下的一条消息
     */
    public synchronized long insertMessage(EventMessage eventMessage) {
        LogUtils.logInfo(TAG, "insert(EventMessage eventMessage)开始执行");
        long row_id = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Same as insert(ContentValues) except that the column values come from
            // TableEntityHelper.toContentValues, so the entity-to-column mapping lives there.
            row_id = db.insert("event_message", null,
                    TableEntityHelper.toContentValues(eventMessage));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(EventMessage eventMessage)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(EventMessage eventMessage)结束执行");
        }
        return row_id;
    }

    /**
     * 向本地数据库插入多条记录。
     */
    public synchronized void insertMessages(ArrayList<EventMessage> eventMessageList) {
        LogUtils.logInfo(TAG, "insert(ArrayList<EventMessage> eventMessageList)开始执行");
        SQLiteDatabase db = null;

        // Null or empty input returns before the database is opened, so no empty transaction is
        // started.
        if (eventMessageList == null || eventMessageList.size() == 0) {
            return;
        }
        try {
            db = dbHelper.getWritableDatabase();

            // One transaction covers the whole list: if anything throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back every row inserted so far.
            db.beginTransaction();

            // 将多条记录插入本地数据库
            for (EventMessage em : eventMessageList) {
                // The result of each insert is not checked; a row that insert rejects with -1
                // instead of throwing does not stop the loop, and the other rows still commit.
                db.insert("event_message", null, TableEntityHelper.toContentValues(em));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ArrayList<EventMessage> eventMessageList)" + e.toString());
        } finally {
            // db is null only when getWritableDatabase itself threw; no transaction was begun
            // then, so endTransaction must not be called.
            if (db != null)
                db.endTransaction();
            LogUtils.logInfo(TAG, "insert(ArrayList<EventMessage> eventMessageList)结束执行");
        }
    }

    /**
     * 更新本地数据库中一条记录。
     */
    public synchronized int update(ContentValues cv) {
        // Stays 0 when an exception is caught, which looks the same to callers as no matching row.
        int updateCount = 0;
        LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The row is chosen by the id value carried inside cv itself; since cv also holds id,
            // that column is written back with the same value. Example: cv {id=12, status=1}
            // updates the row whose id is 12 and returns 1, or 0 if there is no such row.
            updateCount = db.update("event_message", cv, "id = ?", new String[]{cv.getAsString("id")});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
        }
        return updateCount;
    }

    /**
     * Same as update, but it matches on the _id column and takes the key from cv's _id entry
     * instead of id.
     */
    public synchronized int updateByUnderscoreId(ContentValues cv) {
        int updateCount = 0;
        LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            updateCount = db.update("event_message", cv, "_id = ?", new String[]{cv.getAsString("_id")});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "updateBy_ID(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "updateBy_ID(ContentValues values)结束执行");
        }
        return updateCount;
    }

    /**
     * 更新本地数据库中一条记录。
     *
     * @param eventMessage 事件下的一条消息
     */
    public synchronized int updateMessage(EventMessage eventMessage) {
        LogUtils.logInfo(TAG, "update(EventMessage eventMessage)开始执行");
        int updateCount = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The converted values supply both the key and the columns to write, so every column
            // that toContentValues produced is overwritten on the matching row.
            ContentValues cv = TableEntityHelper.toContentValues(eventMessage);
            updateCount = db.update("event_message", cv,
                    "id = ? ", new String[]{cv.getAsString("id")});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(EventMessage eventMessage)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(EventMessage eventMessage)结束执行");
        }
        return updateCount;
    }

    /**
     * 更新本地数据库中多条记录。
     */
    public synchronized int updateMessages(ArrayList<EventMessage> eventMessageList) {
        LogUtils.logInfo(TAG, "update(ArrayList<EventMessage> eventMessageList)开始执行");
        int updateCount = 0;
        SQLiteDatabase db = null;
        if (eventMessageList == null || eventMessageList.size() == 0) {
            return updateCount;
        }
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            // 将多条记录更新本地数据库
            for (EventMessage em : eventMessageList) {
                ContentValues cv = TableEntityHelper.toContentValues(em);

                // update returns the number of rows it changed. updateCount counts the messages
                // that matched at least one row, not the total rows. Example: three messages where
                // only two ids exist in the table give 2.
                long resultNum = db.update("event_message", cv,
                        "id = ? ", new String[]{cv.getAsString("id")});

                if (resultNum > 0) {
                    updateCount++;
                }
            }
            // If an update throws before this line, endTransaction rolls back all changes, but the
            // count of messages handled before the throw is still returned.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ArrayList<EventMessage> eventMessageList)" + e.toString());
        } finally {
            if (db != null)
                db.endTransaction();
            LogUtils.logInfo(TAG, "update(ArrayList<EventMessage> eventMessageList)结束执行");
        }
        return updateCount;
    }

    /**
     * 向数据库中插入一条记录，如果已经存在则更新。
     */
    public synchronized void insertOrUpdate(ContentValues cv) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String table = "event_message";

            // Existence check: it selects only the id column of rows whose id equals cv's id, and
            // the cursor's row count decides between update and insert.
            cursor = db.query(
                    table,
                    new String[]{"id"},
                    "id = ?",
                    new String[]{cv.getAsString("id")},
                    null, null, null);

            // An existing id is updated in place; otherwise cv is inserted as a new row. The
            // lookup and the write are separate statements with no transaction, and the method's
            // lock keeps other calls on this instance from running between them.
            if (cursor != null && cursor.getCount() > 0) {
                db.update(table, cv, "id = ?", new String[]{cv.getAsString("id")});
            } else {
                db.insert(table, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
        } finally {
            // Closing here releases the cursor whether the method updated, inserted or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
        }
    }

    /**
     * 向本地数据库插入一条记录，如果已经存在则更新。
     *
     * @param eventMessage 事件下的一条消息
     */
    public synchronized void insertOrUpdateMessage(EventMessage eventMessage) {
        LogUtils.logInfo(TAG, "insertOrUpdate(EventMessage eventMessage)开始执行");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String table = "event_message";
            // Converted once, so the lookup key and the written values come from the same
            // ContentValues.
            ContentValues cv = TableEntityHelper.toContentValues(eventMessage);
            cursor = db.query(
                    table,
                    new String[]{"id"},
                    "id = ?",
                    new String[]{cv.getAsString("id")},
                    null, null, null);

            // Same decision as insertOrUpdate: a count above 0 means update by id; otherwise
            // insert.
            if (cursor != null && cursor.getCount() > 0) {
                db.update(table, cv, "id = ?", new String[]{cv.getAsString("id")});
            } else {
                db.insert(table, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(EventMessage eventMessage)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(EventMessage eventMessage)结束执行");
        }
    }

    /**
     * 向本地数据库插入多条记录，如果已经存在则更新。
     */
    public synchronized void insertOrUpdateMessages(ArrayList<EventMessage> eventMessageList) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<EventMessage> eventMessageList)开始执行");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // A null or empty list returns before the database is touched.
        if (eventMessageList == null || eventMessageList.size() == 0) {
            return;
        }
        try {
            db = dbHelper.getWritableDatabase();

            // All lookups and writes share this transaction, so a throw anywhere rolls back the
            // whole batch.
            db.beginTransaction();
            String table = "event_message";
            // 将多条记录插入本地数据库
            for (EventMessage em : eventMessageList) {
                ContentValues cv = TableEntityHelper.toContentValues(em);

                // 关闭上一条记录查询时打开的游标
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = db.query(
                        table,
                        new String[]{"id"},
                        "id = ?",
                        new String[]{cv.getAsString("id")},
                        null, null, null);

                // The lookups run inside the same transaction, so they see rows written earlier in
                // the batch. A later message with the same id therefore updates the row instead of
                // inserting a duplicate. Example: two messages with id 5 and no stored row give
                // one insert and then one update.
                if (cursor != null && cursor.getCount() > 0) {
                    db.update(table, cv, "id = ?", new String[]{cv.getAsString("id")});
                } else {
                    db.insert(table, null, cv);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<EventMessage> eventMessageList)" + e.toString());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and otherwise
            // rolls back; after that, the cursor from the last pass of the loop is closed.
            if (db != null)
                db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<EventMessage> eventMessageList)结束执行");
        }
    }

    /**
     * 在本地数据库中删除本地id是参数值的记录。
     *
     * @param id 本地记录的id。
     * @return 受影响的行数。
     */
    public synchronized int delete(long id) {
        // deletedCount is updated with +=, but each delete method makes only one delete call, so
        // it simply holds that call's row count.
        int deletedCount = 0;
        LogUtils.logInfo(TAG, "delete(long id)开始执行");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            deletedCount += db.delete("event_message",
                    "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "delete(long id)结束执行");
        }
        return deletedCount;
    }

    /**
     * 在本地数据库中删除数组中本地id的记录。
     */
    public synchronized int deleteByIds(long[] ids) {
        int deletedCount = 0;

        LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");
        // Returns 0 before the placeholder loop runs, because with no ids the builder stays empty
        // and deleteCharAt at index -1 would throw.
        if (ids == null || ids.length == 0) {
            return deletedCount;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            String[] args = new String[ids.length];
            int counter = 0;
            // Adds one ? placeholder and one bound string per id in the same order, so each
            // argument lines up with its placeholder. Example: {4, 7, 9} builds "?,?,?," and args
            // {"4","7","9"}.
            for (Long one : ids) {
                builder.append('?').append(',');
                args[counter] = String.valueOf(one);
                counter++;
            }
            // Drops the trailing comma, leaving "?,?,?" and the clause id in(?,?,?).
            builder.deleteCharAt(builder.length() - 1);

            // The transaction begins only after the clause is built, so it wraps just the single
            // delete statement.
            db.beginTransaction();
            // A duplicate id binds the same value twice but its row is deleted only once, so the
            // count can be smaller than ids.length.
            deletedCount += db.delete("event_message",
                    "id in(" + builder.toString() + ")", args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long[] ids)" + e.toString());
        } finally {
            if (db != null)
                db.endTransaction();
            LogUtils.logInfo(TAG, "delete(long[] ids)结束执行");
        }
        return deletedCount;
    }

    /**
     * 在本地数据库中删除消息对应的事件的id是参数值的记录。
     *
     * @param eventID 记录消息对应的事件的id。
     * @return 受影响的行数。
     */
    public synchronized int deleteByEventId(long eventID) {
        LogUtils.logInfo(TAG, "deleteByEventID(long event_id)开始执行");
        SQLiteDatabase db = null;
        int deletedCount = 0;
        try {
            db = dbHelper.getWritableDatabase();
            // One delete statement inside a transaction removes every message whose event_id
            // matches; the count of removed rows is returned.
            db.beginTransaction();
            deletedCount += db.delete("event_message",
                    "event_id = ?", new String[]{String.valueOf(eventID)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteByEventID(long event_id)" + e.toString());
        } finally {
            if (db != null)
                db.endTransaction();
            LogUtils.logInfo(TAG, "deleteByEventID(long event_id)结束执行");
        }
        return deletedCount;
    }

    /**
     * Same as delete, but it matches the _id column instead of id. It runs one statement with no
     * transaction.
     */
    public synchronized int deleteByUnderscoreId(long _id) {
        int deletedCount = 0;
        LogUtils.logInfo(TAG, "delete(long _id)开始执行");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            deletedCount += db.delete("event_message",
                    "_id = ?", new String[]{String.valueOf(_id)});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long _id)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "delete(long _id)结束执行");
        }
        return deletedCount;
    }

    /**
     * 清空数据库中记录。
     */
    public synchronized int deleteAll() {
        LogUtils.logInfo(TAG, "deleteAll()开始执行");
        int deletedCount = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The where clause "1" matches every row; passing it instead of null makes delete
            // report the number of rows removed.
            deletedCount += db.delete("event_message",
                    "1", null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteAll()结束执行");
        }
        return deletedCount;
    }

    /**
     * 在本地数据库中查找本地id是参数值的记录。
     *
     * @param id 本地记录的id。
     * @return 本地id是参数值的记录。如果没有，则返回null。
     */
    public synchronized EventMessage find(long id) {
        LogUtils.logInfo(TAG, "find(long id)开始执行");
        EventMessage eventMessage = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null column list selects every column, so cursorToEventMessage can read the full
            // row.
            cursor = db.query("event_message",
                    null,
                    "id = ?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null);

            // Only the first matching row is converted. If several rows share the id the rest are
            // ignored; with no match, or on an exception, null is returned.
            if (cursor.moveToNext()) {
                eventMessage = TableEntityHelper.cursorToEventMessage(cursor);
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
        return eventMessage;
    }

    /**
     * Same lookup as find, but keyed on the _id column.
     */
    public synchronized EventMessage findByUnderscoreId(long _id) {
        LogUtils.logInfo(TAG, "findBy_ID(long _id)开始执行");
        EventMessage eventMessage = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("event_message",
                    null,
                    "_id = ?",
                    new String[]{String.valueOf(_id)},
                    null,
                    null,
                    null);

            if (cursor.moveToNext()) {
                eventMessage = TableEntityHelper.cursorToEventMessage(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findBy_ID(long _id)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findBy_ID(long _id)结束执行");
        }
        return eventMessage;
    }

    /**
     * 在本地数据库中查找消息对应的事件的id是参数值的记录。
     *
     * @param eventID 消息对应的事件的id。
     * @return 消息对应的事件是参数值的所有记录。如果没有，则返回null。
     */
    public synchronized ArrayList<EventMessage> findByEventId(long eventID) {
        LogUtils.logInfo(TAG, "findByEventID(long eventID)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Returns all rows of the event, sorted ascending by t.
            cursor = db.query("event_message",
                    null,
                    "event_id = ?",
                    new String[]{String.valueOf(eventID)},
                    null,
                    null,
                    "t ASC");

            // No rows returns null rather than an empty list, so callers must check for null; the
            // finally block still closes the cursor on this early return.
            if (cursor.getCount() == 0) {
                return result;
            }

            // The list is created only once rows exist; if conversion throws partway, the partly
            // filled list is returned.
            result = new ArrayList<EventMessage>();
            EventMessage message;
            while (cursor.moveToNext()) {
                message = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByEventID(long eventID)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByEventID(long eventID)结束执行");
        }

        return result;
    }

    /**
     * 在本地数据库中查找消息对应的事件中类型是参数值的记录。
     *
     * @param eventID     消息对应的事件的id。
     * @param contentType 消息的类型。
     * @return 消息对应的事件是参数值的所有记录。如果没有，则返回null。
     */
    public synchronized ArrayList<EventMessage> findByEventIdAndContentType(long eventID, int contentType) {
        LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Besides the event and type, only rows with unsent equal to 0 and a non-negative
            // status are returned, sorted ascending by t.
            cursor = db.query("event_message",
                    null,
                    "event_id = ? AND content_type = ? AND unsent = ? AND status >= 0",
                    new String[]{String.valueOf(eventID), String.valueOf(contentType), String.valueOf(0)},
                    null,
                    null,
                    "t ASC");

            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();

            EventMessage message;
            while (cursor.moveToNext()) {
                message = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType)结束执行");
        }

        return result;
    }

    /**
     * 在本地数据库中查找消息对应的事件中类型和状态是参数值的记录。
     *
     * @param eventID     消息对应的事件的id。
     * @param contentType 消息的类型。
     * @param status      消息的状态
     * @return 消息对应的事件是参数值的所有记录。如果没有，则返回null。
     */
    public synchronized ArrayList<EventMessage> findByEventIdContentTypeStatus(long eventID, int contentType, int status) {
        LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType, int status)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Like findByEventIdAndContentType, but status must equal the argument instead of
            // being at least 0; unsent must still be 0.
            cursor = db.query("event_message",
                    null,
                    "event_id = ? AND content_type = ? AND unsent = ? AND status = ?",
                    new String[]{String.valueOf(eventID), String.valueOf(contentType), String.valueOf(0),
                            String.valueOf(status)},
                    null,
                    null,
                    "t ASC");

            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();

            EventMessage message;
            while (cursor.moveToNext()) {
                message = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType, int status)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByEventID(long eventID, int contentType, int status)结束执行");
        }

        return result;
    }

    /**
     * 在本地数据库中查找事件下状态为9的未待发送消息，contentType小于0时不按类型过滤。
     *
     * @param eventID     消息对应的事件的id。
     * @param contentType 消息的类型。
     * @return 符合条件的所有记录，按时间倒序。如果没有，则返回null。
     */
    public synchronized ArrayList<EventMessage> findImportantMessageByContentType(long eventID, int contentType) {
        LogUtils.logInfo(TAG, "findImportantMessageByContentType(long eventID, int contentType)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A contentType of 0 or more adds a type filter; a negative value matches every type.
            // Both branches require status 9 and unsent 0 and sort descending by t. Example:
            // contentType -1 runs the second query with only event_id, status and unsent bound.
            if (contentType >= 0) {
                cursor = db.query("event_message",
                        null,
                        "event_id = ? AND content_type = ? AND status = ? AND unsent = ?",
                        new String[]{String.valueOf(eventID), String.valueOf(contentType),
                                String.valueOf(9),
                                String.valueOf(0)},
                        null,
                        null,
                        "t DESC");
            } else {
                cursor = db.query("event_message",
                        null,
                        "event_id = ? AND status = ? AND unsent = ?",
                        new String[]{String.valueOf(eventID), String.valueOf(9),
                                String.valueOf(0)},
                        null,
                        null,
                        "t DESC");
            }

            // cursor was set by whichever branch ran; if query threw, control is already in the
            // catch block.
            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();

            EventMessage message;
            while (cursor.moveToNext()) {
                message = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findImportantMessageByContentType(long eventID, int contentType)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findImportantMessageByContentType(long eventID, int contentType)结束执行");
        }

        return result;
    }

    /**
     * 获取属于给定事件的所有消息的时间。
     *
     * @param eventID 事件的id。
     * @return 每个元素是属于给定事件的一条消息的记录的时间。如果没有，则返回null。
     */
    public synchronized long[] findTimesByEventId(long eventID) {
        LogUtils.logInfo(TAG, "findTimeByEventID(long eventID)开始执行");
        long[] result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only column t is fetched, and rows with a negative status are left out.
            cursor = db.query("event_message",
                    new String[]{"t"},
                    "event_id = ? AND status >= 0",
                    new String[]{String.valueOf(eventID)},
                    null,
                    null,
                    "t ASC");

            // The count sizes the array exactly, so index cannot run past the end while the cursor
            // is walked. Example: three rows give a long[3] holding their t values in ascending
            // order.
            int count = cursor.getCount();

            if (count <= 0) {
                return result;
            }

            result = new long[count];

            int index = 0;

            while (cursor.moveToNext()) {
                // Column 0 is t, the only column selected.
                result[index++] = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findTimeByEventID(long eventID)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findTimeByEventID(long eventID)结束执行");
        }
        return result;
    }

    /**
     * 在本地数据库中查找本地id在数组中的多条记录。
     *
     * @param ids 记录本地id列表。
     */
    public synchronized ArrayList<EventMessage> findListByIds(long[] ids) {
        LogUtils.logInfo(TAG, "findList(long[] ids)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        // Null or empty ids return null before any placeholder is built, for the same reason as in
        // deleteByIds.
        if(ids == null || ids.length == 0) {
            return result;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            String[] args = new String[ids.length];
            int counter = 0;
            // Builds one placeholder and one argument per id, in order, as in deleteByIds.
            for (Long one : ids) {
                builder.append('?').append(',');
                args[counter] = String.valueOf(one);
                counter++;
            }
            builder.deleteCharAt(builder.length() - 1);

            // orderBy is null, so SQLite gives no ordering guarantee, and a duplicate id in the
            // array still yields its row only once.
            cursor = db.query("event_message", null,
                    "id in(" + builder.toString() + ")",
                    args, null, null, null);

            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();
            EventMessage em;

            while (cursor.moveToNext()) {
                em = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(em);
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
        return result;
    }

    /**
     * Returns the event's messages whose unsent value is above 0, with no ORDER BY; it returns
     * null when there are none or on an exception.
     */
    public synchronized ArrayList<EventMessage> findUnsentByEventId(long eventID) {
        LogUtils.logInfo(TAG, "findUnsentByEventID(long event_id)开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("event_message",
                    null,
                    "event_id = ? AND unsent > 0",
                    new String[]{String.valueOf(eventID)},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();
            EventMessage em;

            while (cursor.moveToNext()) {
                em = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(em);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findUnsentByEventID(long event_id)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findUnsentByEventID(long event_id)结束执行");
        }
        return result;
    }

    /**
     * 在本地数据库中查找数据库中的所有记录。
     */
    public synchronized ArrayList<EventMessage> findAll() {
        LogUtils.logInfo(TAG, "findAll()开始执行");
        ArrayList<EventMessage> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // All-null selection arguments return every column of every row.
            cursor = db.query("event_message",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            // An empty table returns null, not an empty list.
            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<EventMessage>();
            EventMessage eventMessage;

            while (cursor.moveToNext()) {
                eventMessage = TableEntityHelper.cursorToEventMessage(cursor);
                result.add(eventMessage);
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
        return result;
    }

    /**
     * Counts rows through a COUNT(*) column expression; the aggregate always yields exactly one
     * row, so column 0 holds the count.
     */
    public synchronized int getCount() {
        LogUtils.logInfo(TAG, "getCount()开始执行");
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("event_message", new String[]{"COUNT(*)"}, null, null, null, null, null);
            cursor.moveToNext();
            // The return inside try still runs the finally block, which closes the cursor before
            // the value is handed back.
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getCount()" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "getCount()结束执行");
        }
        // Reached only after a caught exception; -1 separates failure from an empty table's 0.
        return -1;
    }
}
