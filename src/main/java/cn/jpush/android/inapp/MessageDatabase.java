/*
 * Keeps two SQLite tables behind one shared, lazily created SQLiteOpenHelper. One is a record
 * table with columns strings[7], strings[9] and strings[10]; the other is a token table with
 * columns strings[7] and strings[6]. Each public static method gets the helper through
 * getInstance, opens the writable database and runs a single query, insert or delete. Any
 * exception is caught and logged, and the method returns null or false instead of throwing. Table
 * names, column names, the delete where-prefix and every SQL statement come from the strings
 * array, which the static initializer fills when the class loads.
 */
package cn.jpush.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.android.storage.Logger;

/**
 * 数据库操作Helper类
 *
 */
public final class MessageDatabase extends SQLiteOpenHelper
{
    /**
     * Shared helper, created on the first getInstance call. SQLiteOpenHelper keeps the Context
     * from that first call for as long as this field holds it.
     */
    private static MessageDatabase instance = null;
    /**
     * Names, the where-prefix and SQL text used below, in slots 0 to 13. All are written once by
     * the static initializer before any method can run.
     */
    private static final String[] strings;

    /**
     * Private, so helpers only come from getInstance. Passes database name strings[13], the
     * default cursor factory and schema version 3; a stored version below 3 triggers onUpgrade
     * when the database is opened.
     */
    private MessageDatabase(Context context)
    {
        super(context, strings[13], null, 3);
    }

    /**
     * Returns every row of table strings[4] with columns strings[7], strings[9] and strings[10],
     * sorted by strings[7], with no selection, grouping or limit. The caller owns the cursor and
     * must close it. The result is null if opening or querying threw.
     */
    public static Cursor queryRecords(Context context)
    {
        Cursor cur = null;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            cur = db.query(strings[4], new String[]
                    {
                            strings[7], strings[9], strings[10]
                    }, null, null, null,
                    null, strings[7]);
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return cur;
    }

    /**
     * Builds the where clause by appending id directly after strings[5], with no selection
     * arguments: for id 42 the clause is strings[5] followed by 42. Returns true only when at
     * least one row was removed; no matching row or an exception gives false.
     */
    public static boolean deleteRecord(Context context, int id)
    {
        boolean result = false;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            int num = db.delete(strings[4],
                    new StringBuilder(strings[5]).append(id).toString(), null);
            if (num > 0)
                result = true;
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return result;
    }

    /**
     * Stores token in column strings[6] of table strings[8]. strings[7] is passed as the
     * null-column hack, so an empty ContentValues could still produce a row. SQLiteDatabase.insert
     * returns the new row id or -1 on error, so row > 0 becomes true.
     */
    public static boolean insertToken(Context context, String token)
    {
        boolean result = false;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(strings[6], token);
            long row = db.insert(strings[8], strings[7], values);
            if (row > 0)
                result = true;
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return result;
    }

    /**
     * Inserts one record row with mid in strings[10] and msgKey in strings[9], using the same
     * success rule as insertToken. Nothing here checks for an existing row with the same values,
     * so whether duplicates are allowed depends on the table's own definition.
     */
    public static boolean insertRecord(Context context, String mid, String msgKey)
    {
        boolean result = false;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(strings[10], mid);
            values.put(strings[9], msgKey);
            long row = db.insert(strings[4], strings[7], values);
            if (row > 0)
                result = true;
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return result;
    }

    /**
     * Returns every token row with columns strings[7] and strings[6], sorted by strings[7]. As
     * with queryRecords, the caller must close the cursor and receives null on failure.
     */
    public static Cursor queryTokens(Context context)
    {
        Cursor cur = null;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            cur = db.query(strings[8], new String[]
                    {
                            strings[7], strings[6]
                    }, null, null, null,
                    null, strings[7]);
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return cur;
    }

    /**
     * Uses the same strings[5] where-prefix as deleteRecord, applied to the token table
     * strings[8]. True means at least one row was deleted.
     */
    public static boolean deleteToken(Context context, int id)
    {
        boolean result = false;
        try
        {
            MessageDatabase helper = getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            int num = db.delete(strings[8],
                    new StringBuilder(strings[5]).append(id).toString(), null);
            if (num > 0)
                result = true;
        }
        catch (Exception e)
        {
            Logger.exception();
        }
        return result;
    }

    /**
     * Creates the helper on first use. Later calls return that same helper and ignore their own
     * Context argument.
     */
    private static MessageDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new MessageDatabase(context);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this the first time the database file is opened. It runs the two
     * creation statements, strings[12] and then strings[11].
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.info();
        db.execSQL(strings[12]);
        db.execSQL(strings[11]);
    }

    /**
     * Runs when the stored schema version is below 3. oldVersion and newVersion only feed a log
     * string. The method executes strings[1] and strings[0], then repeats onCreate's two
     * statements on the same database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        new StringBuilder(strings[3]).append(oldVersion).append(strings[2]).append(newVersion).toString();
        Logger.debug();
        db.execSQL(strings[1]);
        db.execSQL(strings[0]);
        onCreate(db);
    }

    /**
     * Fills res one slot per pass of the outer loop. Each pass turns the current text into chars,
     * XORs each char with a constant chosen by position, interns the result and stores it at
     * index. The step switch then moves index and step forward together.
     */
    static
    {
        String[] res = new String[14];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true)
        {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean flag = 1 < length;
            for (;;)
            {
                if (!flag)
                {
                    int key = pos;
                    char[] target = chars;
                    for (;;)
                    {
                        int code = target[pos];
                        // The position modulo 5 picks one of five XOR constants, so positions 0, 5
                        // and 10 share a constant, as do 1, 6 and 11.
                        switch (key % 5)
                        {
                            case 0:
                                code ^= 0x32;
                                break;
                            case 1:
                                code ^= 0x75;
                                break;
                            case 2:
                                code ^= 0x60;
                                break;
                            case 3:
                                code ^= 0x5f;
                                break;
                            default:
                                code ^= 'f';
                        }
                        target[pos] = (char) code;
                        pos = key + 1;
                        if (length != 0)
                            break;
                        target = chars;
                        key = pos;
                        pos = length;
                    }
                    flag = true;
                    continue;
                }
                if (length <= pos)
                {
                    // intern returns the pooled String instance for these contents, so equal
                    // entries share one object.
                    String str = new String(chars).intern();
                    switch (step)
                    {
                        case 0:
                            res[index] = str;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            res[index] = str;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            res[index] = str;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            res[index] = str;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            res[index] = str;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            res[index] = str;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            res[index] = str;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            res[index] = str;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            res[index] = str;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            res[index] = str;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            res[index] = str;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            res[index] = str;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            res[index] = str;
                            // strings is assigned only here, once slot 13 has been written and all
                            // 14 entries exist.
                            strings = res;
                            break outer;
                        default:
                            // The first pass starts with step -1 and lands here, storing slot 0.
                            // It then sets step 0 so that the next pass stores slot 1.
                            res[index] = str;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                flag = false;
            }
        }
    }
}
