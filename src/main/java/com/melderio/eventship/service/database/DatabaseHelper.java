/*
 * Keeps one SQLiteOpenHelper per process for the signed-in user and defines the schema of that
 * user's local database. getInstance builds the helper on first use, opening a file named after
 * the user id read from AuthStore, and returns null while no user id is stored. closeDatabase
 * closes the open connection but keeps the helper, while releaseInstance drops the helper without
 * closing it. onCreate builds nine CREATE TABLE statements and runs them. onUpgrade drops every
 * table and rebuilds them, so any version change discards all locally stored rows.
 */
package com.melderio.eventship.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	/**
	 * Shared by every DAO that asks for the helper; the static synchronized methods guard it with
	 * the class lock, so building, closing and clearing it never overlap.
	 */
	private static DatabaseHelper instance;
	
	//数据库中的表的表名
	public static final String USERS_TABLE = "users";
	public static final String USERS_BRIEF_TABLE = "users_brief";
	public static final String EVENTS_TABLE = "events";
	public static final String ATTENDERS_TABLE = "attenders";
	public static final String INVITATION_TABLE = "invitation";
	public static final String SHARE_EVENT_TABLE = "share_event";
	public static final String FEED_UPDATE_TABLE = "feed_update";
	public static final String EVENT_MESSAGE_TABLE = "event_message";
	/**
	 * HistoryInviteDao reads and writes only this table.
	 */
	public static final String HISTORY_INVITE_TABLE = "history_invite";

	//创建的数据的版本
	private static final int DEFAULT_VERSION = 30;

	private DatabaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version){
		super(context, name,null, version);
		LogUtils.logInfo(TAG, "DBOpenHelper(Context context, String name, CursorFactory factory, int version)");
	}

	/**
	 * Every path through getInstance ends here; the cursor factory passed to the superclass is
	 * always null, so cursors are of the default type.
	 */
	private DatabaseHelper(Context context, String name, int version){
		super(context,name, null, version);
		LogUtils.logInfo(TAG, "DBOpenHelper(Context context, String name, int version)");
	}

	/**
	 * Fixes the version to DEFAULT_VERSION; this is the only constructor getInstance calls.
	 */
	private DatabaseHelper(Context context, String name){
		this(context,name, DEFAULT_VERSION);
		LogUtils.logInfo(TAG, "DBOpenHelper(Context context, String name)");
	}
	
	//获得类中保存的DatabaseHelper变量
	public static synchronized DatabaseHelper getInstance(Context context) {
		LogUtils.logInfo(TAG, "getInstance(Context context)");
		// Once built, the helper is reused even if the stored user id later changes; a different
		// user's file is only opened after releaseInstance clears this field.
		if (instance == null) {
			// With no stored user id nothing is built and null is returned, so callers must check
			// for null; a later call tries again.
			String userId = AuthStore.getUserId(context);
			if (userId != null) {
				// The application context keeps the singleton from holding a shorter-lived
				// context, and a user id of "42" opens the file "42.db", giving each user a
				// separate database.
				instance = new DatabaseHelper(context.getApplicationContext(), userId + ".db");
			}
		}
		return instance;
	}
	
	//释放类中保存的DatabaseHelper变量
	public static synchronized void releaseInstance() {
		// Only clears the reference; the helper is not closed here, which closeDatabase does.
		if (instance != null) {
			instance = null;
			LogUtils.logInfo(TAG, "doDestory()");
		}
	}

	//关闭数据库
	public static synchronized void closeDatabase(){
		LogUtils.logInfo(TAG, "doCloseDatabase()开始执行");
		if (instance != null) {
			try {
				// After close the helper object stays in place, so a later getWritableDatabase on
				// it opens the file again.
				instance.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logInfo(TAG, "doCloseDatabase()"+ e.toString());
			}
		}
		LogUtils.logInfo(TAG, "doCloseDatabase()结束执行");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.logInfo(TAG, "onCreate(SQLiteDatabase db)开始执行");
		// SQLite accepts these MySQL-style type names such as int(11) or varchar(50) and assigns
		// column affinity from the name; the length in brackets is not enforced.
		StringBuilder SQLStat = new StringBuilder();
		SQLStat.append("CREATE TABLE").append(" ").append(USERS_TABLE).append("(");
		SQLStat.append("uid int(11) PRIMARY KEY NOT NULL,");
		SQLStat.append("user_id bigint(20),");
		SQLStat.append("password varchar(50),");
		SQLStat.append("logo varchar(200),");
		SQLStat.append("name varchar(11),");
		SQLStat.append("company varchar(64),");
		SQLStat.append("department varchar(64),");
		SQLStat.append("position varchar(64),");
		SQLStat.append("email char(128),");
		SQLStat.append("more varchar(2048),");
		SQLStat.append("cellphone bigint(20),");
		SQLStat.append("cellphone2 bigint(20),");
		SQLStat.append("isverified tinyint(1) NOT NULL DEFAULT 0,");
		SQLStat.append("isactivated tinyint(1) NOT NULL DEFAULT 0,");
		SQLStat.append("sinaweibo varchar(40),");
		SQLStat.append("location1 varchar(1024),");
		SQLStat.append("location2 varchar(1024),");
		SQLStat.append("location3 varchar(1024),");
		SQLStat.append("visibility int(10) NOT NULL DEFAULT 2,");
		SQLStat.append("registerday datetime,");
		SQLStat.append("phonetype int(2)");
		SQLStat.append(")");
		
		StringBuilder SQLStat_users_brief = new StringBuilder();
		SQLStat_users_brief.append("CREATE TABLE").append(" ").append(USERS_BRIEF_TABLE).append("(");
		SQLStat_users_brief.append("uid int(11) PRIMARY KEY NOT NULL,");
		SQLStat_users_brief.append("user_id bigint(20),");
		SQLStat_users_brief.append("logo varchar(200),");
		SQLStat_users_brief.append("name varchar(11),");
		SQLStat_users_brief.append("isactivated tinyint(1) NOT NULL DEFAULT 0");
		SQLStat_users_brief.append(")");

		StringBuilder SQLStat_events = new StringBuilder();
		SQLStat_events.append("CREATE TABLE").append(" ").append(EVENTS_TABLE).append("(");
		// Rows are keyed by a local autoincrement _id, while event_id is only UNIQUE, so two rows
		// with the same event_id are rejected but rows with a null event_id are allowed.
		SQLStat_events.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
		// A row inserted without a sync value gets 1.
		SQLStat_events.append("sync int(1) NOT NULL DEFAULT 1,");
		SQLStat_events.append("event_id bigint(20) UNIQUE,");
		SQLStat_events.append("begintime text,");
		SQLStat_events.append("endtime text,");
		SQLStat_events.append("startdate text,");
		SQLStat_events.append("untildate text,");
		SQLStat_events.append("location varchar(1024),");
		SQLStat_events.append("latitude int(11),");
		SQLStat_events.append("longitude int(11),");
		SQLStat_events.append("event varchar(1024) NOT NULL,");
		SQLStat_events.append("user_id bigint(20),");
		SQLStat_events.append("memo text,");
		SQLStat_events.append("link_url varchar(512),");
		SQLStat_events.append("banner varchar(2048),");
		SQLStat_events.append("visibility int(1),");
		SQLStat_events.append("relayable tinyint(1),");
		SQLStat_events.append("attendervisibility tinyint(1),");
		SQLStat_events.append("organizer_type int(11) DEFAULT 1,");
		SQLStat_events.append("series varchar(50),");
		SQLStat_events.append("category_id int(11),");
		SQLStat_events.append("event_type int(1),");
		SQLStat_events.append("repeatpatten varchar(256)");
		SQLStat_events.append(")");
		
		StringBuilder SQLStat_attenders = new StringBuilder();
		SQLStat_attenders.append("CREATE TABLE").append(" ").append(ATTENDERS_TABLE).append("(");
		// The attender row id is the key, so inserting a second row with the same id fails under
		// the default conflict rule.
		SQLStat_attenders.append("id bigint(20) PRIMARY KEY NOT NULL,");
		SQLStat_attenders.append("event_id bigint(20) NOT NULL,");
		SQLStat_attenders.append("user_id bigint(20) NOT NULL,");
		SQLStat_attenders.append("relayer bigint(20) NOT NULL,");
		SQLStat_attenders.append("status int(1) NOT NULL DEFAULT 0,");
		SQLStat_attenders.append("is_read int(1) NOT NULL DEFAULT 0,");
		SQLStat_attenders.append("startdate text,");
		SQLStat_attenders.append("user_name varchar(11),");
		SQLStat_attenders.append("user_logo varchar(200),");
		SQLStat_attenders.append("user_isactivated tinyint(1),");
		SQLStat_attenders.append("create_time datetime");
		SQLStat_attenders.append(")");
		
		StringBuilder SQLStat_invitation = new StringBuilder();
		SQLStat_invitation.append("CREATE TABLE").append(" ").append(INVITATION_TABLE).append("(");
		// Keyed by event_id, so this table holds at most one row per event.
		SQLStat_invitation.append("event_id bigint(20) PRIMARY KEY NOT NULL,");
		SQLStat_invitation.append("event varchar(1024) NOT NULL,");
		SQLStat_invitation.append("startdate text,");
		SQLStat_invitation.append("begintime text,");
		SQLStat_invitation.append("location varchar(1024),");
		SQLStat_invitation.append("status int(1) NOT NULL DEFAULT 0,");
		SQLStat_invitation.append("creator_id bigint(20),");
		SQLStat_invitation.append("creator_name varchar(11),");
		SQLStat_invitation.append("creator_logo varchar(200)");
		SQLStat_invitation.append(")");
		
		StringBuilder SQLStat_share_event = new StringBuilder();
		SQLStat_share_event.append("CREATE TABLE").append(" ").append(SHARE_EVENT_TABLE).append("(");
		// Same shape as the invitation table minus status, again one row per event_id.
		SQLStat_share_event.append("event_id bigint(20) PRIMARY KEY NOT NULL,");
		SQLStat_share_event.append("event varchar(1024) NOT NULL,");
		SQLStat_share_event.append("startdate text,");
		SQLStat_share_event.append("begintime text,");
		SQLStat_share_event.append("location varchar(1024),");
		SQLStat_share_event.append("creator_id bigint(20),");
		SQLStat_share_event.append("creator_name varchar(11),");
		SQLStat_share_event.append("creator_logo varchar(200)");
		SQLStat_share_event.append(")");
		
		StringBuilder SQLStat_feed_update = new StringBuilder();
		SQLStat_feed_update.append("CREATE TABLE").append(" ").append(FEED_UPDATE_TABLE).append("(");
		// The feed row id is the key; every column except priority, extras and has_new must be
		// supplied on insert or the insert fails.
		SQLStat_feed_update.append("id bigint(20) PRIMARY KEY NOT NULL,");
		SQLStat_feed_update.append("user_id bigint(20) NOT NULL,");
		SQLStat_feed_update.append("feed_type varchar(10) NOT NULL,");
		SQLStat_feed_update.append("feed_id bigint(20) NOT NULL,");
		SQLStat_feed_update.append("icon varchar(128) NOT NULL,");
		SQLStat_feed_update.append("title varchar(50) NOT NULL,");
		SQLStat_feed_update.append("message varchar(100) NOT NULL,");
		SQLStat_feed_update.append("t int(11) NOT NULL,");
		SQLStat_feed_update.append("priority int(2) NOT NULL DEFAULT 0,");
		SQLStat_feed_update.append("extras varchar(512) NOT NULL DEFAULT \"\",");
		SQLStat_feed_update.append("has_new int(1) NOT NULL DEFAULT 0");
		SQLStat_feed_update.append(")");
		
		StringBuilder SQLStat_event_message = new StringBuilder();
		SQLStat_event_message.append("CREATE TABLE").append(" ").append(EVENT_MESSAGE_TABLE).append("(");
		// The local _id is the key while id is nullable and not unique, so a row can be stored
		// before it has an id and repeated ids are not rejected.
		SQLStat_event_message.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
		SQLStat_event_message.append("id bigint(20),");
		SQLStat_event_message.append("event_id bigint(20) NOT NULL,");
		SQLStat_event_message.append("from_id bigint(20) NOT NULL DEFAULT 0,");
		SQLStat_event_message.append("to_id bigint(20) NOT NULL DEFAULT 0,");
		SQLStat_event_message.append("message_type varchar(10) NOT NULL,");
		SQLStat_event_message.append("content_type int(2) NOT NULL DEFAULT 0,");
		SQLStat_event_message.append("content varchar(1024) NOT NULL,");
		SQLStat_event_message.append("t int(11) NOT NULL,");
		SQLStat_event_message.append("status int(2) NOT NULL DEFAULT 0,");
		SQLStat_event_message.append("filename varchar(128),");
		SQLStat_event_message.append("size int(11),");
		// Rows inserted without unsent, status or content_type get 0 for each.
		SQLStat_event_message.append("unsent int(1) NOT NULL DEFAULT 0,");
		SQLStat_event_message.append("extra1 varchar(1024),");
		SQLStat_event_message.append("extra2 varchar(1024)");
		SQLStat_event_message.append(")");
		
		StringBuilder SQLStat_history_invite = new StringBuilder();
		SQLStat_history_invite.append("CREATE TABLE").append(" ").append(HISTORY_INVITE_TABLE).append("(");
		// One row per user_id; t is required, and HistoryInviteDao sorts on it.
		SQLStat_history_invite.append("user_id bigint(20) PRIMARY KEY NOT NULL,");
		SQLStat_history_invite.append("name varchar(11),");
		SQLStat_history_invite.append("t bingint(20) NOT NULL");
		SQLStat_history_invite.append(")");
		
		// No table references another, so the order of these statements does not matter. If one
		// statement throws, the error is logged and rethrown, so the version is not stamped.
		try {
			db.execSQL(SQLStat.toString());
			db.execSQL(SQLStat_users_brief.toString());
			db.execSQL(SQLStat_events.toString());
			db.execSQL(SQLStat_attenders.toString());
			db.execSQL(SQLStat_invitation.toString());
			db.execSQL(SQLStat_share_event.toString());
			db.execSQL(SQLStat_feed_update.toString());
			db.execSQL(SQLStat_event_message.toString());
			db.execSQL(SQLStat_history_invite.toString());
			LogUtils.logInfo(TAG, "onCreate(SQLiteDatabase db)结束执行");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "onCreate(SQLiteDatabase db)" + e.toString());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.logInfo(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)开始执行");
		try {
			// IF EXISTS lets the drop succeed on a file where some tables were never created;
			// oldVersion and newVersion are not read, so every upgrade takes this same full
			// rebuild.
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USERS_BRIEF_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ATTENDERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + INVITATION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHARE_EVENT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FEED_UPDATE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EVENT_MESSAGE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + HISTORY_INVITE_TABLE);
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so if recreating a table fails
			// the drops above are rolled back as well.
			onCreate(db);
			LogUtils.logInfo(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)结束执行");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)" + e.toString());
			// Rethrowing keeps the stored version unchanged, so the next open attempts the whole
			// upgrade again.
			throw new RuntimeException(e);
		}
	}	
}
