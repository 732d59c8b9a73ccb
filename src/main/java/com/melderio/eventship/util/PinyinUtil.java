/*
 * Turns names into pinyin strings and then into the phone-keypad digits for those letters, so a
 * typed digit sequence can be matched against a name. toPinyin builds the full spelling or the
 * initials from one shared output format. toDigits then maps each letter to its key, one character
 * for one character.
 */
package com.melderio.eventship.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of contact names and their phone keypad digits, for the contact search.
 */
public class PinyinUtil {

    /** Letters on the keys 2 to 9: DIGIT_LETTERS[digit - '2']. */
    public static final String[] DIGIT_LETTERS = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

    /**
     * Shared by every toPinyin call. The static block below sets it up once, before any call.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as "v", e.g. 女 gives "nv", which keeps the output plain ASCII for
        // toDigits.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Lowercase pinyin of each Chinese character (the first reading), or the character itself for
     * letters and digits; other characters are dropped. With initials true only the first letter
     * of each Chinese character is kept: "张三 Li" gives "zhangsanli", or "zsli".
     */
    public static String toPinyin(String text, boolean initials) {
        StringBuilder sb = new StringBuilder();
        if (text == null) {
            return "";
        }
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                // readings is null or empty for characters that have no pinyin, such as letters,
                // digits and punctuation. Those fall through to the branch below.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The format above is a valid combination.
            }
            if (readings != null && readings.length > 0) {
                // Characters with several readings use only the first, e.g. one spelling of a
                // polyphonic surname.
                sb.append(initials ? readings[0].substring(0, 1) : readings[0]);
            } else if (Character.isLetterOrDigit(c) && c < 128) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * The keypad digit of each letter; digits stay, so the result lines up with the input:
     * "zsli" gives "9754".
     */
    public static String toDigits(String pinyin) {
        StringBuilder sb = new StringBuilder();
        // pinyin must not be null.
        for (char c : pinyin.toCharArray()) {
            char digit = c;
            // The loop does not stop at the first hit, but each lowercase letter sits in just one
            // group. Uppercase letters and other characters match no group and are kept as they
            // are, e.g. "nv" gives "68" and "Z1" gives "Z1".
            for (int i = 0; i < DIGIT_LETTERS.length; i++) {
                if (DIGIT_LETTERS[i].indexOf(c) >= 0) {
                    digit = (char) ('2' + i);
                }
            }
            sb.append(digit);
        }
        return sb.toString();
    }
}
