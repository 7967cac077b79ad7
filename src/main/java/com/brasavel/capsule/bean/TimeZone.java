package com.brasavel.capsule.bean;

/**
 * A time zone offered for the watch (holderSet/listTimeZone).
 */
public class TimeZone {

    private String name;
    private String gmt;

    public String getName() {
        return name;
    }

    public String getGmt() {
        return gmt;
    }
}
