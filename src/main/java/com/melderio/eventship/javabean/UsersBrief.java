/*
 * Holds the short form of a user: the two ids, name, logo and activation flag. The getters for
 * name and logo never return null: a missing value comes back as "", which TableEntityHelper
 * stores as an empty string.
 */
package com.melderio.eventship.javabean;

public class UsersBrief extends TableEntity {
	private long uid;
	private long user_id;
	private String logo;		//用户头像
	private String name;	//用户姓名
	private int isactivated;	//用户是否激活
	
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
		// A null logo comes back as "". The raw field can still be null.
		return logo == null ? "" : logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getName() {
		return name == null ? "" : name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIsactivated() {
		return isactivated;
	}	
	public void setIsactivated(int isactivated) {
		this.isactivated = isactivated;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		s.append("UserBrief:[");
		s.append("uid").append("=").append(getUid()).append(",");
		s.append("user_id").append("=").append(getUser_id()).append(",");
		s.append("logo").append("=").append(getLogo()).append(",");
		s.append("name").append("=").append(getName()).append(",");
		s.append("isactivated").append("=").append(getIsactivated()).append("]");
		
		return s.toString();
	}
}
