package com.brasavel.capsule.bean;

/**
 * Device parameters of holderSet/get. frequency 1..4 = report every 5/10/30/60 minutes.
 */
public class HolderSetting {

    private int frequency;
    private String amSec;

    public int getFrequency() {
        return frequency;
    }

    public String getAmSec() {
        return amSec;
    }
}
