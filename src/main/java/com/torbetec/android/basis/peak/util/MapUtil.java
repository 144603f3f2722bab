package com.torbetec.android.basis.peak.util;

import android.content.Context;

import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

public class MapUtil {

    /**
     * The median latitude and longitude, {lat, lon}, of the locations recorded by LocationService
     * between start and end (inclusive), or {0, 0} when none were recorded.
     */
    public static double[] getMedianLocation(Context context, Date start, Date end) {
        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();

        Realm realm = PlaygroundManager.getRealm(context);
        try {
            for (Location location : realm.where(Location.class).findAll()) {
                long timeStamp = location.getTimeStamp();
                if (timeStamp >= start.getTime() && timeStamp <= end.getTime()) {
                    latitudes.add(location.getLatitude());
                    longitudes.add(location.getLongitude());
                }
            }
        } finally {
            realm.close();
        }

        if (latitudes.isEmpty()) {
            return new double[]{0, 0};
        }
        return new double[]{median(latitudes), median(longitudes)};
    }

    private static double median(List<Double> values) {
        Collections.sort(values);
        int middle = values.size() / 2;
        if (values.size() % 2 == 1) {
            return values.get(middle);
        }
        return (values.get(middle - 1) + values.get(middle)) / 2;
    }

    /**
     * A Google static map image centred on the point, with the view's aspect ratio and neither
     * side larger than maxSize pixels. Null when the view has no size yet.
     */
    public static String buildStaticMapUrl(double latitude, double longitude, int width, int height, int maxSize, int zoom, int scale) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (width > maxSize || height > maxSize) {
            float factor = (float) maxSize / Math.max(width, height);
            width = Math.max(1, Math.round(width * factor));
            height = Math.max(1, Math.round(height * factor));
        }
        return String.format(Locale.US,
                "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d",
                latitude, longitude, zoom, width, height, scale);
    }
}
