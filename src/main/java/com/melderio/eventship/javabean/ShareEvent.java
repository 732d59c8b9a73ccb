/*
 * Holds a brief event summary with the creator's id, logo and name, as a serializable bean. It has
 * the same fields as BesideEvent without distance. String getters return an empty string for null,
 * and toString prints the fields through those getters.
 */
package com.melderio.eventship.javabean;

public class ShareEvent extends TableEntity {
	
	private long event_id;

	private String event;
	
	private String startdate;
	
	private String begintime;
	
	private String location;
	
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
		// Null becomes an empty string, so an unset name reads as empty text.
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
		// For example, a fresh object with only creator_id 9 set prints
		// ShareEvent:[event_id=0,event=,startdate=,begintime=,location=,creator_id=9,creator_logo=,creator_name=].
		StringBuilder builder = new StringBuilder();
		builder.append("ShareEvent").append(":[");
		builder.append("event_id").append("=").append(getEvent_id()).append(",");
		builder.append("event").append("=").append(getEvent()).append(",");
		builder.append("startdate").append("=").append(getStartdate()).append(",");
		builder.append("begintime").append("=").append(getBegintime()).append(",");
		builder.append("location").append("=").append(getLocation()).append(",");
		builder.append("creator_id").append("=").append(getCreator_id()).append(",");
		builder.append("creator_logo").append("=").append(getCreator_logo()).append(",");
		builder.append("creator_name").append("=").append(getCreator_name());
		builder.append("]");
		return builder.toString();
	}
}
