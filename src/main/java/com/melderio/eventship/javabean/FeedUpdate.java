/*
 * Holds one feed update's fields, with a getter and a setter for each; String getters turn null
 * into an empty string, and numbers start at zero.
 */
package com.melderio.eventship.javabean;

/**
 * Feed update row of the "feed_update" table. t is the time in seconds.
 */
public class FeedUpdate extends TableEntity {
	private long id;
	private long user_id;
	private String feed_type;
	private long feed_id;
	private String icon;
	private String title;
	private String message;
	/**
	 * To compare with System.currentTimeMillis, multiply by 1000: a t of 1,000 seconds is
	 * 1,000,000 ms.
	 */
	private long t;
	private int priority;
	private String extras;
	/**
	 * An int rather than a boolean; the value is stored and returned as given.
	 */
	private int has_new;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getFeed_type() {
		// Every String getter below does the same, so a missing value reads as empty text.
		return feed_type != null ? feed_type : "";
	}

	public void setFeed_type(String feed_type) {
		this.feed_type = feed_type;
	}

	public long getFeed_id() {
		return feed_id;
	}

	public void setFeed_id(long feed_id) {
		this.feed_id = feed_id;
	}

	public String getIcon() {
		return icon != null ? icon : "";
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title != null ? title : "";
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message != null ? message : "";
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getT() {
		return t;
	}

	public void setT(long t) {
		this.t = t;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getExtras() {
		return extras != null ? extras : "";
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public int getHas_new() {
		return has_new;
	}

	public void setHas_new(int has_new) {
		this.has_new = has_new;
	}
}
