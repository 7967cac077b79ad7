/*
 * Holds one reported position of a holder, filled through setters and read back through getters
 * for coordinates, time, address and location mode.
 */
package com.brasavel.capsule.bean;

/**
 * One reported position of a holder (position/list), also a row of the DbUtils store;
 * id is its key.
 */
public class HolderPositionDto {

    /**
     * Key of the row in the DbUtils store; this class has no getter or setter for it.
     */
    private long id;
    /**
     * Has only a setter, and that setter is named setHolderID with a capital ID while the field is
     * holderId.
     */
    private long holderId;
    private double longitude;
    private double latitude;
    private String date;// yyyy-MM-dd HH:mm:ss
    private String station;
    private int electric;
    private int outrange;
    private String address;
    /**
     * A string rather than a number, so it is compared as the text "0", "1" or "2".
     */
    private String locationMode;// "0" GPS, "1" LBS, "2" WiFi
    /**
     * nearbyPosition, station, electric and outrange have setters but no getters in this class.
     */
    private int nearbyPosition;

    public void setHolderID(long holderId) {
        this.holderId = holderId;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }

    public void setOutrange(int outrange) {
        this.outrange = outrange;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public void setNearbyPosition(int nearbyPosition) {
        this.nearbyPosition = nearbyPosition;
    }
}
