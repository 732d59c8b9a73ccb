// Stand-in for the AMap place search service (com.amap.api.services.poisearch), a server that
// cannot be had here. It answers, on the main thread with code 0, one place named by the keyword
// in the queried city, at the position of the "eventship.location" setting (0,0 without one).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

    public static class Query {
        private String query;
        private String category;
        private String city;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        double latitude = 0;
        double longitude = 0;
        String location = System.getProperty("eventship.location");
        if (location != null && !location.isEmpty()) {
            String[] parts = location.split(",", 3);
            latitude = Double.parseDouble(parts[0].trim());
            longitude = Double.parseDouble(parts[1].trim());
        }
        ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
        pois.add(new PoiItem(new LatLonPoint(latitude, longitude), query.query, "", query.city, ""));
        final PoiResult result = new PoiResult(query, pois);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, 0);
                }
            }
        });
    }
}
