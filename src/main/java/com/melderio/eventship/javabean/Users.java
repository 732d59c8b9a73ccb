/*
 * Holds one user's profile fields, each with a getter and a setter. Every String getter returns an
 * empty string in place of null, and numeric fields start at zero, so a partly filled row reads as
 * empty values rather than nulls.
 */
package com.melderio.eventship.javabean;

/**
 * Full user profile, the "users" table row. UsersBrief holds a five-field subset of it.
 */
public class Users extends TableEntity {
	/**
	 * uid and user_id are separate fields, and nothing here keeps them equal.
	 */
	private long uid;
	private long user_id;
	private String logo;	// 用户头像
	private String name;	// 用户姓名
	private String company;
	private String department;
	private String position;
	private String email;
	private String more;
	/**
	 * Phone numbers are longs, so a leading zero or plus sign cannot be kept, and a number that
	 * was never set reads as 0.
	 */
	private long cellphone;
	private long cellphone2;
	/**
	 * isverified and isactivated are int flags, stored and returned as given.
	 */
	private int isverified;
	private int isactivated;	// 用户是否激活
	private String sinaweibo;
	/**
	 * In that format, a first part of 39900000 means 39.9 degrees; the class itself never splits
	 * or checks the string.
	 */
	private String location1;	// "lat,lng,address", coordinates in millionths of a degree
	/**
	 * location2 and location3 are plain strings, and nothing here fixes their format.
	 */
	private String location2;
	private String location3;
	private int visibility;
	/**
	 * The day is held as text and is never parsed here.
	 */
	private String registerday;
	private int phonetype;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getLogo() {
		// getName, getEmail and the other String getters below follow the same null-to-empty rule.
		return logo != null ? logo : "";
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company != null ? company : "";
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department != null ? department : "";
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position != null ? position : "";
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getEmail() {
		return email != null ? email : "";
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMore() {
		return more != null ? more : "";
	}

	public void setMore(String more) {
		this.more = more;
	}

	public long getCellphone() {
		return cellphone;
	}

	public void setCellphone(long cellphone) {
		this.cellphone = cellphone;
	}

	public long getCellphone2() {
		return cellphone2;
	}

	public void setCellphone2(long cellphone2) {
		this.cellphone2 = cellphone2;
	}

	public int getIsverified() {
		return isverified;
	}

	public void setIsverified(int isverified) {
		this.isverified = isverified;
	}

	public int getIsactivated() {
		return isactivated;
	}

	public void setIsactivated(int isactivated) {
		this.isactivated = isactivated;
	}

	public String getSinaweibo() {
		return sinaweibo != null ? sinaweibo : "";
	}

	public void setSinaweibo(String sinaweibo) {
		this.sinaweibo = sinaweibo;
	}

	public String getLocation1() {
		return location1 != null ? location1 : "";
	}

	public void setLocation1(String location1) {
		this.location1 = location1;
	}

	public String getLocation2() {
		return location2 != null ? location2 : "";
	}

	public void setLocation2(String location2) {
		this.location2 = location2;
	}

	public String getLocation3() {
		return location3 != null ? location3 : "";
	}

	public void setLocation3(String location3) {
		this.location3 = location3;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public String getRegisterday() {
		return registerday != null ? registerday : "";
	}

	public void setRegisterday(String registerday) {
		this.registerday = registerday;
	}

	public int getPhonetype() {
		return phonetype;
	}

	public void setPhonetype(int phonetype) {
		this.phonetype = phonetype;
	}
}
