/*
 * Holds a latitude and longitude as double degrees, set by the constructor and changeable later. A
 * value stored as 39900000 millionths in HistoryAddress is 39.9 here.
 */
package com.melderio.eventship.javabean;

/**
 * A point in degrees (latitude, longitude).
 */
public class LocationCoordinate {
	private double latitude;
	private double longitude;

	public LocationCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
