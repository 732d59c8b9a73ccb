/*
 * Holds one remembered address; name and district read as empty strings when they are unset.
 */
package com.melderio.eventship.javabean;

/**
 * An address chosen before. Coordinates are millionths of a degree; t is the time it was last used.
 */
public class HistoryAddress {
	private String name;
	private String district;
	/**
	 * 39.9 degrees is stored as 39900000; an int holds up to about 2147 degrees, enough for any
	 * latitude or longitude.
	 */
	private int latitude;
	private int longitude;
	private long t;

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistrict() {
		return district != null ? district : "";
	}

	public void setDistrict(String district) {
		this.district = district;
	}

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

	public long getT() {
		return t;
	}

	public void setT(long t) {
		this.t = t;
	}
}
