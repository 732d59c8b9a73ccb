/*
 * Holds a short public profile as a serializable bean: two long ids, logo, name and extra text, an
 * int follow flag and a long follow value. String getters return an empty string for null, and
 * toString prints every field through the getters.
 */
package com.melderio.eventship.javabean;

public class PublicUserBrief extends TableEntity {
	
	/**
	 * uid and user_id are separate longs. Nothing here links or compares them.
	 */
	private long uid;

	private long user_id;

	private String logo;

	private String name;

	private String more;
	
	/**
	 * myfollow is an int and t_follow is a long. Both accept any value and read zero until set.
	 */
	private int myfollow;

	private long t_follow;
	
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

	public String getMore() {
		return more != null ? more : "";
	}

	public void setMore(String more) {
		this.more = more;
	}

	public int getMyfollow() {
		return myfollow;
	}

	public void setMyfollow(int myfollow) {
		this.myfollow = myfollow;
	}

	public long getT_follow() {
		return t_follow;
	}

	public void setT_follow(long t_follow) {
		this.t_follow = t_follow;
	}

	@Override
	public String toString() {
		// Prints fields in declaration order, with null text shown as empty and no comma after the
		// final t_follow pair.
		StringBuilder builder = new StringBuilder();
		builder.append("PublicUserBrief").append(":[");
		builder.append("uid").append("=").append(getUid()).append(",");
		builder.append("user_id").append("=").append(getUser_id()).append(",");
		builder.append("logo").append("=").append(getLogo()).append(",");
		builder.append("name").append("=").append(getName()).append(",");
		builder.append("more").append("=").append(getMore()).append(",");
		builder.append("myfollow").append("=").append(getMyfollow()).append(",");
		builder.append("t_follow").append("=").append(getT_follow());
		builder.append("]");
		return builder.toString();
	}
}
