/*
 * Null-tolerant string helpers: emptiness counts null as empty, equality treats two nulls as
 * equal, and formatId removes every dash.
 */
package cn.jpush.android.storage;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A UUID string without its dashes. */
    public static String formatId(String uuid) {
        return uuid.replace("-", "");
    }
}
