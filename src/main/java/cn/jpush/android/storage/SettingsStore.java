/*
 * Stores push-service settings in one cached SharedPreferences file and copies them into static
 * fields and setters of PushService and ServiceInterface. storeSettings takes each recognized key
 * present in a JSONObject and writes it. For one key it first checks and expands a list of numeric
 * ranges. It then commits the batch and calls applyStoredSettings, which reads every key back and
 * applies only those that are present. loadSettings runs the same apply step at startup and
 * catches any failure. Typed read and write helpers and a persisted rolling counter share the same
 * handle. All keys come from a static table built once in the static initializer.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.PushContext;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static, so the handle and key table are shared by all callers in the process.
 */
public final class SettingsStore {
    /**
     * Opened by getPreferences on first use. Only the Context passed on that first call is used;
     * later contexts are ignored. applyStoredSettings reads this field directly, so it must be set
     * before that method runs.
     */
    private static SharedPreferences prefs = null;

    /**
     * Reads each known key and applies it only when it is present. A missing key leaves the
     * current in-memory value alone, so running this again is harmless and only stored keys
     * override defaults. String keys use strings[11] as the absent marker and numeric keys use -1.
     * Callers must open prefs first; loadSettings and storeSettings both do.
     */
    private static void applyStoredSettings() {
        Logger.info();
        // Yes/no settings are stored as text. After lowercasing the stored value, a match with
        // strings[46] sets true and a match with strings[45] sets false. Any other text leaves the
        // field unchanged. Lowercasing applies only to the stored side of the comparison.
        String pref_keep_connection = prefs.getString(strings[7], strings[11]);
        if (!pref_keep_connection.equals(strings[11])) {
            if (pref_keep_connection.toLowerCase().equals(strings[46])) {
                PushService.keepConnection = true;
            } else if (pref_keep_connection.toLowerCase().equals(strings[45])) {
                PushService.keepConnection = false;
            }
            new StringBuilder(strings[41]).append(pref_keep_connection).toString();
            Logger.debug();
        }
        String pref_solo = prefs.getString(strings[17], strings[11]);
        if (!pref_solo.equals(strings[11])) {
            if (pref_solo.toLowerCase().equals(strings[46])) {
                PushService.soloMode = true;
            } else if (pref_solo.toLowerCase().equals(strings[45])) {
                PushService.soloMode = false;
            }
        }
        // Unlike the two settings above, this one goes through a setter rather than a direct field
        // write.
        String pref_sync_report = prefs.getString(strings[6], strings[11]);
        if (!pref_sync_report.equals(strings[11])) {
            if (pref_sync_report.toLowerCase().equals(strings[46])) {
                PushService.setSyncReport(true);
            } else if (pref_sync_report.toLowerCase().equals(strings[45])) {
                PushService.setSyncReport(false);
            }
            new StringBuilder(strings[42]).append(pref_sync_report).toString();
            Logger.debug();
        }
        String pref_is_push_enable = prefs.getString(strings[19], strings[11]);
        if (!pref_is_push_enable.equals(strings[11])) {
            if (pref_is_push_enable.toLowerCase().equals(strings[46])) {
                PushService.pushEnabled = true;
            } else if (pref_is_push_enable.toLowerCase().equals(strings[45])) {
                PushService.pushEnabled = false;
            }
            new StringBuilder(strings[43]).append(pref_is_push_enable).toString();
            Logger.debug();
        }
        // An integer flag rather than text: 1 turns the mode on and 0 turns it off. Any other
        // stored number changes nothing. -1 is what getInt returns when the key is absent, so -1
        // also means absent.
        int pref_notification_priority_mode = prefs.getInt(strings[23], -1);
        if (pref_notification_priority_mode != -1) {
            if (pref_notification_priority_mode == 1) {
                PushService.notificationPriorityMode = true;
            } else if (pref_notification_priority_mode == 0) {
                PushService.notificationPriorityMode = false;
            }
            new StringBuilder(strings[48]).append(PushService.notificationPriorityMode).toString();
            Logger.debug();
        }
        String pref_alert = prefs.getString(strings[25], strings[11]);
        if (!pref_alert.equals(strings[11])) {
            if (pref_alert.toLowerCase().equals(strings[46])) {
                PushService.alertEnabled = true;
            } else if (pref_alert.toLowerCase().equals(strings[45])) {
                PushService.alertEnabled = false;
            }
        }
        // Uses the empty string as default and StringUtils.isEmpty instead of the strings[11]
        // marker. An empty stored value is therefore treated like a missing one, and the current
        // base URL is kept.
        String pref_ew = prefs.getString(strings[44], "");
        if (!StringUtils.isEmpty(pref_ew)) {
            ReportCache.setBaseUrl(pref_ew);
        }
        String pref_xingNeng11 = prefs.getString(strings[38], strings[11]);
        if (!pref_xingNeng11.equals(strings[11])) {
            if (pref_xingNeng11.toLowerCase().equals(strings[46])) {
                PushService.setPerformanceMode(true);
            } else if (pref_xingNeng11.toLowerCase().equals(strings[45])) {
                PushService.setPerformanceMode(false);
            }
        }
        String pref_gengXin11 = prefs.getString(strings[8], strings[11]);
        if (!pref_gengXin11.equals(strings[11])) {
            if (pref_gengXin11.toLowerCase().equals(strings[46])) {
                PushService.setUpdateEnabled(true);
            } else if (pref_gengXin11.toLowerCase().equals(strings[45])) {
                PushService.setUpdateEnabled(false);
            }
        }
        // Numeric keys treat -1 as absent, so a stored -1 is never applied. storeSettings never
        // writes -1 either.
        int pref_sync_report_interval = prefs.getInt(strings[2], -1);
        if (pref_sync_report_interval != -1) {
            PushService.setSyncReportInterval(pref_sync_report_interval);
        }
        // The field is assigned before ServiceInterface.applyHeartbeat is called. That call
        // receives the application context from PushContext, not the context given to
        // loadSettings.
        int pref_heart_beat = prefs.getInt(strings[36], -1);
        if (pref_heart_beat != -1) {
            PushService.heartbeatInterval = pref_heart_beat;
            ServiceInterface.applyHeartbeat(PushContext.appContext);
        }
        int pref_server_port_2 = prefs.getInt(strings[30], -1);
        // Both the static field and the setter receive the stored port.
        if (pref_server_port_2 != -1) {
            PushService.serverPort2 = pref_server_port_2;
            PushService.setServerPort2(pref_server_port_2);
        }
        String pref_server_const_2 = prefs.getString(strings[3], strings[11]);
        if (!pref_server_const_2.equals(strings[11])) {
            PushService.serverConst2 = pref_server_const_2;
            PushService.setServerConst2(pref_server_const_2);
        }
        String pref_server_domain2 = prefs.getString(strings[22], strings[11]);
        if (!pref_server_domain2.equals(strings[11])) {
            PushService.setServerDomain2(pref_server_domain2);
        }
        String pref_server_const1 = prefs.getString(strings[9], strings[11]);
        if (!pref_server_const1.equals(strings[11])) {
            PushService.setServerConst1(pref_server_const1);
        }
        // Any stored value other than -1 is copied unchanged; no range is checked here.
        int pref_biaozhi = prefs.getInt(strings[29], -1);
        if (pref_biaozhi != -1) {
            PushService.flag = pref_biaozhi;
        }
        String pref_server_domain1 = prefs.getString(strings[14], strings[11]);
        if (!pref_server_domain1.equals(strings[11])) {
            PushService.setServerDomain1(pref_server_domain1);
        }
        int pref_server_port_1 = prefs.getInt(strings[24], -1);
        if (pref_server_port_1 != -1) {
            PushService.setServerPort1(pref_server_port_1);
        }
        // Copied as raw text with no case handling, unlike the yes/no keys.
        String pref_connection_mode = prefs.getString(strings[31], strings[11]);
        if (!pref_connection_mode.equals(strings[11])) {
            PushService.connectionMode = pref_connection_mode;
        }
        String pref_sync_pending_messages = prefs.getString(strings[5], strings[11]);
        if (!pref_sync_pending_messages.equals(strings[11])) {
            if (pref_sync_pending_messages.toLowerCase().equals(strings[46])) {
                PushService.setSyncPendingMessages(true);
            } else if (pref_sync_pending_messages.toLowerCase().equals(strings[45])) {
                PushService.setSyncPendingMessages(false);
            }
        }
        int pref_heartbeat_max_error_count = prefs.getInt(strings[47], -1);
        if (pref_heartbeat_max_error_count != -1) {
            PushService.setHeartbeatMaxErrorCount(pref_heartbeat_max_error_count);
        }
        int pref_server_const1_or_2 = prefs.getInt(strings[40], -1);
        if (pref_server_const1_or_2 != -1) {
            PushService.serverConstChoice = pref_server_const1_or_2;
        }
        int pref_current_connecting_method = prefs.getInt(strings[34], -1);
        if (pref_current_connecting_method != -1) {
            ServiceInterface.setCurrentConnectingMethod(pref_current_connecting_method);
        }
        int pref_send_type = prefs.getInt(strings[26], -1);
        if (pref_send_type != -1) {
            ServiceInterface.setSendType(pref_send_type);
        }
        // A stored app key replaces whatever ServiceInterface held before this call.
        String pref_app_key = prefs.getString(strings[12], strings[11]);
        if (!pref_app_key.equals(strings[11])) {
            ServiceInterface.setAppKey(pref_app_key);
        }
        String pref_secret = prefs.getString(strings[21], strings[11]);
        if (!pref_secret.equals(strings[11])) {
            ServiceInterface.setSecret(pref_secret);
        }
        // A long key with -1L as the absent marker; values beyond int range are applied as they
        // are.
        long pref_time_to_connect = prefs.getLong(strings[32], -1L);
        if (-1 != pref_time_to_connect) {
            PushService.timeToConnect = pref_time_to_connect;
        }
    }

