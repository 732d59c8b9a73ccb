/*
 * Keeps one process-wide DAO that reads and writes the SQLite "invitation" table through a shared
 * DatabaseHelper. Entities become ContentValues for writes, and cursor rows become entities for
 * reads, through TableEntityHelper. Updates, upserts, deletes and lookups match rows on the
 * event_id column. Data methods are synchronized, log entry and exit, and catch exceptions inside
 * their bodies; on failure they return a fallback value (-1, 0 or null) instead of throwing. List
 * variants run inside one transaction, so an exception part way rolls back the whole batch, and
 * release drops the shared state so the next getInstance rebuilds it.
 */
package com.melderio.eventship.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.javabean.Invitation;
import com.melderio.eventship.javabean.TableEntityHelper;

import java.util.ArrayList;

public class InvitationDao {
	/**
	 * Prefix for every log line, so each message names the DAO and the method that wrote it.
	 */
	private static final String tag = InvitationDao.class.getSimpleName();

    private static InvitationDao instance = null;
    /**
     * Static and shared by the DAO; release sets it to null, and getInstance checks for that to
     * know it must rebuild.
     */
    private static DatabaseHelper dbHelper=null;
    
    private InvitationDao(Context context) {
    	dbHelper = DatabaseHelper.getInstance(context);
    }
    
    public static synchronized InvitationDao getInstance(Context context) {
        // A new DAO is built after release as well as on first use. When both fields are already
        // set, the passed context is ignored.
        if (instance == null||dbHelper==null) {
        	instance = new InvitationDao(context);
        }
        return instance;
    }

    public static synchronized void release() {
    	// Clears both fields together, so the next getInstance call creates a fresh DAO and
    	// fetches the helper again.
    	if (instance != null||dbHelper!=null) {
    		instance = null;
    		dbHelper = null;
        }
    }
    
