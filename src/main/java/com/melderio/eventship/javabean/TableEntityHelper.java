/*
 * Maps the app's bean classes to and from SQLite rows, using Android ContentValues for writes and
 * Cursor rows for reads. For each bean type there is a toContentValues writer and a cursorToX
 * reader that use the same column-name strings, so a record saved and read back keeps the same
 * field values. The helper holds no state, and every method is static. Readers work on whichever
 * row the cursor is on. The two-argument writers first change the record passed in, then call the
 * one-argument writer. translateUsersToUsersBrief builds the short user form without going through
 * the database.
 */
package com.melderio.eventship.javabean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 统一生成数据表所需的ContentValues
 */
public class TableEntityHelper {

	/**
	 * Copies only uid, user_id, name, logo and isactivated from the full user record. A null user
	 * gives back null rather than an empty brief, so callers must check the result before they use
	 * it.
	 */
	static public UsersBrief translateUsersToUsersBrief(Users user) {
		UsersBrief userBrief = null;
		if (user != null) {
			userBrief = new UsersBrief();
			userBrief.setUid(user.getUid());
			userBrief.setUser_id(user.getUser_id());
			userBrief.setName(user.getName());
			userBrief.setLogo(user.getLogo());
			userBrief.setIsactivated(user.getIsactivated());
		}
			
		return userBrief;
	}
	
	/**
	 * Each key is a column name and must match exactly the name that cursorToUsers reads.
	 * Otherwise a saved field is lost or the reader fails to find its column. Adding a field to
	 * the table means changing both methods together. The ContentValues.put overload is chosen by
	 * each getter's return type.
	 */
	public static ContentValues toContentValues(Users record) {
		ContentValues cv = new ContentValues();
		
		cv.put("uid", record.getUid());
		cv.put("user_id", record.getUser_id());
		cv.put("logo", record.getLogo());
		cv.put("name", record.getName());
		cv.put("company", record.getCompany());
		cv.put("department", record.getDepartment());
		cv.put("position", record.getPosition());
		cv.put("email", record.getEmail());
		cv.put("more", record.getMore());
		cv.put("cellphone", record.getCellphone());
		cv.put("cellphone2", record.getCellphone2());
		cv.put("isverified", record.getIsverified());
		cv.put("isactivated", record.getIsactivated());
		cv.put("sinaweibo", record.getSinaweibo());
		cv.put("location1", record.getLocation1());
		cv.put("location2", record.getLocation2());
		cv.put("location3", record.getLocation3());
		cv.put("visibility", record.getVisibility());
		cv.put("registerday", record.getRegisterday());
		cv.put("phonetype", record.getPhonetype());
		
		return cv;
	}
	
	/**
	 * UsersBrief.getName and getLogo return "" in place of null. A brief with no name or logo is
	 * therefore stored with empty strings, not SQL NULL. For example, setName(null) followed by
	 * this call puts name = "".
	 */
	public static ContentValues toContentValues(UsersBrief record) {
		ContentValues cv = new ContentValues();
		cv.put("uid", record.getUid());
		cv.put("user_id", record.getUser_id());
		cv.put("name", record.getName());
		cv.put("logo", record.getLogo());
		cv.put("isactivated", record.getIsactivated());
		return cv;
	}
	
	/**
	 * Uses the same eight columns that cursorToShareEvent reads. Invitation rows have these
	 * columns plus status.
	 */
	public static ContentValues toContentValues(ShareEvent record) {
		ContentValues cv = new ContentValues();
		cv.put("event_id", record.getEvent_id());
		cv.put("event", record.getEvent());
		cv.put("startdate", record.getStartdate());
		cv.put("begintime", record.getBegintime());
		cv.put("location", record.getLocation());
		cv.put("creator_id", record.getCreator_id());
		cv.put("creator_name", record.getCreator_name());
		cv.put("creator_logo", record.getCreator_logo());
		return cv;
	}
	
	/**
	 * Writes the ShareEvent columns plus status, which sits between location and the creator
	 * fields. Key order has no effect on the row, only the names matter.
	 */
	public static ContentValues toContentValues(Invitation record) {
		ContentValues cv = new ContentValues();
		cv.put("event_id", record.getEvent_id());
		cv.put("event", record.getEvent());
		cv.put("startdate", record.getStartdate());
		cv.put("begintime", record.getBegintime());
		cv.put("location", record.getLocation());
		cv.put("status", record.getStatus());
		cv.put("creator_id", record.getCreator_id());
		cv.put("creator_name", record.getCreator_name());
		cv.put("creator_logo", record.getCreator_logo());
		return cv;
	}
	
