package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A safe zone (barrier) of a holder: a circle with a name, active hours and week days.
 */
public class SecurityZoneBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long barrierId;
    private String railName;
    private String address;
    private double latitude;
    private double longitude;
    private double radius;// metres
    private String startHours;// HH:mm
    private String endHours;// HH:mm
    private String weekTime;// 7 characters, '1' = active that day

    public long getBarrierId() {
        return barrierId;
    }

    public String getRailName() {
        return railName;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public String getStartHours() {
        return startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public String getWeekTime() {
        return weekTime;
    }
}
