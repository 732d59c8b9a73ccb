/*
 * Holds one chat message's fields, with a getter and a setter for each. String getters return an
 * empty string when a field was never set or was set to null, so callers need no null checks;
 * numeric fields start at zero.
 */
package com.melderio.eventship.javabean;

/**
 * Event chat message row. _id is the local row id; id stays 0 until the server has given one.
 */
public class EventMessage extends TableEntity {
	private long _id;
	private long id;
	private long event_id;
	private long from_id;
	private long to_id;
	private String message_type;
	private int content_type;
	private String content;
	/**
	 * The timestamp is kept as a long; the class neither converts nor checks its unit.
	 */
	private long t;
	private int status;
	private String filename;
	private long size;
	/**
	 * status and unsent are ints, stored and returned as given, with no set of allowed values
	 * here.
	 */
	private int unsent;
	private String extra1;
	private String extra2;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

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

	public long getFrom_id() {
		return from_id;
	}

	public void setFrom_id(long from_id) {
		this.from_id = from_id;
	}

	public long getTo_id() {
		return to_id;
	}

	public void setTo_id(long to_id) {
		this.to_id = to_id;
	}

	public String getMessage_type() {
		return message_type != null ? message_type : "";
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public int getContent_type() {
		return content_type;
	}

	public void setContent_type(int content_type) {
		this.content_type = content_type;
	}

	public String getContent() {
		return content != null ? content : "";
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getT() {
		return t;
	}

	public void setT(long t) {
		this.t = t;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFilename() {
		return filename != null ? filename : "";
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getUnsent() {
		return unsent;
	}

	public void setUnsent(int unsent) {
		this.unsent = unsent;
	}

	public String getExtra1() {
		return extra1 != null ? extra1 : "";
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2 != null ? extra2 : "";
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}
}
