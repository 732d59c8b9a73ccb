/*
 * Reads and writes the events table of the app's SQLite database through one shared DAO instance,
 * using TableEntityHelper to turn Events objects into ContentValues and cursor rows back into
 * Events. Every public method is synchronized, takes the writable database from the shared
 * DatabaseHelper, logs a start line and an end line, and catches every Exception; on failure it
 * returns whatever it holds at that point, usually its starting value of -1, 0, false or null.
 * Batch writes run inside a single transaction that is marked successful only when the loop
 * completes, and endTransaction in finally commits or rolls back. Date and time filters wrap the
 * startdate, untildate, begintime and endtime columns in SQLite's date() and time() functions and
 * pick rows by a different set of numeric event_type values in each method. Some deletes also
 * remove the matching attenders rows, and the two invitation queries pair each event with its
 * attender and user records through AttenderDao and UsersDao.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Held as a single instance obtained through getInstance; the public methods are synchronized on
 * that instance, so calls made through it run one at a time.
 */
public class EventDao {
    /**
     * Log tag used for the start and end lines and the exception text that every method writes.
     */
    private static final String TAG = EventDao.class.getSimpleName();

    /**
     * Shared instance handed out by getInstance; release sets it back to null so that the next
     * getInstance call builds a new one.
     */
    private static EventDao instance = null;
    /**
     * Static, so it is shared by every instance; the constructor sets it and release clears it.
     * getInstance checks it as well as instance, so a cleared helper forces a rebuild even if an
     * instance is still referenced.
     */
    private static DatabaseHelper dbHelper = null;
    /**
     * Kept only so that the invitation queries can obtain AttenderDao and UsersDao; it is whatever
     * context was passed to the getInstance call that created this instance.
     */
    private Context context = null;

    /**
     * Private so that instances come only from getInstance. It overwrites the static dbHelper,
     * which every method reads when it opens the database.
     */
    private EventDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Builds a new DAO when either static is null, so after release the context passed here
     * becomes the stored one; otherwise the context argument is ignored and the existing instance
     * is returned.
     */
    public static synchronized EventDao getInstance(Context context) {
        if (instance == null || dbHelper == null) {
            instance = new EventDao(context);
        }

        return instance;
    }

    /**
     * Drops both statics so that the next getInstance builds a fresh DAO and helper. References to
     * the old instance that callers still hold keep using the dbHelper that is current at each
     * call, which is null until getInstance runs again.
     */
    public static synchronized void release() {
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    /**
     * Inserts the raw values as given, so the caller chooses every column, event_id included if it
     * wants to set it. Returns the new row id, or -1 when the insert fails or throws.
     */
    public synchronized long insert(ContentValues values) {
        LogUtils.logInfo(TAG, "insert(ContentValues values)开始执行");
        long _id = -1;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 instead of throwing on most constraint errors, so
            // the catch block mainly covers failures to open the database or a null dbHelper.
            _id = sqLiteDatabase.insert("events", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(ContentValues values)结束执行");
        }

        return _id;
    }

    /**
     * Same as the ContentValues overload, but the column values come from
     * TableEntityHelper.toContentValues(event).
     */
    public synchronized long insert(Events event) {
        LogUtils.logInfo(TAG, "insert(Events event)开始执行");
        long _id = -1;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = TableEntityHelper.toContentValues(event);
            _id = sqLiteDatabase.insert("events", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(Events event)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(Events event)结束执行");
        }

        return _id;
    }

    /**
     * Stores the event with the given type and returns the new row id, or -1.
     */
    public synchronized long insert(Events event, int eventType) {
        LogUtils.logInfo(TAG, "insert(Events event, int eventType)开始执行");
        long _id = -1;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            // Writes the type into the caller's Events object before conversion, so the caller
            // sees the new type even when the insert then fails.
            event.setEvent_type(eventType);
            ContentValues values = TableEntityHelper.toContentValues(event);
            _id = sqLiteDatabase.insert("events", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insert(Events event, int eventType)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "insert(Events event, int eventType)结束执行");
        }

        return _id;
    }

    /**
     * Inserts each event of the list in one transaction and reports no result. A null or empty
     * list does nothing, not even the end log line.
     */
    public synchronized void insertAll(ArrayList<Events> eventsList) {
        LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList)开始执行");

