// Stand-in for the push library's PendingReportStore: the report kept for the next device-info
// upload, held in the app's own preferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingReportStore {
    private static final String PREFS = PendingReportStore.class.getName();
    private static final String KEY_REPORT = "report";
    private static PendingReportStore instance;

    public static synchronized PendingReportStore getInstance() {
        if (instance == null) {
            instance = new PendingReportStore();
        }
        return instance;
    }

    public JSONObject getPendingReport(Context context) {
        String report = prefs(context).getString(KEY_REPORT, null);
        if (report == null) {
            return null;
        }
        try {
            return new JSONObject(report);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void clearPendingReport(Context context) {
        prefs(context).edit().remove(KEY_REPORT).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
