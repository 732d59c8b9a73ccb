/*
 * Needs sortLetters and namePy non-null, as ContactLoader sets them; two "#" contacts compare
 * equal on the letter, so pinyin alone orders them.
 */
package com.melderio.eventship.util;

import com.melderio.eventship.javabean.ContactInfo;

import java.util.Comparator;

/**
 * Orders contacts by their sort letter, A to Z, with "#" (names not starting with a letter) last,
 * then by full pinyin.
 */
public class ContactSorter implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo a, ContactInfo b) {
        boolean aOther = "#".equals(a.sortLetters);
        boolean bOther = "#".equals(b.sortLetters);
        if (aOther != bOther) {
            // Without this, "#" would sort first, because '#' comes before 'A' in character order.
            return aOther ? 1 : -1;
        }
        int result = a.sortLetters.compareTo(b.sortLetters);
        return result != 0 ? result : a.namePy.compareTo(b.namePy);
    }
}
