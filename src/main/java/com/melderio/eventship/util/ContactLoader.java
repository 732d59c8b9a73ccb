/*
 * Reads the phone's contacts through ContactsContract. Every phone row becomes its own
 * ContactInfo, so a person with two numbers appears twice, each entry ready for sorting and keypad
 * search. loadGroups reads the groups that are not deleted, then runs one Data query per group to
 * collect its members' raw contact ids. Callers can then match a ContactInfo's rawContactID
 * against a group's raw_contact_id_set. Every cursor opened here is closed before the method
 * returns.
 */
package com.melderio.eventship.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.melderio.eventship.javabean.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the phone's address book. Both loads run on a worker thread (MyApplication) and return
 * an empty list when the provider gives nothing.
 */
public class ContactLoader {

    /**
     * One ContactInfo per phone number, with its pinyin, initials, their keypad digits and the
     * sort letter filled in. Numbers are normalized with StringUtil.normalizePhone.
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<ContactInfo> loadContacts(Context context) {
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        // The order of this projection fixes the column indexes 0 to 4 read below; reordering it
        // breaks every getString and getLong call. No selection and no sort order means every
        // phone row comes back, in the provider's order.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, Phone.RAW_CONTACT_ID,
                        Phone.LAST_TIME_CONTACTED }, null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                ContactInfo contact = new ContactInfo();
                contact.number = StringUtil.normalizePhone(cursor.getString(1));
                String name = cursor.getString(0);
                // A blank name falls back to the number, so pinyin, initials and the sort letter
                // always have text to work on.
                contact.name = StringUtil.isBlank(name) ? contact.number : name;
                contact.photoID = cursor.getLong(2);
                contact.rawContactID = cursor.getLong(3);
                contact.lastConectTime = cursor.getLong(4);
                contact.namePy = PinyinUtil.toPinyin(contact.name, false);
                contact.initNamePy = PinyinUtil.toPinyin(contact.name, true);
                contact.nameToNumber = PinyinUtil.toDigits(contact.namePy);
                contact.initNameToNumber = PinyinUtil.toDigits(contact.initNamePy);
                // An empty pinyin gives "#"; otherwise the first character is upper-cased and kept
                // only if it is A to Z, so a name such as "123" gets "#". ContactSorter relies on
                // this value.
                String first = contact.namePy.length() > 0 ? contact.namePy.substring(0, 1).toUpperCase() : "#";
                contact.sortLetters = first.matches("[A-Z]") ? first : "#";
                contacts.add(contact);
            }
        } finally {
            // In finally, so the cursor is closed even when a pinyin conversion throws.
            cursor.close();
        }
        return contacts;
    }

    /**
     * The user's contact groups. Each map holds "id" (Integer), "title" and
     * "raw_contact_id_set", the HashSet<Long> of raw contacts in the group.
     */
    public static ArrayList<HashMap<String, Object>> loadGroups(Context context) {
        ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
        ContentResolver resolver = context.getContentResolver();
        // DELETED = 0 leaves out groups that are only marked as deleted.
        Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE },
                Groups.DELETED + " = ?", new String[] { "0" }, null);
        if (cursor == null) {
            return groups;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                HashSet<Long> members = new HashSet<Long>();
                // Membership rows are Data rows with the group-membership MIME type whose
                // GROUP_ROW_ID equals this group's id.
                Cursor memberCursor = resolver.query(Data.CONTENT_URI,
                        new String[] { GroupMembership.RAW_CONTACT_ID },
                        Data.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?",
                        new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id) }, null);
                if (memberCursor != null) {
                    while (memberCursor.moveToNext()) {
                        // The HashSet drops a raw contact that is listed twice in the same group.
                        members.add(memberCursor.getLong(0));
                    }
                    memberCursor.close();
                }
                HashMap<String, Object> group = new HashMap<String, Object>();
                // Stored as a boxed Integer, so readers must cast the value to Integer, not Long.
                group.put("id", id);
                group.put("title", cursor.getString(1));
                group.put("raw_contact_id_set", members);
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }
}
