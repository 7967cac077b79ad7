/*
 * Holds a holder's last known position as read from the server, with getters only.
 */
package com.brasavel.capsule.bean;

/**
 * Last position of a holder (home/get).
 */
public class MapLocationBean {

    private String address;
    /**
     * The coordinates are boxed Doubles, so a missing value stays null, and unboxing it to double
     * would throw.
     */
    private Double latitude;
    private Double longitude;
    /**
     * locationTimeStamp is a long with no unit given in this class.
     */
    private long locationTimeStamp;
    private int radius;// accuracy in metres

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public long getLocationTimeStamp() {
        return locationTimeStamp;
    }

    public int getRadius() {
        return radius;
    }
}