	/**
	 * Writes status into the caller's Invitation before converting it, so the object passed in is
	 * changed. For example, calling this with status 2 leaves record.getStatus() returning 2 after
	 * the call as well as storing 2 in the row.
	 */
	public static ContentValues toContentValues(Invitation record, int status) {
		record.setStatus(status);
		return toContentValues(record);
	}
	
	/**
	 * The "t" key must match cursorToFeedUpdate, which reads that column back with getLong.
	 */
	public static ContentValues toContentValues(FeedUpdate record) {
		ContentValues cv = new ContentValues();
		
		cv.put("id", record.getId());
		cv.put("user_id", record.getUser_id());
		cv.put("feed_type", record.getFeed_type());
		cv.put("feed_id", record.getFeed_id());
		cv.put("icon", record.getIcon());
		cv.put("title", record.getTitle());
		cv.put("message", record.getMessage());
		cv.put("t", record.getT());
		cv.put("priority", record.getPriority());
		cv.put("extras", record.getExtras());
		cv.put("has_new", record.getHas_new());
		return cv;
	}

	/**
	 * Sets event_type on the caller's Events object before converting it, so the value stays on
	 * that object after the call. The one-argument writer then reads it back through
	 * getEvent_type.
	 */
	public static ContentValues toContentValues(Events record, int eventType) {
		record.setEvent_type(eventType);
		return toContentValues(record);
	}
	
	/**
	 * Writes 21 columns, ending with event_type. The two-argument overload depends on this method
	 * taking event_type from the record rather than from a parameter.
	 */
	public static ContentValues toContentValues(Events record) {
		ContentValues cv = new ContentValues();
		
		cv.put("event_id", record.getEvent_id());
		cv.put("begintime", record.getBegintime());
		cv.put("endtime", record.getEndtime());
		cv.put("startdate", record.getStartdate());
		cv.put("untildate", record.getUntildate());
		cv.put("location", record.getLocation());
		cv.put("latitude", record.getLatitude());
		cv.put("longitude", record.getLongitude());
		cv.put("event", record.getEvent());
		cv.put("user_id", record.getUser_id());
		cv.put("memo", record.getMemo());
		cv.put("link_url", record.getLink_url());
		cv.put("banner", record.getBanner());
		cv.put("visibility", record.getVisibility());
		cv.put("relayable", record.getRelayable());
		cv.put("attendervisibility", record.getAttendervisibility());
		cv.put("organizer_type", record.getOrganizer_type());
		cv.put("series", record.getSeries());
		cv.put("category_id", record.getCategory_id());
		cv.put("repeatpatten", record.getRepeatpatten());
		cv.put("event_type", record.getEvent_type());
		return cv;
	}
	
	/**
	 * Does not write _id, so that column's value comes from the table itself. cursorToEventMessage
	 * still reads _id back, and it is the only reader that needs a column its writer never sets.
	 */
	public static ContentValues toContentValues(EventMessage record) {
		ContentValues cv = new ContentValues();
		
		cv.put("id", record.getId());
		cv.put("event_id", record.getEvent_id());
		cv.put("from_id", record.getFrom_id());
		cv.put("to_id", record.getTo_id());
		cv.put("message_type", record.getMessage_type());
		cv.put("content_type", record.getContent_type());
		cv.put("content", record.getContent());
		cv.put("t", record.getT());
		cv.put("status", record.getStatus());
		cv.put("filename", record.getFilename());
		cv.put("size", record.getSize());
		cv.put("unsent", record.getUnsent());
		cv.put("extra1", record.getExtra1());
		cv.put("extra2", record.getExtra2());
		return cv;

	}
	
	/**
	 * The user_name, user_logo and user_isactivated columns are stored on the attender row next to
	 * user_id. cursorToAttenders reads them back from that same row.
	 */
	public static ContentValues toContentValues(Attenders record) {
		ContentValues cv = new ContentValues();
		
		cv.put("id", record.getId());
		cv.put("event_id", record.getEvent_id());
		cv.put("user_id", record.getUser_id());
		cv.put("relayer", record.getRelayer());
		cv.put("status", record.getStatus());
		cv.put("is_read", record.getIs_read());
		cv.put("startdate", record.getStartdate());
		cv.put("user_name", record.getUser_name());
		cv.put("user_logo", record.getUser_logo());
		cv.put("user_isactivated", record.getUser_isactivated());
		cv.put("create_time", record.getCreate_time());
		return cv;
	}
	
	/**
	 * Writes only user_id, name and t. These are the same three columns that cursorToHistoryInvite
	 * reads.
	 */
	public static ContentValues toContentValues(HistoryInvite record) {
		ContentValues cv = new ContentValues();
		
		cv.put("user_id", record.getUser_id());
		cv.put("name", record.getName());
		cv.put("t", record.getT());
		return cv;
	}
	
	
	
