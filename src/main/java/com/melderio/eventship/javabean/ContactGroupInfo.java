/*
 * Plain holder that pairs a group id string with its title.
 */
package com.melderio.eventship.javabean;

public class ContactGroupInfo {
	public String _id;
	public String title;
}
