/*
 * Holds one attender record of an event as a serializable bean. It carries ids for the event, the
 * user and a relayer, int status and read flags, some user details, and dates kept as text. Each
 * String getter turns null into an empty string, so callers and toString never see null text.
 * Numeric fields read zero until they are set.
 */
package com.melderio.eventship.javabean;

public class Attenders extends TableEntity {
	
	private long id;

	private long event_id;

	private long user_id;

	/**
	 * Stored and returned exactly as set. No getter or setter in this class checks the range of
	 * any id or flag.
	 */
	private long relayer;

	private int status;

	private int is_read;
	
	/**
	 * Dates and times are plain text here. Nothing parses or validates them, so any string set is
	 * returned unchanged.
	 */
	private String startdate;
	
	private String user_name;
	
	private String user_logo;
	
	private int user_isactivated;
	
	private String create_time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public long getRelayer() {
		return relayer;
	}

	public void setRelayer(long relayer) {
		this.relayer = relayer;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public String getStartdate() {
		// Returns an empty string in place of null, so a field that was never set reads the same
		// as one set to empty.
		return startdate != null ? startdate : "";
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getUser_name() {
		return user_name != null ? user_name : "";
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_logo() {
		return user_logo != null ? user_logo : "";
	}

	public void setUser_logo(String user_logo) {
		this.user_logo = user_logo;
	}

	public int getUser_isactivated() {
		return user_isactivated;
	}

	public void setUser_isactivated(int user_isactivated) {
		this.user_isactivated = user_isactivated;
	}

	public String getCreate_time() {
		return create_time != null ? create_time : "";
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	@Override
	public String toString() {
		// Builds a one-line dump through the getters, so null text shows as nothing after '='. For
		// example, a fresh object with only id 5 set prints
		// Attenders:[id=5,event_id=0,...,create_time=], and the last pair has no trailing comma.
		StringBuilder builder = new StringBuilder();
		builder.append("Attenders").append(":[");
		builder.append("id").append("=").append(getId()).append(",");
		builder.append("event_id").append("=").append(getEvent_id()).append(",");
		builder.append("user_id").append("=").append(getUser_id()).append(",");
		builder.append("relayer").append("=").append(getRelayer()).append(",");
		builder.append("status").append("=").append(getStatus()).append(",");
		builder.append("is_read").append("=").append(getIs_read()).append(",");
		builder.append("startdate").append("=").append(getStartdate()).append(",");
		builder.append("user_name").append("=").append(getUser_name()).append(",");
		builder.append("user_logo").append("=").append(getUser_logo()).append(",");
		builder.append("user_isactivated").append("=").append(getUser_isactivated()).append(",");
		builder.append("create_time").append("=").append(getCreate_time());
		builder.append("]");
		return builder.toString();
	}
}
