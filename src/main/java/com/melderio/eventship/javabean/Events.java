/*
 * Holds one event record as a serializable bean. It carries an id, text dates and times, a name
 * and memo, a location with int latitude and longitude, link and banner text, an owner id, a
 * category id, a repeat text, and several int flags and type codes. String getters return an empty
 * string for null, and numeric fields read zero until set. toString prints every field through the
 * getters in a fixed order.
 */
package com.melderio.eventship.javabean;

public class Events extends TableEntity {
	private long event_id;

	/**
	 * Start and end dates and times are plain text. No format is checked here, so any string the
	 * caller sets is returned unchanged.
	 */
	private String begintime;

	private String endtime;

	private String startdate;

	private String untildate;

	/** event name */
	private String event;

	private String memo;

	private String location;

	/**
	 * Kept as an int, unlike the double coordinates in ImageInfo. The number is stored as given,
	 * with no range check.
	 */
	private int latitude;

	private int longitude;

	private String link_url;

	private String banner;
	
	private String series;

	private long user_id;

	/**
	 * visibility, relayable and attendervisibility accept any int. Nothing in this class limits
	 * them.
	 */
	private int visibility;

	private int relayable;

	private int attendervisibility;
	
	private int organizer_type;
	
	private long category_id;
	
	/**
	 * Text kept as given. Nothing in this class parses it.
	 */
	private String repeatpatten;
	
	private int event_type;

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public String getBegintime() {
		// Null-to-empty getter, so toString and callers never get null back for this text.
		return begintime != null ? begintime : "";
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getEndtime() {
		return endtime != null ? endtime : "";
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getStartdate() {
		return startdate != null ? startdate : "";
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getUntildate() {
		return untildate != null ? untildate : "";
	}

	public void setUntildate(String untildate) {
		this.untildate = untildate;
	}

	public String getLocation() {
		return location != null ? location : "";
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the stored int unchanged, or 0 if it was never set.
	 */
	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	public String getEvent() {
		return event != null ? event : "";
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getMemo() {
		return memo != null ? memo : "";
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getLink_url() {
		return link_url != null ? link_url : "";
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public String getBanner() {
		return banner != null ? banner : "";
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public int getRelayable() {
		return relayable;
	}

	public void setRelayable(int relayable) {
		this.relayable = relayable;
	}

	public int getAttendervisibility() {
		return attendervisibility;
	}


	public int getOrganizer_type() {
		return organizer_type;
	}

	public void setOrganizer_type(int organizer_type) {
		this.organizer_type = organizer_type;
	}

	public void setAttendervisibility(int attendervisibility) {
		this.attendervisibility = attendervisibility;
	}
	
	public String getSeries() {
		return series != null ? series : "";
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public long getCategory_id() {
		return category_id;
	}

	public void setCategory_id(long category_id) {
		this.category_id = category_id;
	}

	public String getRepeatpatten() {
		return repeatpatten != null ? repeatpatten : "";
	}

	public void setRepeatpatten(String repeatpatten) {
		this.repeatpatten = repeatpatten;
	}

	public void setEvent_type(int event_type) {
		this.event_type = event_type;
	}

	public int getEvent_type() {
		return event_type;
	}

	@Override
	public String toString() {
		// Appends name=value pairs in this order with commas between them. For example, an object
		// with only event_id 7 set prints
		// Events:[event_id=7,begintime=,endtime=,...,event_type=0].
		StringBuilder builder = new StringBuilder();
		builder.append("Events").append(":[");
		builder.append("event_id").append("=").append(getEvent_id())
				.append(",");
		builder.append("begintime").append("=").append(getBegintime())
				.append(",");
		builder.append("endtime").append("=").append(getEndtime()).append(",");
		builder.append("startdate").append("=").append(getStartdate())
				.append(",");
		builder.append("untildate").append("=").append(getUntildate())
				.append(",");
		builder.append("location").append("=").append(getLocation())
				.append(",");
		builder.append("latitude").append("=").append(getLatitude()).append(",");
		builder.append("longitude").append("=").append(getLongitude())
				.append(",");
		builder.append("event").append("=").append(getEvent()).append(",");
		builder.append("user_id").append("=").append(getUser_id()).append(",");
		builder.append("memo").append("=").append(getMemo()).append(",");
		builder.append("link_url").append("=").append(getLink_url())
				.append(",");
		builder.append("banner").append("=").append(getBanner()).append(",");
		builder.append("visibility").append("=").append(getVisibility())
				.append(",");
		builder.append("relayable").append("=").append(getRelayable())
		.append(",");
		builder.append("attendervisibility").append("=")
				.append(getAttendervisibility()).append(",");
		builder.append("organizer_type").append("=")
				.append(getOrganizer_type()).append(",");
		builder.append("series").append("=").append(getSeries()).append(",");
		
		builder.append("category_id").append("=").append(getCategory_id()).append(",");
		builder.append("repeatpatten").append("=").append(getRepeatpatten()).append(",");
		
		// The last pair has no trailing comma before the closing bracket.
		builder.append("event_type").append("=").append(getEvent_type());
		builder.append("]");
		return builder.toString();
	}
}
