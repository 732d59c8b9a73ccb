/*
 * Holds one contact entry as public fields: name, number, several derived name strings, a last
 * contact time, photo and raw contact ids, and a set of group ids. clone copies the fields one by
 * one, and toString prints most of them, with null strings shown as empty.
 */
package com.melderio.eventship.javabean;

import java.util.Set;

public class ContactInfo implements Cloneable {
	// 排序用变量
	public String sortLetters;
	// 通讯录变量
	public int type = 0;
	public String name;
	public String number;
	public String initNamePy;
	public String namePy;
	public String initNameToNumber;
	public String nameToNumber;
	public long lastConectTime;
	public long photoID;
	public long rawContactID;
	public Set<Integer> groupSet;
	public String input;

	@Override
	public ContactInfo clone() {
		ContactInfo ci = new ContactInfo();
		ci.sortLetters = this.sortLetters;
		ci.type = this.type;
		ci.name = this.name;
		ci.number = this.number;
		ci.initNamePy = this.initNamePy;
		ci.namePy = this.namePy;
		ci.initNameToNumber = this.initNameToNumber;
		ci.nameToNumber = this.nameToNumber;
		ci.lastConectTime = this.lastConectTime;
		ci.photoID = this.photoID;
		ci.rawContactID = this.rawContactID;
		// The groupSet reference is shared, not copied, so adding to one copy's set also changes
		// the original's.
		ci.groupSet = this.groupSet;
		ci.input = this.input;
		return ci;
	}

	@Override
	public String toString() {
		// type and input are not printed. A null groupSet prints as the word null, while null
		// strings print as empty text.
		StringBuilder builder = new StringBuilder();
		builder.append("ContactInfo").append(":[");
		builder.append("sortLetters").append("=")
				.append(sortLetters != null ? sortLetters : "").append(",");
		builder.append("name").append("=")
				.append(name != null ? name : "").append(",");
		builder.append("number").append("=")
				.append(number != null ? number : "").append(",");
		builder.append("initNamePy").append("=")
				.append(initNamePy != null ? initNamePy : "").append(",");
		builder.append("namePy").append("=")
				.append(namePy != null ? namePy : "").append(",");
		builder.append("initNameToNumber").append("=")
				.append(initNameToNumber != null ? initNameToNumber : "")
				.append(",");
		builder.append("nameToNumber").append("=")
				.append(nameToNumber != null ? nameToNumber : "").append(",");
		builder.append("lastConectTime").append("=").append(lastConectTime)
				.append(",");
		builder.append("photoID").append("=").append(photoID).append(",");
		builder.append("rawContactID").append("=").append(rawContactID)
				.append(",");
		builder.append("groupSet").append("=")
				.append(groupSet != null ? groupSet.toString() : "null");
		builder.append("]");
		return builder.toString();
	}
}
