package cn.jpush.android.location;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import cn.jpush.android.storage.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cells the phone sees, for LocationScanner.
 */
final class CellScanner {
    private final TelephonyManager telephonyManager;

    CellScanner(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private List<CellInfo> cells() {
        try {
            List<CellInfo> cells = telephonyManager.getAllCellInfo();
            if (cells != null) {
                return cells;
            }
        } catch (SecurityException e) {
            Logger.warn();
        }
        return new ArrayList<CellInfo>();
    }

    boolean isGsm() {
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    /** GSM cells as id, signal (dBm) pairs. */
    int[] getNeighborCells() {
        List<Integer> values = new ArrayList<Integer>();
        for (CellInfo cell : cells()) {
            if (cell instanceof CellInfoGsm) {
                values.add(((CellInfoGsm) cell).getCellIdentity().getCid());
                values.add(((CellInfoGsm) cell).getCellSignalStrength().getDbm());
            }
        }
        int[] pairs = new int[values.size()];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = values.get(i);
        }
        return pairs;
    }

    /** The CDMA base station id, or -1. */
    int getBaseStationId() {
        for (CellInfo cell : cells()) {
            if (cell instanceof CellInfoCdma) {
                CellIdentityCdma identity = ((CellInfoCdma) cell).getCellIdentity();
                return identity.getBasestationId();
            }
        }
        return -1;
    }

    JSONArray getCellInfoJson() {
        JSONArray array = new JSONArray();
        int[] pairs = getNeighborCells();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                array.put(new JSONObject().put("cid", pairs[i]).put("dbm", pairs[i + 1]));
            }
        } catch (JSONException e) {
            Logger.warn();
        }
        return array.length() == 0 ? null : array;
    }

    /** The strongest signal seen, in dBm. */
    float getLocationScore() {
        int[] pairs = getNeighborCells();
        float best = Float.NEGATIVE_INFINITY;
        for (int i = 1; i < pairs.length; i += 2) {
            best = Math.max(best, pairs[i]);
        }
        return best;
    }
}