	/**
	 * Reads the row the cursor is on now, so the caller must move the cursor onto a row first, for
	 * example with moveToFirst or moveToNext. getColumnIndex returns -1 for a column the query did
	 * not select, so the cursor must include all twenty columns named here.
	 */
	public static Users cursorToUsers(Cursor cursor) {
		Users record = new Users();

		// uid, user_id, cellphone and cellphone2 are read as long and must be held in the table as
		// integers. The other fields are read as String or int.
		record.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
		record.setName(cursor.getString(cursor.getColumnIndex("name")));
		record.setCompany(cursor.getString(cursor.getColumnIndex("company")));
		record.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
		record.setPosition(cursor.getString(cursor.getColumnIndex("position")));
		record.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		record.setMore(cursor.getString(cursor.getColumnIndex("more")));
		record.setCellphone(cursor.getLong(cursor.getColumnIndex("cellphone")));
		record.setCellphone2(cursor.getLong(cursor.getColumnIndex("cellphone2")));
		record.setIsverified(cursor.getInt(cursor.getColumnIndex("isverified")));
		record.setIsactivated(cursor.getInt(cursor.getColumnIndex("isactivated")));
		record.setSinaweibo(cursor.getString(cursor.getColumnIndex("sinaweibo")));
		record.setLocation1(cursor.getString(cursor.getColumnIndex("location1")));
		record.setLocation2(cursor.getString(cursor.getColumnIndex("location2")));
		record.setLocation3(cursor.getString(cursor.getColumnIndex("location3")));
		record.setVisibility(cursor.getInt(cursor.getColumnIndex("visibility")));
		record.setRegisterday(cursor.getString(cursor.getColumnIndex("registerday")));
		record.setPhonetype(cursor.getInt(cursor.getColumnIndex("phonetype")));
		
		return record;
	}
	
	/**
	 * Reads only the five brief columns. A cursor over the full users columns also works here,
	 * because extra columns are ignored.
	 */
	public static UsersBrief cursorToUsersBrief(Cursor cursor) {
		UsersBrief record = new UsersBrief();
		
		record.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
		record.setName(cursor.getString(cursor.getColumnIndex("name")));
		record.setIsactivated(cursor.getInt(cursor.getColumnIndex("isactivated")));
		return record;
	}
	
	/**
	 * The creator is read from the same row as the event id and creator_id, not looked up
	 * separately.
	 */
	public static ShareEvent cursorToShareEvent(Cursor cursor) {
		ShareEvent record = new ShareEvent();
		
		record.setEvent_id(cursor.getLong(cursor.getColumnIndex("event_id")));
		record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
		record.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
		record.setBegintime(cursor.getString(cursor.getColumnIndex("begintime")));
		record.setLocation(cursor.getString(cursor.getColumnIndex("location")));
		record.setCreator_id(cursor.getLong(cursor.getColumnIndex("creator_id")));
		record.setCreator_name(cursor.getString(cursor.getColumnIndex("creator_name")));
		record.setCreator_logo(cursor.getString(cursor.getColumnIndex("creator_logo")));
		return record;
	}
	
	/**
	 * Same as cursorToShareEvent with status added. The cursor must select status, or
	 * getColumnIndex returns -1 for it.
	 */
	public static Invitation cursorToInvitation(Cursor cursor) {
		Invitation record = new Invitation();
		
		record.setEvent_id(cursor.getLong(cursor.getColumnIndex("event_id")));
		record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
		record.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
		record.setBegintime(cursor.getString(cursor.getColumnIndex("begintime")));
		record.setLocation(cursor.getString(cursor.getColumnIndex("location")));
		record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		record.setCreator_id(cursor.getLong(cursor.getColumnIndex("creator_id")));
		record.setCreator_name(cursor.getString(cursor.getColumnIndex("creator_name")));
		record.setCreator_logo(cursor.getString(cursor.getColumnIndex("creator_logo")));
		return record;
	}
	
	/**
	 * feed_type is read as a String, while feed_id and t are read as long. These types must stay
	 * in step with the getter types used in the writer.
	 */
	public static FeedUpdate cursorToFeedUpdate(Cursor cursor) {
		FeedUpdate record = new FeedUpdate();
		
		record.setId(cursor.getLong(cursor.getColumnIndex("id")));
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setFeed_type(cursor.getString(cursor.getColumnIndex("feed_type")));
		record.setFeed_id(cursor.getLong(cursor.getColumnIndex("feed_id")));
		record.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
		record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		record.setMessage(cursor.getString(cursor.getColumnIndex("message")));
		record.setT(cursor.getLong(cursor.getColumnIndex("t")));
		record.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
		record.setExtras(cursor.getString(cursor.getColumnIndex("extras")));
		record.setHas_new(cursor.getInt(cursor.getColumnIndex("has_new")));
		return record;
	}
	
