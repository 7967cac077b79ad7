package com.brasavel.capsule.bean;

/**
 * A top-up amount (mobileRecharge/getAmount).
 */
public class PriceBean {

    private double amount;

    public double getAmount() {
        return amount;
    }
}
