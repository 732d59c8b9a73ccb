/*
 * Holds one user invited before, with the time of the last invitation; a null name reads as an
 * empty string.
 */
package com.melderio.eventship.javabean;

/**
 * A user invited before, with the time of the last invitation.
 */
public class HistoryInvite extends TableEntity {
	private long user_id;
	private String name;
	private long t;

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getT() {
		return t;
	}

	public void setT(long t) {
		this.t = t;
	}
}
