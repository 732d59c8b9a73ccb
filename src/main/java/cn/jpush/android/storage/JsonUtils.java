/*
 * Copies a JSONArray into a new string list by index using optString, so each entry is converted
 * to a string rather than failing; a null array gives an empty list.
 */
package cn.jpush.android.storage;

import java.util.ArrayList;

import org.json.JSONArray;

public final class JsonUtils {
    /** The array's entries as strings; empty for no array. */
    public static ArrayList<String> parseArray(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