        // The guard skips opening the database for null or empty input, so endTransaction is never
        // reached without a matching beginTransaction.
        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                // Grouping the inserts in one transaction lets SQLite write them together; if
                // anything throws, the success mark below is skipped and endTransaction rolls back
                // every row inserted so far.
                sqLiteDatabase.beginTransaction();
                int size = eventsList.size();
                for (int i = 0; i < size; i++) {
                    final Events events = eventsList.get(i);

                    ContentValues values = TableEntityHelper.toContentValues(events);
                    // The returned row id is ignored, and an insert that fails without throwing
                    // returns -1 and lets the loop go on, so that row is missing while the rest
                    // still commit.
                    sqLiteDatabase.insert("events", null, values);
                }
                // Reached only when every element has been converted and inserted without an
                // exception; without this call endTransaction would roll back the whole batch.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList)" + e.toString());
            } finally {
                // The null check covers failures in getWritableDatabase, where no transaction was
                // begun; otherwise endTransaction commits or rolls back depending on whether the
                // success mark was set.
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList)结束执行");
            }
        }
    }

    /**
     * Batch insert like insertAll(list), but each element goes through the two-argument
     * toContentValues, which takes the type, instead of having its type set on the object as
     * insert(event, eventType) does.
     */
    public synchronized void insertAll(ArrayList<Events> eventsList, int eventType) {
        LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList, int eventType)开始执行");

        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                sqLiteDatabase.beginTransaction();
                Iterator<Events> eventsIterator = eventsList.iterator();
                while (eventsIterator.hasNext()) {
                    Events events = eventsIterator.next();

                    // The returned values carry the event_id of each element, and that id decides
                    // whether the insert collides with an existing row.
                    ContentValues values = TableEntityHelper.toContentValues(events, eventType);
                    sqLiteDatabase.insert("events", null, values);
                }
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList, int eventType)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                LogUtils.logInfo(TAG, "insert(ArrayList<Events> eventsList, int eventType)结束执行");
            }
        }
    }

    /**
     * Updates the row whose event_id equals the event_id inside values, and returns the number of
     * rows changed: 0 when no row has that id, or on an exception.
     */
    public synchronized int update(ContentValues values) {
        LogUtils.logInfo(TAG, "update(ContentValues values)开始执行");
        int rowcount = 0;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String whereClause = "event_id = ?";
            // The values must hold an event_id, since it is the only key used to find the row; the
            // same event_id is also written back as part of the SET list, which leaves it
            // unchanged.
            String[] whereArgs = new String[]{values.getAsString("event_id")};

            // Every other column present in values is overwritten; columns absent from values keep
            // their stored data.
            rowcount = sqLiteDatabase.update("events", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(ContentValues values)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(ContentValues values)结束执行");
        }

        return rowcount;
    }

    /**
     * Converts the event with toContentValues(event) and updates by its event_id, returning the
     * changed-row count or 0.
     */
    public synchronized int update(Events event) {
        LogUtils.logInfo(TAG, "update(Events event)开始执行");
        int rowcount = 0;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = TableEntityHelper.toContentValues(event);

            String whereClause = "event_id = ? ";
            String whereArgs[] = new String[]{values.getAsString("event_id")};

            rowcount = sqLiteDatabase.update("events", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(Events event)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(Events event)结束执行");
        }

        return rowcount;
    }

    /**
     * Like update(event), but the values come from toContentValues(event, eventType), so the
     * stored row takes the type passed here; the Events object itself is not modified by this
     * method.
     */
    public synchronized int update(Events event, int eventType) {
        LogUtils.logInfo(TAG, "update(Events event, int eventType)开始执行");
        int rowcount = 0;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = TableEntityHelper.toContentValues(event, eventType);

            String whereClause = "event_id = ? ";
            String whereArgs[] = new String[]{values.getAsString("event_id")};

            rowcount = sqLiteDatabase.update("events", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "update(Events event, int eventType)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "update(Events event, int eventType)结束执行");
        }

        return rowcount;
    }

    /**
     * Updates every listed event in one transaction and returns how many of them matched an
     * existing row. Null or empty input returns 0 without touching the database.
     */
    public synchronized int updateAll(ArrayList<Events> eventsList) {
        LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList)开始执行");
        // Counts events, not rows: an event whose update changes one row adds exactly 1. For a
        // list of three events where one event_id has no row, the result is 2.
        int rowcount = 0;

        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                sqLiteDatabase.beginTransaction();
                Iterator<Events> eventsIterator = eventsList.iterator();
                while (eventsIterator.hasNext()) {
                    Events events = eventsIterator.next();

                    ContentValues values = TableEntityHelper.toContentValues(events);

                    String whereClause = "event_id = ? ";
                    String whereArgs[] = new String[]{values.getAsString("event_id")};

                    // Counts rows changed: update() returns 0 for an id with no row.
                    if(sqLiteDatabase.update("events", values, whereClause, whereArgs) > 0) {
                        rowcount++;
                    }
                }

                // If an exception interrupts the loop, this line is skipped and the updates roll
                // back, but the count gathered up to that point is still returned.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList)结束执行");
            }
        }

        // Stays 0 for null or empty input, for a list where no event_id matches, and when the
        // first update throws.
        return rowcount;
    }

    /**
     * Same as updateAll(list), but each event is converted with toContentValues(events,
     * eventType), so every updated row gets the type passed here.
     */
    public synchronized int updateAll(ArrayList<Events> eventsList, int eventType) {
        LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList, int eventType)开始执行");
        int rowcount = 0;

        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                sqLiteDatabase.beginTransaction();
                Iterator<Events> eventsIterator = eventsList.iterator();
                while (eventsIterator.hasNext()) {
                    Events events = eventsIterator.next();

                    ContentValues values = TableEntityHelper.toContentValues(events, eventType);

                    String whereClause = "event_id = ? ";
                    String whereArgs[] = new String[]{values.getAsString("event_id")};

                    // Only updates that change at least one row are counted; the count is returned
                    // even if a later element throws and the transaction is rolled back.
                    if(sqLiteDatabase.update("events", values, whereClause, whereArgs) > 0) {
                        rowcount++;
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList, int eventType)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                LogUtils.logInfo(TAG, "update(ArrayList<Events> eventsList, int eventType)结束执行");
            }
        }

        return rowcount;
    }

    /**
     * Writes values as an update when a row with the same event_id exists and as an insert
     * otherwise; nothing is returned, so callers cannot tell which branch ran or whether it
     * succeeded.
     */
    public synchronized void insertOrUpdate(ContentValues values) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            String selection = "event_id = ?";
            String[] selectionArgs = new String[]{values.getAsString("event_id")};

            // Only the event_id column is requested, since the cursor is used just to test for a
            // match.
            cursor = sqLiteDatabase.query("events", new String[]{"event_id"},
                    selection, selectionArgs, null, null, null);
            // A count of one or more rows means the update branch runs on all matching rows; an
            // empty cursor leads to the insert, which keeps the event_id given in values.
            if (cursor != null && cursor.getCount() > 0) {
                sqLiteDatabase.update("events", values, selection, selectionArgs);
            } else {
                sqLiteDatabase.insert("events", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogUtils.logInfo(TAG, "insertOrUpdate(ContentValues values)结束执行");
        }
    }

    /**
     * Upsert for an Events object: converted with toContentValues(event), then the same
     * query-then-write steps as the ContentValues overload. Not wrapped in a transaction, so the
     * lookup and the write are two separate statements.
     */
    public synchronized void insertOrUpdate(Events event) {
        LogUtils.logInfo(TAG, "insertOrUpdate(Events event)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            ContentValues values = TableEntityHelper.toContentValues(event);

            String selection = "event_id = ?";
            String[] selectionArgs = new String[]{values.getAsString("event_id")};

            cursor = sqLiteDatabase.query("events", new String[]{"event_id"},
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                sqLiteDatabase.update("events", values, selection, selectionArgs);
            } else {
                sqLiteDatabase.insert("events", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(Events event)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogUtils.logInfo(TAG, "insertOrUpdate(Events event)结束执行");
        }
    }

    /**
     * Upsert using toContentValues(event, eventType), so the written row carries the passed type
     * whether it is inserted or updated.
     */
    public synchronized void insertOrUpdate(Events event, int eventType) {
        LogUtils.logInfo(TAG, "insertOrUpdate(Events event, int eventType)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            ContentValues values = TableEntityHelper.toContentValues(event, eventType);

            String selection = "event_id = ?";
            String[] selectionArgs = new String[]{values.getAsString("event_id")};

            cursor = sqLiteDatabase.query("events", new String[]{"event_id"},
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                sqLiteDatabase.update("events", values, selection, selectionArgs);
            } else {
                sqLiteDatabase.insert("events", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "insertOrUpdate(Events event, int eventType)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogUtils.logInfo(TAG, "insertOrUpdate(Events event, int eventType)结束执行");
        }
    }

    /**
     * Upserts each event in one transaction, deciding per event between update and insert. Because
     * each lookup sees the rows written earlier in the same transaction, a list with two events
     * sharing an event_id inserts the first one and then updates that row with the second.
     */
    public synchronized void insertOrUpdateAll(ArrayList<Events> eventsList) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList)开始执行");
        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;
            Cursor cursor = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                sqLiteDatabase.beginTransaction();
                Iterator<Events> eventsIterator = eventsList.iterator();
                while (eventsIterator.hasNext()) {
                    Events events = eventsIterator.next();

                    // The event_id read from these values is the key for both the lookup and, if a
                    // row exists, the update.
                    ContentValues values = TableEntityHelper.toContentValues(events);

                    String selection = "event_id = ?";
                    String[] selectionArgs = new String[]{values.getAsString("event_id")};

                    // close the cursor of the previous element before querying again
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = sqLiteDatabase.query("events", new String[]{"event_id"},
                            selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        sqLiteDatabase.update("events", values, selection, selectionArgs);
                    } else {
                        sqLiteDatabase.insert("events", null, values);
                    }
                }
                // Marked only after all elements were handled; an exception in any lookup or write
                // skips this and endTransaction rolls back the whole batch.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                // Closes the cursor of the last element, or the one left open when an exception
                // stopped the loop.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList)结束执行");
            }
        }
    }

    /**
     * Batch upsert like insertOrUpdateAll(list), with every element converted by
     * toContentValues(events, eventType) so both inserted and updated rows take the given type.
     */
    public synchronized void insertOrUpdateAll(ArrayList<Events> eventsList, int eventType) {
        LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList, int eventType)开始执行");
        if (eventsList != null && eventsList.size() != 0) {
            SQLiteDatabase sqLiteDatabase = null;
            Cursor cursor = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
                sqLiteDatabase.beginTransaction();
                Iterator<Events> eventsIterator = eventsList.iterator();
                while (eventsIterator.hasNext()) {
                    Events events = eventsIterator.next();

                    ContentValues values = TableEntityHelper.toContentValues(events, eventType);

                    String selection = "event_id = ?";
                    String[] selectionArgs = new String[]{values.getAsString("event_id")};

                    // close the cursor of the previous element before querying again
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = sqLiteDatabase.query("events", new String[]{"event_id"},
                            selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        sqLiteDatabase.update("events", values, selection, selectionArgs);
                    } else {
                        sqLiteDatabase.insert("events", null, values);
                    }
                }
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList, int eventType)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                LogUtils.logInfo(TAG, "insertOrUpdate(ArrayList<Events> eventsList, int eventType)结束执行");
            }
        }
    }

    /**
     * Deletes the events row whose event_id equals the argument and returns the number of rows
     * removed, 0 if none matched or on an exception. Attenders rows are not touched here.
     */
    public synchronized int delete(long _id) {
        LogUtils.logInfo(TAG, "delete(long id)开始执行");
        int rowcount = 0;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String whereClause = "event_id = ?";
            // The id is bound as its decimal text form, and SQLite compares it against the
            // event_id column.
            String[] whereArgs = new String[]{String.valueOf(_id)};

            rowcount = sqLiteDatabase.delete("events", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "delete(long id)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "delete(long id)结束执行");
        }

        return rowcount;
    }

    /**
     * Deletes every events row whose event_id is in the array, in one statement, and returns the
     * number of rows removed. A null or empty array returns 0 and never opens the database.
     */
    public synchronized int deleteAll(long[] _ids) {
        LogUtils.logInfo(TAG, "delete(long[] ids)开始执行");
        int rowcount = 0;

        if (_ids != null && _ids.length != 0) {
            SQLiteDatabase sqLiteDatabase = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();

                // Builds one placeholder per id so that every value is bound rather than written
                // into the SQL text.
                StringBuilder sb = new StringBuilder();
                String whereArgs[] = new String[_ids.length];
                int i = 0;
                for (long _id : _ids) {
                    sb.append('?').append(',');
                    whereArgs[i] = String.valueOf(_id);
                    i++;
                }
                // Removes the trailing comma. For ids {5, 9, 12} the loop builds "?,?,?," and this
                // leaves "?,?,?", giving the clause event_id in(?,?,?) with the arguments "5", "9"
                // and "12".
                sb.deleteCharAt(sb.length() - 1);

                String whereClause = "event_id in(" + sb.toString() + ")";

                // The transaction holds a single delete statement; endTransaction in finally
                // commits it only when the success mark is reached.
                sqLiteDatabase.beginTransaction();
                rowcount = sqLiteDatabase.delete("events", whereClause, whereArgs);
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "delete(long[] ids)" + e.toString());
            } finally {
                if (sqLiteDatabase != null)
                    sqLiteDatabase.endTransaction();
                LogUtils.logInfo(TAG, "delete(long[] ids)结束执行");
            }
        }

        return rowcount;
    }

    /**
     * Deletes events of type 0, 1, 2, 3 or 6 whose startdate lies between fromDate and untilDate,
     * both days included, together with their attenders rows. Returns the number of ids found by
     * the query, not a count reported by delete.
     */
    public synchronized int deleteAll(String fromDate, String untilDate) {
        LogUtils.logInfo(TAG, "deleteByDate(String fromDate, String untilDate)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int rowcount = 0;
        Cursor cursor = null;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            String eventIds = null;
            String deleteEventWhereArgs = null;
            String deleteAttenderWhereArgs = null;

            // These values fill the IN list; their order does not matter for IN, but the five type
            // values must come before the two dates to line up with the placeholders.
            String event_type0 = String.valueOf(0);
            String event_type1 = String.valueOf(1);
            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            String event_type6 = String.valueOf(6);

            StringBuilder selection = new StringBuilder("SELECT ");
            selection.append("event_id");
            selection.append(" FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            // Both bounds are inclusive and compare only the day part, since date() reduces each
            // value to year-month-day. A value date() cannot parse yields NULL, and such a row is
            // not selected.
            selection.append(" IN (?, ?, ?, ?, ?) AND date(?)<=date(");
            selection.append("startdate");
            selection.append(") AND date(");
            selection.append("startdate");
            selection.append(")<=date(?)");
            String rawQuerySelection = selection.toString();
            // Bind order follows the placeholders: five type values for IN, then fromDate for the
            // lower bound and untilDate for the upper bound.
            String[] selectionArgs = new String[]{event_type0, event_type1, event_type2, event_type6, event_type3, fromDate, untilDate};
            cursor = sqLiteDatabase.rawQuery(rawQuerySelection, selectionArgs);

            // removes each matching event together with its attenders
            String eventId;
            // The ids are read first and each event is then deleted one by one. These deletes run
            // without a transaction, so a failure midway leaves the earlier deletions in place.
            while (cursor.moveToNext()) {
                eventId = String.valueOf(cursor.getLong(0));
                deleteEventWhereArgs = "event_id = ?";
                sqLiteDatabase.delete("events", deleteEventWhereArgs, new String[]{eventId});
                // Counts each id taken from the cursor, whatever the delete call reports for that
                // id.
                rowcount++;
                eventIds = "event_id = ?";
                deleteAttenderWhereArgs = eventId;
                // Removes every attenders row that carries the same event_id as the deleted event.
                sqLiteDatabase.delete("attenders", eventIds, new String[]{deleteAttenderWhereArgs});
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteByDate(String fromDate, String untilDate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "deleteByDate(String fromDate, String untilDate)结束执行");
        }

        return rowcount;
    }

    /**
     * Deletes events of type 1, 2 or 3 on the given day whose begintime lies in the half-open
     * range from begin up to end, and returns the number of rows removed. Attenders rows are not
     * deleted.
     */
    public synchronized int deleteAll(String date, String begin, String end) {
        LogUtils.logInfo(TAG, "deleteByTime(String fromDate, String begin, String end)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int rowcount = 0;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            // Only the where clause is built here; delete adds the DELETE FROM part.
            StringBuilder selection = new StringBuilder();
            selection.append("event_type");
            selection.append(" IN (?, ?, ?) AND date(");
            selection.append("startdate");
            selection.append(") = date(?) AND time(");
            selection.append("begintime");
            selection.append(") >= time(?) AND time(");
            selection.append("begintime");
            // The range is half-open: with begin "09:00" and end "12:00", an event beginning at
            // 09:00 is deleted while one beginning at 12:00 is kept. Only the start time is
            // compared; endtime plays no part.
            selection.append(") < time(?)");
            String whereClause = selection.toString();

            String event_type1 = String.valueOf(1);
            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            // Three type values fill the IN list, then the day, then the two times, in the order
            // their placeholders appear.
            String whereArgs[] = new String[]{event_type1, event_type2, event_type3, date, begin, end};

            rowcount = sqLiteDatabase.delete("events", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteByTime(String fromDate, String begin, String end)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteByTime(String fromDate, String begin, String end)结束执行");
        }

        return rowcount;
    }

    /**
     * Same as deleteAll(fromDate, untilDate), including removal of attenders rows, but selects
     * every event whose type is anything except 3. Under SQL comparison rules a row whose
     * event_type is NULL does not satisfy != and is kept.
     */
    public synchronized int deleteInvitaionByDate(String fromDate, String untilDate) {
        LogUtils.logInfo(TAG, "deleteInvitaionByDate(String fromDate, String untilDate)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int rowcount = 0;

        Cursor cursor = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            String eventIds = null;
            String deleteEventWhereArgs = null;
            String deleteAttenderWhereArgs = null;

            StringBuilder selection = new StringBuilder("SELECT ");
            selection.append("event_id");
            selection.append(" FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            selection.append(" != ? AND date(?)<=date(");
            selection.append("startdate");
            selection.append(") AND date(");
            selection.append("startdate");
            selection.append(")<=date(?)");
            String rawQuerySelection = selection.toString();
            // First argument is the single type to exclude; then the inclusive fromDate and
            // untilDate bounds on startdate.
            String[] selectionArgs = new String[]{String.valueOf(3), fromDate, untilDate};
            cursor = sqLiteDatabase.rawQuery(rawQuerySelection, selectionArgs);

            // removes each matching event together with its attenders
            String eventId;
            while (cursor.moveToNext()) {
                eventId = String.valueOf(cursor.getLong(0));

                deleteEventWhereArgs = "event_id = ?";
                sqLiteDatabase.delete("events", deleteEventWhereArgs, new String[]{eventId});
                // Incremented once per id read from the cursor, so the result counts the selected
                // events.
                rowcount++;

                eventIds = "event_id = ?";
                deleteAttenderWhereArgs = eventId;
                sqLiteDatabase.delete("attenders", eventIds, new String[]{deleteAttenderWhereArgs});
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteInvitaionByDate(String fromDate, String untilDate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "deleteInvitaionByDate(String fromDate, String untilDate)结束执行");
        }

        return rowcount;
    }

    /**
     * Deletes, in one statement, the events not of type 3 whose startdate is the given day and
     * whose begintime is at or after begin and before end; returns the number of rows removed.
     */
    public synchronized int deleteInvitationAll(String date, String begin, String end) {
        LogUtils.logInfo(TAG, "deleteInvitationByTime(String fromDate, String begin, String end)开始执行");
        SQLiteDatabase sqLiteDatabase = null;
        int rowcount = 0;

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();

            StringBuilder selection = new StringBuilder();
            selection.append("event_type");
            // Mirrors deleteAll(date, begin, end) but selects every type except 3. Attenders rows
            // are kept.
            selection.append(" != ? AND date(");
            selection.append("startdate");
            selection.append(") = date(?) AND time(");
            selection.append("begintime");
            selection.append(") >= time(?) AND time(");
            selection.append("begintime");
            selection.append(") < time(?)");
            String whereClause = selection.toString();

            // Arguments in placeholder order: the excluded type, the day, then the start and end
            // of the half-open time range.
            String whereArgs[] = new String[]{String.valueOf(3), date, begin, end};

            rowcount = sqLiteDatabase.delete("events", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteInvitationByTime(String fromDate, String begin, String end)" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteInvitationByTime(String fromDate, String begin, String end)结束执行");
        }

        return rowcount;
    }

    /**
     * Empties the events table and returns how many rows were removed; the attenders table is left
     * as it is.
     */
    public synchronized int deleteAll() {
        LogUtils.logInfo(TAG, "deleteAll()开始执行");
        int rowcount = 0;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            // A where clause of "1" is true for every row, so all rows go and delete reports their
            // number rather than 0.
            String whereArgs = "1";
            rowcount = sqLiteDatabase.delete("events", whereArgs ,null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "deleteAll()" + e.toString());
        } finally {
            LogUtils.logInfo(TAG, "deleteAll()结束执行");
        }

        return rowcount;
    }

    /**
     * Returns the event whose event_id equals the argument, built from every column of the first
     * matching row, or null when no row matches or an exception is caught.
     */
    public synchronized Events find(long _id) {
        LogUtils.logInfo(TAG, "find(long id)开始执行");
        Events events = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String selection = "event_id = ?";
            String selectionArgs[] = new String[]{String.valueOf(_id)};

            // A null column list selects all columns, which cursorToEvents needs in order to fill
            // the Events object.
            cursor = sqLiteDatabase.query("events", null,
                    selection, selectionArgs, null, null, null);

            // Only the first matching row is read; any further rows with the same event_id are
            // ignored.
            if (cursor.moveToNext()) {
                events = TableEntityHelper.cursorToEvents(cursor);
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

        return events;
    }

    /**
     * Fetches all events whose event_id appears in ids. Returns null, not an empty list, for a
     * null or empty array, when nothing matches or on an exception.
     */
    public synchronized ArrayList<Events> findList(long[] ids) {
        LogUtils.logInfo(TAG, "findList(long[] ids)开始执行");
        SQLiteDatabase sqLiteDatabase = null;

        ArrayList<Events> eventsesList = null;

        if (ids != null && ids.length != 0) {
            Cursor cursor = null;

            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();

                StringBuilder sb = new StringBuilder();
                String whereArgs[] = new String[ids.length];

                int i = 0;
                // Same placeholder building as deleteAll(long[]): one "?" and one bound argument
                // per id, with the trailing comma removed afterwards.
                for (long id : ids) {
                    sb.append('?').append(',');
                    whereArgs[i] = String.valueOf(id);
                    i++;
                }
                sb.deleteCharAt(sb.length() - 1);

                String selection = "event_id in(" + sb.toString() + ")";
                // No ORDER BY is given, so the result does not follow the order of ids, and an id
                // listed twice still yields its row only once.
                cursor = sqLiteDatabase.query("events", null, selection,
                        whereArgs, null, null, null);
                // The list is created only when there is at least one row, which is why an empty
                // result comes back as null.
                if (cursor.getCount() > 0) {
                    eventsesList = new ArrayList<Events>();
                    while (cursor.moveToNext()) {
                        Events events = TableEntityHelper.cursorToEvents(cursor);
                        eventsesList.add(events);
                    }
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

        return eventsesList;
    }

    /**
     * Reads every row of the events table into Events objects in no stated order; returns null
     * when the table is empty or on an exception.
     */
    public synchronized ArrayList<Events> findAll() {
        LogUtils.logInfo(TAG, "findAll()开始执行");
        ArrayList<Events> eventsesList = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            cursor = sqLiteDatabase.query("events", null, null,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                eventsesList = new ArrayList<Events>();
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);
                    eventsesList.add(events);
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

        return eventsesList;
    }

    /**
     * Returns the event_id of every event whose series column matches series, optionally only
     * those starting on or after startDate; returns null when none match or on an exception.
     */
    public synchronized long[] findRepeatEventIDs(String series, String startDate) {
        LogUtils.logInfo(TAG, "findRepeatEventIDs(String series, String startDate)开始执行");
        Cursor cursor = null;
        long[] eventIds = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String[] columns = new String[]{"event_id"};
            String selection;
            String selectionArgs[];
            // A null startDate drops the date bound and returns the whole series.
            if (startDate == null) {
                // LIKE is used, so % and _ inside series act as wildcards, and for ASCII letters
                // the match ignores case.
                selection = "series" + " like ?";
                selectionArgs = new String[]{series};
            } else {
                // The lower bound is inclusive: an event starting on startDate itself is returned.
                selection = "series" + " like ? and date(" +
                        "startdate" + ") >= date(?)";
                selectionArgs = new String[]{series, startDate};
            }
            cursor = sqLiteDatabase.query("events", columns,
                    selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0) {
                int i = 0;
                // The array is sized from the cursor count, so each matching row fills exactly one
                // slot.
                eventIds = new long[cursor.getCount()];
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("event_id"));
                    eventIds[i] = id;
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findRepeatEventIDs(String series, String startDate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogUtils.logInfo(TAG, "findRepeatEventIDs(String series, String startDate)结束执行");
        }

        return eventIds;
    }

    /**
     * Returns events of type 1, 2, 3 or 6 whose span from startdate to untildate overlaps the
     * range fromDate to untilDate, sorted by startdate and then begintime; returns null when none
     * match or on an exception.
     */
    public synchronized ArrayList<Events> findByDate(String fromDate, String untilDate) {
        LogUtils.logInfo(TAG, "findByDate(String fromDate, String untilDate)开始执行");
        ArrayList<Events> eventsesList = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String event_type1 = String.valueOf(1);
            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            String event_type6 = String.valueOf(6);

            StringBuilder selection = new StringBuilder("SELECT * FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            selection.append(" IN (?, ?, ?, ?");
            // An event qualifies when it ends on or after fromDate and starts on or before
            // untilDate. An event running from day 3 to day 5 is found for a query of day 4 alone,
            // but not for days 6 to 7.
            selection.append(") AND date(?) <= date(");
            selection.append("untildate");
            selection.append(") AND date(?) >= date(");
            selection.append("startdate");
            selection.append(") ORDER BY ");
            selection.append("startdate");
            selection.append(",");
            selection.append("begintime");
            String rawQuery = selection.toString();
            // The first four arguments fill the IN list in any order; fromDate must precede
            // untilDate to match the two date placeholders that follow.
            cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type3, event_type1,
                    event_type2, event_type6, fromDate, untilDate});
            if (cursor.getCount() > 0) {
                eventsesList = new ArrayList<Events>();
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);
                    eventsesList.add(events);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByDate(String fromDate, String untilDate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByDate(String fromDate, String untilDate)结束执行");
        }

        return eventsesList;
    }

    /**
     * Same overlap query and ordering as findByDate, with type 0 added to the accepted types.
     */
    public synchronized ArrayList<Events> findByDateIncludeInvitedEvent(String fromDate, String untilDate) {
        LogUtils.logInfo(TAG, "findByDateIncludeInvitedEvent(String fromDate, String untilDate)开始执行");
        ArrayList<Events> eventsesList = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String event_type0 = String.valueOf(0);
            String event_type1 = String.valueOf(1);
            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            String event_type6 = String.valueOf(6);

            StringBuilder selection = new StringBuilder("SELECT * FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            // Five placeholders now, so seven arguments are bound: the five types and then the two
            // dates.
            selection.append(" IN (?, ?, ?, ?, ?) AND date(?) <= date(");
            selection.append("untildate");
            selection.append(") AND date(?) >= date(");
            selection.append("startdate");
            selection.append(") ORDER BY ");
            selection.append("startdate");
            selection.append(",");
            selection.append("begintime");
            String rawQuery = selection.toString();
            cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type3, event_type1,
                    event_type2, event_type6, event_type0, fromDate, untilDate});
            if (cursor.getCount() > 0) {
                eventsesList = new ArrayList<Events>();
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);
                    eventsesList.add(events);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByDateIncludeInvitedEvent(String fromDate, String untilDate)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByDateIncludeInvitedEvent(String fromDate, String untilDate)结束执行");
        }

        return eventsesList;
    }

    /**
     * Returns events of type 1, 2 or 3 on the given day whose time span overlaps the window from
     * begin to end, sorted by startdate and begintime; returns null when none match or on an
     * exception.
     */
    public synchronized ArrayList<Events> findByTime(String date, String begin, String end) {
        LogUtils.logInfo(TAG, "findByTime(String fromDate, String begin, String end)开始执行");
        ArrayList<Events> eventsesList = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            StringBuffer selection = new StringBuffer("SELECT * FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            selection.append(" IN (?, ?, ?) AND date(");
            selection.append("startdate");
            selection.append(") = date(?) AND time(");
            selection.append("endtime");
            // Strict comparisons on both sides mean spans that only touch do not overlap: with a
            // window of 11:00 to 12:00, an event from 10:00 to 11:00 is excluded, one from 10:00
            // to 11:30 is included.
            selection.append(") > time(?) AND time(");
            selection.append("begintime");
            selection.append(") < time(?) ORDER BY ");
            selection.append("startdate");
            selection.append(",");
            selection.append("begintime");
            String rawQuery = selection.toString();

            String event_type1 = String.valueOf(1);
            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            // Arguments follow the placeholders: three types, the day, then begin compared with
            // endtime and end compared with begintime.
            cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type1, event_type2, event_type3, date, begin, end});
            if (cursor.getCount() > 0) {
                eventsesList = new ArrayList<Events>();
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);
                    eventsesList.add(events);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findByTime(String fromDate, String begin, String end)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findByTime(String fromDate, String begin, String end)结束执行");
        }

        return eventsesList;
    }

    /**
     * Returns the event of type 2, 3 or 6 that begins latest on the given day while still
     * beginning before beginTime, optionally only among events with positive coordinates; null
     * when there is none or on an exception.
     */
    public synchronized Events findPreEvent(String date, String beginTime, boolean requiredLatLng) {
        LogUtils.logInfo(TAG, "findPreEvent(String fromDate, String begin)开始执行");
        Events pre_event = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            StringBuilder selection = new StringBuilder("SELECT * FROM ");
            selection.append("events");
            selection.append(" WHERE ");
            selection.append("event_type");
            selection.append(" IN (?, ?, ?) AND date(");
            selection.append("startdate");
            selection.append(") = date(?) AND time(");
            selection.append("begintime");
            selection.append(") < time(?)");
            // When requested, rows with a NULL or non-positive latitude or longitude are dropped,
            // so a row with a negative coordinate is never returned from this branch.
            if (requiredLatLng) {
                selection.append(" AND ");
                selection.append("latitude");
                selection.append(" IS NOT NULL AND ");
                selection.append("longitude");
                selection.append(" IS NOT NULL AND ");
                selection.append("latitude");
                selection.append(" > ");
                selection.append(0);
                selection.append(" AND ");
                selection.append("longitude");
                selection.append(" > ");
                selection.append(0);
            }
            // Ascending sort, so the wanted event is the last row. Given events at 08:00 and 09:30
            // and a beginTime of 10:00, the 09:30 one is returned; an event at 10:00 itself is
            // excluded by the strict comparison.
            selection.append(" ORDER BY ");
            selection.append("startdate");
            selection.append(",");
            selection.append("begintime");
            String rawQuery = selection.toString();

            String event_type2 = String.valueOf(2);
            String event_type3 = String.valueOf(3);
            String event_type6 = String.valueOf(6);
            // Three types, the day and beginTime, matching the placeholders in order; no argument
            // is bound for the coordinate test because it uses literal zeros.
            cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type2, event_type3, event_type6, date, beginTime});
            if (cursor.getCount() > 0) {
                // the last row is the latest event starting before beginTime
                if (cursor.moveToLast()) {
                    pre_event = TableEntityHelper.cursorToEvents(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "findPreEvent(String fromDate, String begin)" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            LogUtils.logInfo(TAG, "findPreEvent(String fromDate, String begin)结束执行");
        }

        return pre_event;
    }

    /**
     * For a non-empty userID, returns one map per event in the date range, keyed "event",
     * "attender" and "inviter". A null or empty userID returns null. The list is created before
     * the loop, so no match gives an empty list and an exception partway returns the maps built so
     * far.
     */
    public synchronized ArrayList<HashMap<String, Object>> findInvitationsByDate(String userID, String fromDate, String untilDate, String eventType) {
        LogUtils.logInfo(TAG, "findInvitationsByDate(String userID, String fromDate, String untilDate, String type)开始执行");
        ArrayList<HashMap<String, Object>> invitationList = null;
        Cursor cursor = null;

        // Guards the attender lookup below, which uses userID as part of its key.
        if (userID != null && !userID.equals("")) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                // A null eventType selects types 0, 1, 2, 5 and 6; any other value is bound as the
                // only accepted type.
                if (eventType == null) {
                    String event_type0 = String.valueOf(0);
                    String event_type1 = String.valueOf(1);
                    String event_type2 = String.valueOf(2);
                    String event_type5 = String.valueOf(5);
                    String event_type6 = String.valueOf(6);

                    StringBuilder selection = new StringBuilder("SELECT * FROM ");
                    selection.append("events");
                    selection.append(" WHERE ");
                    selection.append("event_type");
                    selection.append(" IN (?, ?, ?, ?, ?) AND date(?)<=date(");
                    selection.append("startdate");
                    selection.append(") AND date(");
                    selection.append("startdate");
                    selection.append(")<=date(?) ORDER BY ");
                    selection.append("startdate");
                    selection.append(",");
                    selection.append("begintime");
                    String rawQuery = selection.toString();
                    cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type0, event_type1,
                            event_type2, event_type5, event_type6, fromDate, untilDate});
                } else {
                    // Same inclusive startdate range and ordering as the null branch, with one
                    // type placeholder instead of five.
                    StringBuilder selection = new StringBuilder("SELECT * FROM ");
                    selection.append("events");
                    selection.append(" WHERE ");
                    selection.append("event_type");
                    selection.append(" = ? AND date(?)<=date(");
                    selection.append("startdate");
                    selection.append(") AND date(");
                    selection.append("startdate");
                    selection.append(")<=date(?) ORDER BY ");
                    selection.append("startdate");
                    selection.append(",");
                    selection.append("begintime");
                    String rawQuery = selection.toString();
                    cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{eventType, fromDate, untilDate});
                }

                invitationList = new ArrayList<HashMap<String, Object>>();
                // Both DAOs are obtained with the context stored at construction.
                AttenderDao attenderDao = AttenderDao.getInstance(context);
                UsersDao usersDao = UsersDao.getInstance(context);
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);

                    // Finds the attenders row that links this event to userID, matching both
                    // columns.
                    Attenders attenders = attenderDao.findByColumns(
                            new String[]{"event_id", "user_id"},
                            new String[]{String.valueOf(events.getEvent_id()), userID});

                    // The user looked up by the attender's relayer value is what this method
                    // returns under the key "inviter".
                    Users creator = usersDao.findByUserId(attenders.getRelayer());

                    HashMap<String, Object> eventMap = new HashMap<String, Object>();
                    eventMap.put("event", events);
                    eventMap.put("attender", attenders);
                    eventMap.put("inviter", creator);

                    invitationList.add(eventMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "findInvitationsByDate(String userID, String fromDate, String untilDate, String type)" + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                LogUtils.logInfo(TAG, "findInvitationsByDate(String userID, String fromDate, String untilDate, String type)结束执行");
            }
        }

        return invitationList;
    }

    /**
     * Like findInvitationsByDate, but limited to one day and to events whose time span overlaps
     * begin to end, always with types 0, 1, 2, 5 and 6. Each map holds "event", "attender" and
     * "creator", where the user is looked up from the event's own user_id.
     */
    public synchronized ArrayList<HashMap<String, Object>> findInvitationsByTime(String userID, String date, String begin, String end) {
        LogUtils.logInfo(TAG, "findInvitationsByTime(String userID, String fromDate, String begin, String end)开始执行");
        ArrayList<HashMap<String, Object>> invitationList = null;
        Cursor cursor = null;

        if (userID != null && !userID.equals("")) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

                StringBuffer selection = new StringBuffer("SELECT * FROM ");
                selection.append("events");
                selection.append(" WHERE ");
                selection.append("event_type");
                // Same strict overlap test as findByTime: endtime must be after begin and
                // begintime before end.
                selection.append(" IN (?, ?, ?, ?, ?) AND date(");
                selection.append("startdate");
                selection.append(") = date(?) AND time(");
                selection.append("endtime");
                selection.append(") > time(?) AND time(");
                selection.append("begintime");
                selection.append(") < time(?) ORDER BY ");
                selection.append("startdate");
                selection.append(",");
                selection.append("begintime");
                String rawQuery = selection.toString();

                String event_type0 = String.valueOf(0);
                String event_type1 = String.valueOf(1);
                String event_type2 = String.valueOf(2);
                String event_type5 = String.valueOf(5);
                String event_type6 = String.valueOf(6);
                // Eight arguments: five types, the day, then begin and end for the two time
                // comparisons.
                cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{event_type0, event_type1,
                        event_type2, event_type5, event_type6, date, begin, end});

                invitationList = new ArrayList<HashMap<String, Object>>();
                UsersDao usersDao = UsersDao.getInstance(context);
                AttenderDao attenderDao = AttenderDao.getInstance(context);
                while (cursor.moveToNext()) {
                    Events events = TableEntityHelper.cursorToEvents(cursor);

                    // Unlike findInvitationsByDate, the user here comes from the event's user_id,
                    // not from the attender's relayer.
                    Users creator = usersDao.findByUserId(events.getUser_id());

                    Attenders attenders = attenderDao.findByColumns(
                            new String[]{"event_id", "user_id"},
                            new String[]{String.valueOf(events.getEvent_id()), userID});

                    HashMap<String, Object> eventMap = new HashMap<String, Object>();
                    eventMap.put("event", events);
                    eventMap.put("attender", attenders);
                    // The key is "creator" here and "inviter" in findInvitationsByDate, so callers
                    // must read the key that matches the method they used.
                    eventMap.put("creator", creator);

                    invitationList.add(eventMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(TAG, "findInvitationsByTime(String userID, String fromDate, String begin, String end)" + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                LogUtils.logInfo(TAG, "findInvitationsByTime(String userID, String fromDate, String begin, String end)结束执行");
            }
        }

        return invitationList;
    }

    /**
     * Reports whether any events row has this event_id, requesting only that column. Returns false
     * when none does or when an exception is caught.
     */
    public synchronized boolean isExist(long _id) {
        LogUtils.logInfo(TAG, "isExist(long id)开始执行");
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            String [] columns = new String[]{"event_id"};
            String selection = "event_id = ?";
            String selectionArgs[] = new String[]{String.valueOf(_id)};
            cursor = sqLiteDatabase.query("events", columns,
                    selection, selectionArgs, null, null, null);
            if(cursor.getCount() > 0) {
                // Returning from inside try still runs finally, so the cursor is closed and the
                // end line logged before true reaches the caller.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo(TAG, "isExist(long id)" + e.toString());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogUtils.logInfo(TAG, "isExist(long id)结束执行");
        }

        return false;
    }

    /**
     * Returns the number of rows in the events table: 0 for an empty table, -1 if the query or
     * read throws.
     */
    public synchronized int getCount() {
        LogUtils.logInfo(TAG, "getCount()开始执行");
        int count = -1;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            // COUNT(*) as the only column yields a single row, which is read from column index 0
            // after moving onto it.
            cursor = sqLiteDatabase.query("events", new String[]{"COUNT(*)"},
                    null, null, null, null, null);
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
}
