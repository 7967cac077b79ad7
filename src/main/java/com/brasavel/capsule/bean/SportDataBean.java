/*
 * Holds one day of step data as read from the server, with getters only.
 */
package com.brasavel.capsule.bean;

/**
 * Step data of a day (sport/info). level 0..5, percent 0..1 of the goal.
 */
public class SportDataBean {

    private int level;
    /**
     * percent is a fraction, so 0.5 means half of the goal.
     */
    private double percent;
    private int totalStepValue;
    private int stepValue;
    /**
     * distance and calory are strings, so a caller must parse them before doing arithmetic.
     */
    private String distance;// metres
    private String calory;

    public int getLevel() {
        return level;
    }

    public double getPercent() {
        return percent;
    }

    public int getTotalStepValue() {
        return totalStepValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public String getDistance() {
        return distance;
    }

    public String getCalory() {
        return calory;
    }
}
