/*
 * Keeps the invite history. saveHistory writes invitees through HistoryInviteDao, while the
 * address methods read, rewrite and clear a JSON list held in SettingsPrefs. updateHistoryAddress
 * is the one writer of that list: it reads the list with getHistoryAddresses, puts the given
 * address first and stores the array again, so the list stays newest first without any sorting.
 */
package com.melderio.eventship.util;

import android.content.Context;

import com.melderio.eventship.javabean.HistoryAddress;
import com.melderio.eventship.javabean.HistoryInvite;
import com.melderio.eventship.service.database.HistoryInviteDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The invitees and the addresses chosen before. Invitees live in the history_invite table, keyed
 * by phone number; addresses are a JSON array in SettingsPrefs.HISTORY_ADDRESS, newest first.
 */
public class InviteHistory {
    private static final String TAG = InviteHistory.class.getSimpleName();

    /**
     * Each map holds "number" and "name", oldest first; later entries get later times. An invitee
     * already in the history is replaced, which renews its time. A number that is not all digits
     * once normalized is skipped.
     */
    public static void saveHistory(Context context, ArrayList<HashMap<String, Object>> contacts) {
        HistoryInviteDao dao = HistoryInviteDao.getInstance(context);
        // The whole batch shares one timestamp, and adding the index keeps the times distinct and
        // in list order: with now at 1000, three contacts get 1000, 1001 and 1002.
        long now = System.currentTimeMillis();
        for (int i = 0; i < contacts.size(); i++) {
            HashMap<String, Object> contact = contacts.get(i);
            long userId;
            try {
                // The id is the normalized phone number read as a long, so each number maps to one
                // row.
                userId = Long.parseLong(StringUtil.normalizePhone(String.valueOf(contact.get("number"))));
            } catch (NumberFormatException e) {
                LogUtils.logInfo(TAG, "saveHistory:" + e.toString());
                continue;
            }
            HistoryInvite invite = new HistoryInvite();
            invite.setUser_id(userId);
            invite.setName((String) contact.get("name"));
            invite.setT(now + i);
            // Deleting and then inserting replaces any existing row for the number and gives it
            // the new time.
            dao.delete(userId);
            dao.insert(invite);
        }
    }

    /**
     * Newest first; an empty list when none is saved.
     */
    public static ArrayList<HistoryAddress> getHistoryAddresses(Context context) {
        // A missing key reads as "[]", which gives an empty list.
        String json = SettingsPrefs.getString(context, SettingsPrefs.HISTORY_ADDRESS, "[]");
        try {
            return JsonUtils.readEntityList(json, HistoryAddress.class);
        } catch (JSONException e) {
            LogUtils.logInfo(TAG, "getHistoryAddresses:" + e.toString());
            return new ArrayList<HistoryAddress>();
        }
    }

    /**
     * Puts the address first with the current time. An address of the same name is replaced.
     * Coordinates are millionths of a degree.
     */
    public static void saveHistoryAddress(Context context, String name, String district, int latitude,
            int longitude) {
        HistoryAddress address = new HistoryAddress();
        address.setName(name);
        address.setDistrict(district);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        updateHistoryAddress(context, address);
    }

    /**
     * Marks a chosen address as used now, moving it to the front.
     */
    public static void updateHistoryAddress(Context context, HistoryAddress address) {
        // The time is also set on the caller's object.
        address.setT(System.currentTimeMillis());
        ArrayList<HistoryAddress> addresses = getHistoryAddresses(context);
        JSONArray array = new JSONArray();
        try {
            array.put(toJson(address));
            for (HistoryAddress old : addresses) {
                // Only the name is compared, so an old address with the same name but another
                // district or position is dropped. The others keep their order behind the new one.
                if (!old.getName().equals(address.getName())) {
                    array.put(toJson(old));
                }
            }
        } catch (JSONException e) {
            LogUtils.logInfo(TAG, "updateHistoryAddress:" + e.toString());
            return;
        }
        SettingsPrefs.putString(context, SettingsPrefs.HISTORY_ADDRESS, array.toString());
    }

    public static void clearHistoryAddresses(Context context) {
        // Once the key is gone, getHistoryAddresses falls back to "[]".
        SettingsPrefs.removeKey(context, SettingsPrefs.HISTORY_ADDRESS);
    }

    private static JSONObject toJson(HistoryAddress address) throws JSONException {
        JSONObject o = new JSONObject();
        // JsonUtils reads these entries back by field name, so the keys must stay equal to
        // HistoryAddress's field names.
        o.put("name", address.getName());
        o.put("district", address.getDistrict());
        o.put("latitude", address.getLatitude());
        o.put("longitude", address.getLongitude());
        o.put("t", address.getT());
        return o;
    }
}
