/*
 * Hashes a string with MD5 and writes the digest as hex text.
 */
package com.melderio.eventship.util;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5(String text) {
        try {
            // A null text throws inside the try, so it comes out wrapped in an
            // IllegalStateException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff". %02x pads,
                // so 0x0a prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