	/**
	 * latitude and longitude are read with getInt. A coordinate stored with a fractional part
	 * comes back without it.
	 */
	public static Events cursorToEvents(Cursor cursor) {
		Events record = new Events();
		
		record.setEvent_id(cursor.getLong(cursor.getColumnIndex("event_id")));
		record.setBegintime(cursor.getString(cursor.getColumnIndex("begintime")));
		record.setEndtime(cursor.getString(cursor.getColumnIndex("endtime")));
		record.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
		record.setUntildate(cursor.getString(cursor.getColumnIndex("untildate")));
		record.setLocation(cursor.getString(cursor.getColumnIndex("location")));
		record.setLatitude(cursor.getInt(cursor.getColumnIndex("latitude")));
		record.setLongitude(cursor.getInt(cursor.getColumnIndex("longitude")));
		record.setEvent(cursor.getString(cursor.getColumnIndex("event")));
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
		record.setLink_url(cursor.getString(cursor.getColumnIndex("link_url")));
		record.setBanner(cursor.getString(cursor.getColumnIndex("banner")));
		record.setVisibility(cursor.getInt(cursor.getColumnIndex("visibility")));
		record.setRelayable(cursor.getInt(cursor.getColumnIndex("relayable")));
		record.setAttendervisibility(cursor.getInt(cursor.getColumnIndex("attendervisibility")));
		record.setOrganizer_type(cursor.getInt(cursor.getColumnIndex("organizer_type")));
		record.setSeries(cursor.getString(cursor.getColumnIndex("series")));
		record.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id")));
		record.setRepeatpatten(cursor.getString(cursor.getColumnIndex("repeatpatten")));
		record.setEvent_type(cursor.getInt(cursor.getColumnIndex("event_type")));

		
		return record;
	}
	
	/**
	 * Besides the columns its writer puts, this reader needs _id. A query that leaves _id out of
	 * its projection makes getColumnIndex return -1 for it.
	 */
	public static EventMessage cursorToEventMessage(Cursor cursor) {
		EventMessage record = new EventMessage();
		
		// _id is set on the bean through its own setter, separate from the id field read next.
		record.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
		record.setId(cursor.getLong(cursor.getColumnIndex("id")));
		record.setEvent_id(cursor.getLong(cursor.getColumnIndex("event_id")));
		record.setFrom_id(cursor.getLong(cursor.getColumnIndex("from_id")));
		record.setTo_id(cursor.getLong(cursor.getColumnIndex("to_id")));
		record.setMessage_type(cursor.getString(cursor.getColumnIndex("message_type")));
		record.setContent_type(cursor.getInt(cursor.getColumnIndex("content_type")));
		record.setContent(cursor.getString(cursor.getColumnIndex("content")));
		record.setT(cursor.getLong(cursor.getColumnIndex("t")));
		record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		record.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		record.setSize(cursor.getLong(cursor.getColumnIndex("size")));
		record.setUnsent(cursor.getInt(cursor.getColumnIndex("unsent")));
		record.setExtra1(cursor.getString(cursor.getColumnIndex("extra1")));
		record.setExtra2(cursor.getString(cursor.getColumnIndex("extra2")));
		return record;
		
	}
	
	/**
	 * Reads the eleven columns written by toContentValues(Attenders). create_time and startdate
	 * come back as strings.
	 */
	public static Attenders cursorToAttenders(Cursor cursor) {
		Attenders record = new Attenders();

		record.setId(cursor.getLong(cursor.getColumnIndex("id")));
		record.setEvent_id(cursor.getLong(cursor.getColumnIndex("event_id")));
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setRelayer(cursor.getLong(cursor.getColumnIndex("relayer")));
		record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		record.setIs_read(cursor.getInt(cursor.getColumnIndex("is_read")));
		record.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
		record.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
		record.setUser_logo(cursor.getString(cursor.getColumnIndex("user_logo")));
		record.setUser_isactivated(cursor.getInt(cursor.getColumnIndex("user_isactivated")));
		record.setCreate_time(cursor.getString(cursor.getColumnIndex("create_time")));
		
		return record;
	}
	
	/**
	 * Needs only user_id, name and t in the current row. Any further columns on the cursor are
	 * ignored.
	 */
	public static HistoryInvite cursorToHistoryInvite(Cursor cursor) {
		HistoryInvite record = new HistoryInvite();
		record.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
		record.setName(cursor.getString(cursor.getColumnIndex("name")));
		record.setT(cursor.getLong(cursor.getColumnIndex("t")));
		return record;
	}
}