    /**
     * 向本地数据库加入一条数据
     *
     * @param invitation 要加入的数据
     * @return 返回该条数据在数据库中的ID
     */
	public synchronized long insert(Invitation invitation){
		LogUtils.logInfo( tag,"insert(Invitation invitation)开始执行" );
		// Stays -1 if an exception is thrown, which is the same value SQLiteDatabase.insert
		// returns when it fails without throwing.
		long rowID=-1;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(invitation);
			rowID=db.insert("invitation", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insert(Invitation invitation)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"insert(Invitation invitation)结束执行" );
		}
		return rowID;
	}
	
	/**
     * 向本地数据库加入一条数据
     *
     * @param invitation 要加入的数据
     * @param statusType 数据当前状态
     * @return 返回该条数据在数据库中的ID
     */
	public synchronized long insert(Invitation invitation, int statusType){
		LogUtils.logInfo( tag,"insert(Invitation invitation, int statusType)开始执行" );
		long rowID=-1;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The status is written onto the caller's own Invitation before conversion, so that
			// object keeps the new status after the call.
			invitation.setStatus(statusType);
			ContentValues values = TableEntityHelper.toContentValues(invitation);
			rowID=db.insert("invitation", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insert(Invitation invitation, int statusType)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"insert(Invitation invitation, int statusType)结束执行" );
		}
		return rowID;
	}
	
	/**
     * 向本地数据库加入多条条数据，事务型
     */
	public synchronized void insert(ArrayList<Invitation> invitationList){
		LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList)开始执行" );
		// A null or empty list returns before the database is opened, so nothing is logged as
		// finished.
		if(invitationList==null||invitationList.size()==0)return;
        SQLiteDatabase db=null;
		try {
			db = dbHelper.getWritableDatabase();
            // One transaction for the whole list, so an exception in any row rolls back every row
            // inserted so far.
            db.beginTransaction();
            ContentValues values;
            
			for (int i=0,size=invitationList.size();i<size;i++) {
				values = TableEntityHelper.toContentValues(invitationList.get(i));
				// The row ID is discarded. A row that fails with -1 without throwing neither stops
				// the loop nor prevents the commit.
				db.insert("invitation", null, values);
			}
			// Reached only when no exception occurred. endTransaction in finally commits when this
			// flag is set, and rolls back otherwise.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList)"+e.toString() );
		}finally{
			// db is still null when getWritableDatabase threw, and then no transaction was started
			// that would need ending.
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList)结束执行" );
		}
	}
	
	/**
     * 向本地数据库加入多条条数据，事务型
     */
	public synchronized void insert(ArrayList<Invitation> invitationList, int statusType){
		LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList, int statusType)开始执行" );
		if(invitationList==null||invitationList.size()==0)return;
        SQLiteDatabase db=null;
		try {
			db = dbHelper.getWritableDatabase();
            db.beginTransaction();
			for (Invitation i: invitationList) {
				// The status goes through the two-argument conversion here, whereas the single-row
				// overload calls setStatus on the entity.
				db.insert("invitation", null, TableEntityHelper.toContentValues(i,statusType));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList, int statusType)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo( tag,"insert(ArrayList<Invitation> invitationList, int statusType)结束执行" );
		}
	}
	
	/**
     * 更新一个新数据
     */
	public synchronized int update(Invitation invitation){
		LogUtils.logInfo( tag,"update(Invitation invitation)开始执行" );
		int count=0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(invitation);
			// The where argument is read back from the converted values. Every row sharing that
			// event_id is updated. When none match, 0 is returned and no row is inserted.
			count=db.update("invitation", values, "event_id = ? ", new String[]{values.getAsString("event_id")});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"update(Invitation invitation)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"update(Invitation invitation)结束执行" );
		}
		return count;
	}
	
	/**
     * 更新一个新数据
     */
	public synchronized int update(Invitation invitation, int statusType){
		LogUtils.logInfo( tag,"update(Invitation invitation, int statusType)开始执行" );
		int count=0;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = TableEntityHelper.toContentValues(invitation, statusType);
			// Same matching as the one-argument update, but the values come from the conversion
			// that applies statusType.
			count=db.update("invitation", values, "event_id = ? ", new String[]{values.getAsString("event_id")});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"update(Invitation invitation, int statusType)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"update(Invitation invitation, int statusType)结束执行" );
		}
		return count;
	}
	
	/**
     * 更新一组新数据
     */
	public synchronized int update(ArrayList<Invitation> invitationList){
		LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList)开始执行" );
		if(invitationList==null||invitationList.size()==0)return 0;
		SQLiteDatabase db=null;
		int count=0;
		try {
			db = dbHelper.getWritableDatabase();
			// The updates commit together, or are all rolled back if any row throws.
			db.beginTransaction();
			for (Invitation i : invitationList) {
				// Rows are matched on event_id, so count is the number of rows actually changed.
				ContentValues values = TableEntityHelper.toContentValues(i);
				count += db.update("invitation", values, "event_id = ? ", new String[]{values.getAsString("event_id")});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList)结束执行" );
		}
		
		return count;
	}
	
	/**
     * 更新一组新数据
     */
	public synchronized int update(ArrayList<Invitation> invitationList, int statusType){
		LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList, int statusType)开始执行" );
		if(invitationList==null||invitationList.size()==0)return 0;
		SQLiteDatabase db=null;
		int count=0;
		try {
			db = dbHelper.getWritableDatabase();
			// One transaction for the list, as in the one-argument list update.
			db.beginTransaction();
			for (Invitation i : invitationList) {
				// Rows are matched on event_id; only rows actually changed are counted.
				ContentValues values = TableEntityHelper.toContentValues(i, statusType);
				count += db.update("invitation", values, "event_id = ? ", new String[]{values.getAsString("event_id")});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList, int statusType)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo( tag,"update(ArrayList<Invitation> invitationList, int statusType)结束执行" );
		}
		return count;
	}
	
	/**
	 * 更新数据
	 * @param values 用于提供数据的ContentValues，
	 * @param columnNames where语句的列名数组，各条件以and连接
	 * @param whereArgs 与columnNames一一对应的值
	 * @return 成功更新的行数
	 */
	public synchronized int update(ContentValues values, String[] columnNames, String[] whereArgs){
		LogUtils.logInfo( tag,"update(ContentValues values, String[] columnName, String[] whereArgs)开始执行" );
		int count=0;
		// Mismatched lengths return 0 without opening the database. Both arrays must be non-null,
		// because this check runs outside the try block.
		if(columnNames.length==whereArgs.length){
			try {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				StringBuilder condition = new StringBuilder();
				
				// The loop stops one column short, so the last column is added after it without a
				// trailing "and". For example, {"a","b"} gives "a = ? and b = ?", and a single
				// column skips the loop and gives "a = ?".
				for(int i=0,length=columnNames.length;i<length-1;i++){
					condition.append(columnNames[i]).append(" = ?");
					condition.append(" and ");
				}
				// With empty arrays the index here is -1. The exception is caught and 0 is
				// returned.
				condition.append(columnNames[columnNames.length-1]).append(" = ?");
				count=db.update("invitation", values, condition.toString(), whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logInfo( tag,"update(ContentValues values, String[] columnName, String[] whereArgs)"+e.toString() );
			}finally{
				LogUtils.logInfo( tag,"update(ContentValues values, String[] columnName, String[] whereArgs)结束执行" );
			}
		}
		return count;
	}
	
	/**
     * 插入或更新一个数据
     */
	public synchronized void insertOrUpdate(Invitation invitation) {
		LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation)开始执行" );
		
		SQLiteDatabase db=null;
		ContentValues values=null;
		Cursor c=null;
		try {
			db = dbHelper.getWritableDatabase();
			values = TableEntityHelper.toContentValues(invitation);
			// Only event_id is fetched, because the cursor is used just to test whether the row
			// already exists.
			c=db.query(
					"invitation",
					new String[] {"event_id"},
					"event_id = ?",
					new String[] {values.getAsString("event_id")}, null, null, null);

			//判断是否存在
			if (null!=c&&c.getCount() > 0) {
				db.update("invitation", values, "event_id = ?", new String[]{values.getAsString("event_id")});
			} else {
				db.insert("invitation", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation)"+e.toString() );
		}finally{
			// Closing in finally releases the cursor even when the update or insert threw.
			if(null!=c&&!c.isClosed())c.close();
			LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation)结束执行" );
		}
	}
	
	/**
     * 插入或更新一个数据
     * @param statusType 数据状态
     */
	public synchronized void insertOrUpdate(Invitation invitation, int statusType) {
		LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation, int statusType)开始执行" );
		
		SQLiteDatabase db=null;
		ContentValues values=null;
		Cursor c=null;
		try {
			db = dbHelper.getWritableDatabase();
			// The status is applied during conversion, so both the existence check and the write
			// use these values.
			values = TableEntityHelper.toContentValues(invitation, statusType);
			c=db.query(
					"invitation",
					new String[] {"event_id"},
					"event_id = ?",
					new String[] {values.getAsString("event_id")}, null, null, null);

			//判断是否存在
			if (null!=c&&c.getCount() > 0) {
				db.update("invitation", values, "event_id = ?", new String[]{values.getAsString("event_id")});
			} else {
				db.insert("invitation", null, values);

			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation, int statusType)"+e.toString() );
		}finally{
			if(null!=c&&!c.isClosed())c.close();
			LogUtils.logInfo( tag,"insertOrUpdate(Invitation invitation, int statusType)结束执行" );
		}
	}
	
	/**
	 * 插入或更新多条数据
	 */
	public synchronized void insertOrUpdate( ArrayList<Invitation> invitationList) {
		LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList)开始执行" );
		if(invitationList==null||invitationList.size()==0)return;
		SQLiteDatabase db=null;
		ContentValues values=null;
		Cursor c=null;
		try {
			db = dbHelper.getWritableDatabase();
			// The existence checks and writes for all items share this transaction.
			db.beginTransaction();
			
			for (Invitation i:invitationList) {
				// The cursor from the previous item is closed before the variable is reused. The
				// last one is closed in finally.
				if(null!=c&&!c.isClosed())c.close();
				values = TableEntityHelper.toContentValues(i);
				c=db.query(
						"invitation",
						new String[] {"event_id"},
						"event_id = ?",
						new String[] {values.getAsString("event_id")}, null, null, null);
	
				//判断是否存在
				if (null!=c&&c.getCount()>0) {
					db.update("invitation", values, "event_id = ?", new String[]{values.getAsString("event_id")});
				} else {
					db.insert("invitation", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			// Runs after endTransaction and closes the cursor from the final item, or from the
			// item that threw.
			if(null!=c&&!c.isClosed())c.close();
			LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList)结束执行" );
		}
	}
	
	/**
	 * 插入或更新多条数据
	 */
	public synchronized void insertOrUpdate( ArrayList<Invitation> invitationList, int statusType) {
		LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList, int statusType)开始执行" );
		if(invitationList==null||invitationList.size()==0)return;
		SQLiteDatabase db=null;
		ContentValues values=null;
		Cursor c=null;
		try {
			db = dbHelper.getWritableDatabase();
			// All queries and writes for the list share one transaction.
			db.beginTransaction();
			for (Invitation invitation:invitationList) {
				if(null!=c&&!c.isClosed())c.close();
				values = TableEntityHelper.toContentValues(invitation, statusType);
				c=db.query(
						"invitation",
						new String[] {"event_id"},
						"event_id = ?",
						new String[] {values.getAsString("event_id")}, null, null, null);

				//判断是否存在
				if (null!=c&&c.getCount() > 0) {
					db.update("invitation", values, "event_id = ?", new String[]{values.getAsString("event_id")});
				} else {
					long rowID=db.insert("invitation", null, values);
					// Prints to standard output rather than LogUtils. A value of -1 means the
					// insert failed without throwing.
					System.out.println(tag+"-->insertOrUpdate(ArrayList<Invitation> invitationList, int statusType) rowID:"+rowID);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList, int statusType)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			if(null!=c&&!c.isClosed())c.close();
			LogUtils.logInfo( tag,"insertOrUpdate(ArrayList<Invitation> invitationList, int statusType)结束执行" );
		}
	}
	
	/**
     * 删除一条数据
     *
     * @param id 数据ID
     */
    public synchronized int delete(long id) {
    	LogUtils.logInfo( tag,"delete(long id)开始执行" );
    	int count=0;
    	
    	try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The id is compared as a string against event_id, not against SQLite's rowid, so
			// count is the number of rows with that event_id.
			count = db.delete("invitation",
					"event_id = ?",new String[]{String.valueOf(id)});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"delete(long id)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"delete(long id)结束执行" );
		}
        
    	return count;
	}
    
    /**
     * 删除数据
     *
     * @param ids 数据ID
     */
    public synchronized int delete(long[] ids) {
    	LogUtils.logInfo( tag,"delete(long[] ids)开始执行" );
    	int count=0;
    	// An empty or null array returns 0 before the database is opened.
    	if(ids==null||ids.length==0)return count;
    	
    	SQLiteDatabase db=null;
		try {
			/**
	    	 * 构建形如 ?,?,? 的占位符串，用于 in(...) 条件语句
	    	 */
			db = dbHelper.getWritableDatabase();
	    	StringBuilder condition=new StringBuilder();
	    	String[] conditions=new String[ids.length];
	    	
	    	for(int i=0,length=ids.length;i<length;i++){
	    		condition.append('?').append(',');
	    		conditions[i]=String.valueOf(ids[i]);
	    	}
	    	// Removes the trailing comma. For example, ids {3,7} give "?,?" with arguments
	    	// {"3","7"}, so the clause becomes event_id in(?,?).
	    	condition.deleteCharAt(condition.length()-1);
            // The single multi-row delete runs inside a transaction, and that transaction commits
            // only if the delete did not throw.
            db.beginTransaction();
			count = db.delete("invitation",
					"event_id in("+condition.toString()+")", conditions);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"delete(long[] ids)"+e.toString() );
		}finally{
			if (db != null)
				db.endTransaction();
			LogUtils.logInfo( tag,"delete(long[] ids)结束执行" );
		}
        
    	return count;
	}
    
    /**
     * 删除指定时间段（包括fromDate）的数据
     * @param fromDate 开始时间（如：2012-12-01）
	 * @param untilDate 截止时间（如：2012-12-31）
     */
    public synchronized int deleteByDate(String fromDate,String untilDate) {
    	LogUtils.logInfo( tag,"deleteByDate(String fromDate, String untilDate)开始执行" );
    	int count=0;
    	
    	try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Both bounds are inclusive. date() normalizes each side, so a startdate holding a
			// time of day still compares by day alone. A bound that date() cannot parse gives
			// NULL, and then no row matches.
			count = db.delete("invitation",
					"date(?) <= date(startdate) AND date(startdate) <= date(?)",
					new String[]{fromDate,untilDate});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"deleteByDate(String fromDate, String untilDate)"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"deleteByDate(String fromDate, String untilDate)结束执行" );
		}
        
    	return count;
	}
  	
    /**
     * 删除全部数据
     */
    public synchronized int deleteAll() {
    	LogUtils.logInfo( tag,"deleteAll()开始执行" );
    	int count=0;
    	
    	try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Passing "1" as the where clause makes every row match, and the number of rows
			// removed is returned.
			count = db.delete("invitation", "1", null);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"deleteAll()"+e.toString() );
		}finally{
			LogUtils.logInfo( tag,"deleteAll()结束执行" );
		}
        
    	return count;
	}
  	
    /**
     * 按数据ID查询一条数据
     *
     * @param id 数据ID
     * @return 查询到的数据
     */
    public synchronized Invitation findById(long id) {
    	LogUtils.logInfo( tag,"find(long id)开始执行" );
    	Invitation invitation=null;
    	Cursor cursor=null;
    	try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Null columns means all columns, which cursorToInvitation needs to build the whole
			// entity.
			cursor = db.query("invitation", null, "event_id = ?",
					new String[]{String.valueOf(id)}, null, null, null);
        	// Only the first matching row is converted. With no match, or on an exception, null is
        	// returned.
        	if(cursor.moveToNext())invitation=TableEntityHelper.cursorToInvitation(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"find(long id)"+e.toString() );
		}finally{
			if(null!=cursor&&!cursor.isClosed())cursor.close();
			LogUtils.logInfo( tag,"find(long id)结束执行" );
		}
        
    	return invitation;
	}
    
    /**
     * 按数据ID查询一组数据
     *
     * @param ids 数据ID
     * @return 查询到的数据
     */
    public synchronized ArrayList<Invitation> findByIds(long[] ids) {
    	LogUtils.logInfo( tag,"findList(long[] ids)开始执行" );
    	Cursor cursor=null;
    	ArrayList<Invitation> result=null;
    	// Callers get null, not an empty list, for empty input.
    	if(ids==null||ids.length==0)return result;
    	
    	try {
			/**
	    	 * 构建形如 ?,?,? 的占位符串，用于 in(...) 条件语句
	    	 */
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	StringBuilder condition=new StringBuilder();
	    	String[] conditions=new String[ids.length];
	    	
	    	for(int i=0,length=ids.length;i<length;i++){
	    		condition.append('?').append(',');
	    		conditions[i]=String.valueOf(ids[i]);
	    	}
	    	condition.deleteCharAt(condition.length()-1);
	    	
			// Rows come back in whatever order SQLite returns them, not in the order of ids, and
			// ids with no matching row are simply absent.
			cursor = db.query("invitation", null, "event_id in("+condition.toString()+")", conditions, null, null, null);
            // Returning here still runs finally, so the cursor is closed. An empty result is
            // reported as null.
            if(0==cursor.getCount())return result;
        	result=new ArrayList<Invitation>();
        	while(cursor.moveToNext()){
        		// If a conversion throws part way, the list filled so far is still returned.
        		result.add(TableEntityHelper.cursorToInvitation(cursor));
        	}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"findList(long[] ids)"+e.toString() );
		}finally{
			if(null!=cursor&&!cursor.isClosed())cursor.close();
			LogUtils.logInfo( tag,"findList(long[] ids)结束执行" );
		}
        
    	return result;
	}
    
    /**
     * 查询全部数据
     * @return 所有数据
     */
    public synchronized ArrayList<Invitation> findAll() {
    	LogUtils.logInfo( tag,"findAll()开始执行" );
    	Cursor cursor=null;
    	ArrayList<Invitation> result=null;

        try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("invitation", null, null, null, null, null, null);
            // An empty table yields null rather than an empty list.
            if(0==cursor.getCount())return result;
        	result=new ArrayList<Invitation>();
        	
        	while(cursor.moveToNext()){
        		result.add(TableEntityHelper.cursorToInvitation(cursor));
        	}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"findAll()"+e.toString() );
		}finally{
			if(null!=cursor&&!cursor.isClosed())cursor.close();
			LogUtils.logInfo( tag,"findAll()结束执行" );
		}
        
    	return result;
	}
    
    /**
     * 获取数据库中资源数据的条数
     */
    public synchronized int getCount() {
    	LogUtils.logInfo( tag,"getCount()开始执行" );
    	Cursor cursor=null;
        
        try {
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
        	// COUNT(*) always yields exactly one row, so moveToNext always succeeds and column 0
        	// holds the total.
        	cursor = db.query("invitation", new String[]{"COUNT(*)"}, null, null, null, null, null);
        	cursor.moveToNext();
        	// The finally block still closes the cursor after this return.
        	return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"getCount()"+e.toString() );
		}finally{
			if(null!=cursor&&!cursor.isClosed())cursor.close();
			LogUtils.logInfo( tag,"getCount()结束执行" );
		}
        
        // Reached only when an exception was caught, so -1 signals failure as distinct from an
        // empty table's 0.
        return -1;
    }
    
    /**
     * 按时间段（fromDate～untilDate）查询条件（startdate）
     * @param fromDate 开始时间（如：2012-12-01）
     * @param untilDate 截止时间（如：2012-12-31）
     * @param types 状态值，为空时查询status >= 0的数据
     * @param desc true表示降序（从晚到早），false表示升序（从早到晚）
     * @return 查询到的数据集合
     */
    public synchronized ArrayList<Invitation> findByDate(String fromDate,String untilDate
    		,String[] types,boolean desc) {
    	LogUtils.logInfo( tag,"findByDate(String fromDate, String untilDate, String[] type, boolean desc)开始执行" );
    	Cursor c=null;
    	ArrayList<Invitation> result =null;
        try {
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
        	StringBuilder sql=new StringBuilder();
        	sql.append("SELECT * FROM invitation ");
        	String[] values;
        	// When status values are supplied, they replace the default filter, and each one gets
        	// its own placeholder.
        	if(null!=types&&0<types.length){
        		values=new String[types.length+2];
        		sql.append("WHERE status IN (");
            	for(int i=0,length=types.length;i<length;i++){
            		sql.append("?,");
            		values[i]=types[i];
            	}
            	// Removes the last comma, so types {"1","2"} give "status IN (?,?)".
            	sql.deleteCharAt(sql.length()-1);
            	sql.append(") ");
        		// The date arguments come after the status arguments because placeholders are
        		// bound left to right. With two types, values become {"1","2",fromDate,untilDate}.
        		values[types.length]=fromDate;
        		values[types.length+1]=untilDate;
        	}else{
        		sql.append("WHERE status >= ? ");
        		// The default path binds "0" to status >= ?, followed by the two dates, giving
        		// three arguments.
        		values=new String[]{"0",fromDate,untilDate};
        	}
        	// The same inclusive, day-level date range as deleteByDate.
        	sql.append("AND date(?) <= date(startdate) AND date(startdate) <= date(?) ");

        	if(desc){
        		// begintime breaks ties between rows with the same startdate, in the same
        		// direction as the primary sort.
        		sql.append("ORDER BY startdate DESC,begintime DESC");
        	}else{
        		sql.append("ORDER BY startdate,begintime");
        	}

			c=db.rawQuery(sql.toString(), values);
            
            // No matching rows returns null, and the cursor is closed in finally.
            if(0==c.getCount())return result;
            result =new ArrayList<Invitation>();
            
        	while(c.moveToNext()){
        		result.add(TableEntityHelper.cursorToInvitation(c));
        	}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo( tag,"findByDate(String fromDate, String untilDate, String type, boolean desc)"+e.toString() );
		}finally{
			if(null!=c&&!c.isClosed())c.close();
			LogUtils.logInfo( tag,"findByDate(String fromDate, String untilDate, String type, boolean desc)结束执行" );
		}
        
    	return result;
	}

}
