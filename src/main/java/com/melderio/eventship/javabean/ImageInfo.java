/*
 * Holds one image's path, size, three long time values and double latitude and longitude, all as
 * public fields. The constructor sets all of them at once, and toString prints them.
 */
package com.melderio.eventship.javabean;

public class ImageInfo {
	
	public String path;
	public long size;
	public long dateTaken;
	public long dateAdd;
	public long dateModified;

	public double latitude;
	public double longitude;

	/**
	 * Copies each argument to its field with no checks, so a null path stays null in the field.
	 */
	public ImageInfo(String path, long size, long dateTaken, long dateAdd,
			 long dateModified, double latitude, double longitude) {
		this.path = path;
		this.size = size;
		this.dateTaken = dateTaken;
		this.dateAdd = dateAdd;
		this.dateModified = dateModified;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		// A null path prints as empty text. Numbers use Java's default formatting, so a latitude
		// of 0 prints as 0.0.
		StringBuilder builder = new StringBuilder();
		builder.append("ImageInfo").append(":[");
		builder.append("path").append("=")
				.append(path != null ? path : "").append(",");
		builder.append("size").append("=").append(size).append(",");
		builder.append("dateTaken").append("=").append(dateTaken).append(",");
		builder.append("dateAdd").append("=").append(dateAdd).append(",");
		builder.append("dateModified").append("=").append(dateModified)
				.append(",");
		builder.append("latitude").append("=").append(latitude).append(",");
		builder.append("longitude").append("=").append(longitude);
		builder.append("]");
		return builder.toString();
	}
}