    /**
     * Opens prefs on first use and returns defaultValue when the key is absent. Like
     * SharedPreferences.getInt, it throws ClassCastException if the key holds another type.
     */
    public static int readInt(Context context, String key, int defaultValue) {
        getPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Same contract as readInt for long values.
     */
    public static long readLong(Context context, String key, long defaultValue) {
        getPreferences(context);
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Same contract as readInt for text; a null defaultValue is returned as null when the key is
     * absent.
     */
    public static String readString(Context context, String key, String defaultValue) {
        getPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Applies everything stored, typically at startup. Any exception is caught and logged, for
     * example a ClassCastException when a key holds a different type than the one read. Settings
     * applied before the failing key stay in effect, and the keys after it are skipped.
     */
    public static void loadSettings(Context context) {
        try {
            getPreferences(context);
            applyStoredSettings();
        } catch (Exception e) {
            e.getMessage();
            Logger.warn();
        }
    }

    /**
     * Merges a JSON configuration into storage. Each recognized key found in jsonObject is
     * written, and keys missing from it keep their stored values. One commit persists the batch,
     * then applyStoredSettings re-reads all keys, so older stored values still take effect. There
     * is no catch here, so an exception reaches the caller and nothing from this call is
     * committed.
     */
    public static void storeSettings(Context context, JSONObject jsonObject) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // optString returns strings[11] for a missing key, the same marker applyStoredSettings
        // treats as absent, so a missing JSON key never overwrites storage. JSONObject.optString
        // also turns non-string values such as numbers or booleans into text.
        String pref_keep_connection = jsonObject.optString(strings[7], strings[11]);
        if (!pref_keep_connection.equals(strings[11])) {
            editor.putString(strings[7], pref_keep_connection);
        }
        String pref_sync_pending_messages = jsonObject.optString(strings[5], strings[11]);
        if (!pref_sync_pending_messages.equals(strings[11])) {
            editor.putString(strings[5], pref_sync_pending_messages);
        }
        // optInt accepts numbers and numeric strings, truncating fractions. It returns -1 for a
        // missing or non-numeric value, and then nothing is written.
        int pref_heart_beat = jsonObject.optInt(strings[36], -1);
        if (pref_heart_beat != -1) {
            editor.putInt(strings[36], pref_heart_beat);
        }
        int pref_notification_priority_mode = jsonObject.optInt(strings[23], -1);
        if (pref_notification_priority_mode != -1) {
            editor.putInt(strings[23], pref_notification_priority_mode);
        }
        int pref_sync_report_interval = jsonObject.optInt(strings[2], -1);
        if (pref_sync_report_interval != -1) {
            editor.putInt(strings[2], pref_sync_report_interval);
        }
        // The key index, not the local name, decides which setting this feeds. strings[8] is read
        // back in applyStoredSettings into PushService.setUpdateEnabled.
        String pref_server_const_2 = jsonObject.optString(strings[8], strings[11]);
        if (!pref_server_const_2.equals(strings[11])) {
            editor.putString(strings[8], pref_server_const_2);
        }
        // strings[3] is read back into PushService.serverConst2 and setServerConst2.
        String pref_server_const1 = jsonObject.optString(strings[3], strings[11]);
        if (!pref_server_const1.equals(strings[11])) {
            editor.putString(strings[3], pref_server_const1);
        }
        String pref_server_domain2 = jsonObject.optString(strings[22], strings[11]);
        if (!pref_server_domain2.equals(strings[11])) {
            editor.putString(strings[22], pref_server_domain2);
        }
        String pref_server_domain1 = jsonObject.optString(strings[14], strings[11]);
        if (!pref_server_domain1.equals(strings[11])) {
            editor.putString(strings[14], pref_server_domain1);
        }
        int pref_server_port_2 = jsonObject.optInt(strings[30], -1);
        if (pref_server_port_2 != -1) {
            editor.putInt(strings[30], pref_server_port_2);
        }
        String pref_server_const_1 = jsonObject.optString(strings[9], strings[11]);
        if (!pref_server_const_1.equals(strings[11])) {
            editor.putString(strings[9], pref_server_const_1);
        }
        String pref_is_push_enable = jsonObject.optString(strings[19], strings[11]);
        if (!pref_is_push_enable.equals(strings[11])) {
            editor.putString(strings[19], pref_is_push_enable);
        }
        String pref_sync_report = jsonObject.optString(strings[6], strings[11]);
        if (!pref_sync_report.equals(strings[11])) {
            editor.putString(strings[6], pref_sync_report);
        }
        String pref_xingNeng = jsonObject.optString(strings[38], strings[11]);
        if (!pref_xingNeng.equals(strings[11])) {
            editor.putString(strings[38], pref_xingNeng);
        }
        String pref_connection_mode = jsonObject.optString(strings[31], strings[11]);
        if (!pref_connection_mode.equals(strings[11])) {
            editor.putString(strings[31], pref_connection_mode);
        }
        String pref_alert = jsonObject.optString(strings[25], strings[11]);
        if (!pref_alert.equals(strings[11])) {
            editor.putString(strings[25], pref_alert);
        }
        String pref_solo = jsonObject.optString(strings[17], strings[11]);
        if (!pref_solo.equals(strings[11])) {
            editor.putString(strings[17], pref_solo);
        }
        int pref_server_port_1 = jsonObject.optInt(strings[24], -1);
        if (pref_server_port_1 != -1) {
            editor.putInt(strings[24], pref_server_port_1);
        }
        int pref_current_connecting_method = jsonObject.optInt(strings[34], -1);
        if (pref_current_connecting_method != -1) {
            editor.putInt(strings[34], pref_current_connecting_method);
        }
        int pref_send_type = jsonObject.optInt(strings[26], -1);
        if (pref_send_type != -1) {
            editor.putInt(strings[26], pref_send_type);
        }
        String pref_app_key = jsonObject.optString(strings[12], strings[11]);
        if (!pref_app_key.equals(strings[11])) {
            editor.putString(strings[12], pref_app_key);
        }
        String pref_secret = jsonObject.optString(strings[21], strings[11]);
        if (!pref_secret.equals(strings[11])) {
            editor.putString(strings[21], pref_secret);
        }
        int pref_biaozhi = jsonObject.optInt(strings[29], -1);
        if (pref_biaozhi != -1) {
            editor.putInt(strings[29], pref_biaozhi);
        }
        // applyStoredSettings never reads strings[15] or strings[18]. Tags and alias are only
        // persisted here and change no in-memory field in this class.
        String pref_tags = jsonObject.optString(strings[15], strings[11]);
        if (!pref_tags.equals(strings[11])) {
            editor.putString(strings[15], pref_tags);
        }
        String pref_alias = jsonObject.optString(strings[18], strings[11]);
        if (!pref_alias.equals(strings[11])) {
            editor.putString(strings[18], pref_alias);
        }
        // This key is written only after checks pass. The whole value must match a pattern built
        // from table entries, and each range must parse and lie within bounds. The normalized
        // string then replaces the input. If any check fails, the key is not written and any
        // earlier stored value remains. applyStoredSettings does not read strings[27].
        String pref_actionMessage = jsonObject.optString(strings[27], strings[11]);
        if (!pref_actionMessage.equals(strings[11])) {
            if (Pattern.compile(strings[13] + strings[28] + strings[33] + strings[28] + strings[20] + strings[28] + strings[35]).matcher(pref_actionMessage).matches()) {
                String[] list = pref_actionMessage.split("");
                // list[0] becomes the prefix of the rebuilt value, and list[1] holds the ranges.
                String portString_list = list[1];
                new StringBuilder(strings[39]).append(portString_list).toString();
                Logger.verbose();
                String[] portList = portString_list.split("");
                // LinkedHashSet drops values repeated by overlapping ranges and keeps first-seen
                // order. For example, ranges 10–12 and 11–13 give 10, 11, 12, 13, each once.
                LinkedHashSet<String> messageList = new LinkedHashSet<>();
                // Any bad range clears this. The loop still visits every entry so each one is
                // logged, but a single failure blocks the write.
                boolean isLegal = true;
                // Each entry is a start/end range that is expanded into its single values
                for (String port : portList) {
                    new StringBuilder(strings[4]).append(port).toString();
                    Logger.verbose();
                    // Splits each entry into a start duan[0] and an end duan[1]. An entry without
                    // a second part throws ArrayIndexOutOfBoundsException, which is caught below
                    // just like a NumberFormatException.
                    String[] duan = port.split(strings[16]);
                    try {
                        Integer qishi = Integer.parseInt(duan[0]);
                        Integer jieshu = Integer.parseInt(duan[1]);
                        // A range must start at 0 or more, end at 65535 or less, and end strictly
                        // after its start. A range with equal ends, such as 80 to 80, is rejected.
                        // 8000 to 8002 expands to 8000, 8001, 8002.
                        if (qishi >= 0 && jieshu <= 65535 && jieshu > qishi) {
                            // Ends are inclusive, so one range adds end minus start plus one
                            // values.
                            for (int p = qishi; p <= jieshu; p++) {
                                messageList.add(String.valueOf(p));
                            }
                        } else {
                            new StringBuilder(strings[10]).append(pref_actionMessage).toString();
                            Logger.warn();
                            isLegal = false;
                        }
                    } catch (Exception e) {
                        new StringBuilder(strings[10]).append(pref_actionMessage).toString();
                        isLegal = false;
                        Logger.error();
                    }
                }
                // Rebuilds the value from the prefix and the expanded single values, in set order.
                if (isLegal) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(list[0] + "");
                    for (String mess : messageList) {
                        sb.append(mess);
                        sb.append("");
                    }
                    // Drops the last character appended by the loop.
                    sb.deleteCharAt(sb.length() - 1);
                    String string = sb.toString();
                    // The normalized, expanded string is stored instead of the original input.
                    editor.putString(strings[27], string);
                    new StringBuilder(strings[37]).append(string).toString();
                    Logger.debug();
                }
            } else {
                // Reached when the whole value fails the pattern; nothing is written for this key.
                new StringBuilder(strings[10]).append(pref_actionMessage).toString();
                Logger.warn();
            }
        }
        // optLong returns -1 for a missing or non-numeric value, matching the absent marker used
        // when reading.
        long pref_time_to_connect = jsonObject.optLong(strings[32], -1);
        if (pref_time_to_connect != -1) {
            editor.putLong(strings[32], pref_time_to_connect);
        }
        // commit writes synchronously and its boolean result is ignored. applyStoredSettings runs
        // after it, so the in-memory fields reflect what was just stored plus any older keys.
        editor.commit();
        applyStoredSettings();
    }

    /**
     * A persistent rolling counter. It reads the last value (100 if none is stored), adds one,
     * wraps modulo 32767, and saves the result before returning it. The first call returns 101,
     * and a stored 32766 gives 0. Starting from values this method produced, results stay between
     * 0 and 32766.
     */
    public static short nextSequenceNumber(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The modulus keeps results below Short.MAX_VALUE, so the cast to short keeps the number
        // unchanged for non-negative stored values.
        int idx = 32767;
        short sequenceNumber = (short) ((prefs.getInt(strings[1], 100) + 1) % idx);
        editor.putInt(strings[1], sequenceNumber);
        editor.commit();
        return sequenceNumber;
    }

    /**
     * Each write helper opens its own editor and commits at once, one synchronous write per call.
     * None calls applyStoredSettings, so in-memory fields do not change until settings are applied
     * again.
     */
    public static void writeInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Same immediate-commit behavior as writeInt for long values.
     */
    public static void writeLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Same immediate-commit behavior as writeInt for text values.
     */
    public static void writeString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Opens the preferences file named strings[0] in mode 0, which is Context.MODE_PRIVATE, and
     * caches it in prefs. Every public method calls this before touching prefs.
     */
    private static SharedPreferences getPreferences(Context ctx) {
        if (SettingsStore.prefs == null) {
            SettingsStore.prefs = ctx.getSharedPreferences(strings[0], 0);
        }
        return SettingsStore.prefs;
    }

    /**
     * A table of 49 preference keys and message texts, filled once by the static initializer.
     * Every lookup above depends on these fixed positions.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string table
    static {
        // Sized 49 because the default branch fills index 0 and states 0 through 47 fill indices 1
        // through 48.
        String[] decodedStrings = new String[49];
        int index = 0;
        String encoded = "";
        // The starting value -1 sends the first decoded string to the default branch.
        int state = -1;

        nextString:
        while (true) {
            // Works on a fresh char array so characters can be rewritten in place before building
            // the String.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean decoding = length <= 1;
            // Transforms one character per pass. A key is picked by the position modulo 5, the
            // character is combined with it, and pos moves on until it reaches length.
            while (true) {
                if (decoding) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // The five constants repeat cyclically, so positions 0, 5, 10 and so on
                        // share the first one.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 103;
                                break;
                            case 1:
                                key = 80;
                                break;
                            case 2:
                                key = 26;
                                break;
                            case 3:
                                key = 3;
                                break;
                            default:
                                key = 53;
                                break;
                        }
                        chars[pos] = (char) (key ^ ch);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        keyIndex = pos;
                        pos = length;
                    }
                    decoding = false;
                    continue;
                }
                if (length <= pos) {
                    break;
                }
                decoding = true;
            }
            // Interning makes identical table entries share one String instance.
            String decoded = new String(chars).intern();
            // The state identifies the entry just finished. Each case stores it at index, clears
            // encoded for the next entry, and advances state and index together. While in state k,
            // the entry goes to index k plus 1.
            switch (state) {
                case 0:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 1;
                    index = 2;
                    break;
                case 1:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 2;
                    index = 3;
                    break;
                case 2:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 3;
                    index = 4;
                    break;
                case 3:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 4;
                    index = 5;
                    break;
                case 4:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 5;
                    index = 6;
                    break;
                case 5:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 6;
                    index = 7;
                    break;
                case 6:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 7;
                    index = 8;
                    break;
                case 7:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 8;
                    index = 9;
                    break;
                case 8:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 9;
                    index = 10;
                    break;
                case 9:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 10;
                    index = 11;
                    break;
                case 10:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 11;
                    index = 12;
                    break;
                case 11:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 12;
                    index = 13;
                    break;
                case 12:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 13;
                    index = 14;
                    break;
                case 13:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 14;
                    index = 15;
                    break;
                case 14:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 15;
                    index = 16;
                    break;
                case 15:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 16;
                    index = 17;
                    break;
                case 16:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 17;
                    index = 18;
                    break;
                case 17:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 18;
                    index = 19;
                    break;
                case 18:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 19;
                    index = 20;
                    break;
                case 19:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 20;
                    index = 21;
                    break;
                case 20:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 21;
                    index = 22;
                    break;
                case 21:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 22;
                    index = 23;
                    break;
                case 22:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 23;
                    index = 24;
                    break;
                case 23:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 24;
                    index = 25;
                    break;
                case 24:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 25;
                    index = 26;
                    break;
                case 25:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 26;
                    index = 27;
                    break;
                case 26:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 27;
                    index = 28;
                    break;
                case 27:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 28;
                    index = 29;
                    break;
                case 28:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 29;
                    index = 30;
                    break;
                case 29:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 30;
                    index = 31;
                    break;
                case 30:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 31;
                    index = 32;
                    break;
                case 31:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 32;
                    index = 33;
                    break;
                case 32:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 33;
                    index = 34;
                    break;
                case 33:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 34;
                    index = 35;
                    break;
                case 34:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 35;
                    index = 36;
                    break;
                case 35:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 36;
                    index = 37;
                    break;
                case 36:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 37;
                    index = 38;
                    break;
                case 37:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 38;
                    index = 39;
                    break;
                case 38:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 39;
                    index = 40;
                    break;
                case 39:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 40;
                    index = 41;
                    break;
                case 40:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 41;
                    index = 42;
                    break;
                case 41:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 42;
                    index = 43;
                    break;
                case 42:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 43;
                    index = 44;
                    break;
                case 43:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 44;
                    index = 45;
                    break;
                case 44:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 45;
                    index = 46;
                    break;
                case 45:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 46;
                    index = 47;
                    break;
                case 46:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 47;
                    index = 48;
                    break;
                // The last entry: stores index 48, publishes the filled array to strings, leaves
                // prefs null so getPreferences opens the file on first use, and exits the loop.
                case 47:
                    decodedStrings[index] = decoded;
                    strings = decodedStrings;
                    prefs = null;
                    break nextString;
                // Entered only once, while state is still -1; it stores index 0 and starts the
                // chain at state 0.
                default:
                    decodedStrings[index] = decoded;
                    encoded = "";
                    state = 0;
                    index = 1;
                    break;
            }
        }
    }
}
