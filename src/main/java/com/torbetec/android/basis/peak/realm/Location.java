package com.torbetec.android.basis.peak.realm;

import io.realm.RealmObject;

/**
 * One location fix recorded by LocationService: the local time of arrival in epoch
 * milliseconds and the coordinates in degrees.
 */
public class Location extends RealmObject {

    private long timeStamp;
    private double longitude;
    private double latitude;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
