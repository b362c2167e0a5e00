package com.telnetec.obiwan.core;

/**
 * A user's position as the server and the local broadcasts carry it. Accuracy is in whole metres
 * and the timestamp in milliseconds since the epoch.
 */
public class Location {

    private double lat;
    private double lng;
    private long accuracy;
    private long timestamp;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAccuracy(long accuracy) {
        this.accuracy = accuracy;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
