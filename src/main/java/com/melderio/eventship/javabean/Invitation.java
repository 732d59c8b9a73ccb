/*
 * Holds an event summary with an int status and the creator's id, logo and name, as a serializable
 * bean. String getters replace null with an empty string, and toString prints each field through
 * them in declaration order.
 */
package com.melderio.eventship.javabean;

public class Invitation extends TableEntity {
	
	private long event_id;

	private String event;
	
	private String startdate;
	
	private String begintime;
	
	private String location;
	
	/**
	 * The one field this type has beyond those of ShareEvent. Any int is accepted.
	 */
	private int status;
	
	private long creator_id;
	
	private String creator_logo;
	
	private String creator_name;
	
	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public String getEvent() {
		// Returns an empty string in place of null, so the text is safe to append or compare
		// without a null check.
		return event != null ? event : "";
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getStartdate() {
		return startdate != null ? startdate : "";
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getBegintime() {
		return begintime != null ? begintime : "";
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getLocation() {
		return location != null ? location : "";
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(long creator_id) {
		this.creator_id = creator_id;
	}

	public String getCreator_logo() {
		return creator_logo != null ? creator_logo : "";
	}

	public void setCreator_logo(String creator_logo) {
		this.creator_logo = creator_logo;
	}

	public String getCreator_name() {
		return creator_name != null ? creator_name : "";
	}

	public void setCreator_name(String creator_name) {
		this.creator_name = creator_name;
	}

	@Override
	public String toString() {
		// For example, an object with only event_id 3 and status 1 set prints
		// Invitation:[event_id=3,event=,startdate=,begintime=,location=,status=1,creator_id=0,creator_logo=,creator_name=].
		StringBuilder builder = new StringBuilder();
		builder.append("Invitation").append(":[");
		builder.append("event_id").append("=").append(getEvent_id()).append(",");
		builder.append("event").append("=").append(getEvent()).append(",");
		builder.append("startdate").append("=").append(getStartdate()).append(",");
		builder.append("begintime").append("=").append(getBegintime()).append(",");
		builder.append("location").append("=").append(getLocation()).append(",");
		builder.append("status").append("=").append(getStatus()).append(",");
		builder.append("creator_id").append("=").append(getCreator_id()).append(",");
		builder.append("creator_logo").append("=").append(getCreator_logo()).append(",");
		builder.append("creator_name").append("=").append(getCreator_name());
		builder.append("]");
		return builder.toString();
	}
}
