/*
 * Holds one tariff package as read from the server, with read-only getters for the total and
 * monthly price, the length in months and the data, voice and caller-id texts.
 */
package com.brasavel.capsule.bean;

/**
 * A tariff package (mobileRecharge/getTariff).
 */
public class ChargePackageInfoBean {

    private double price;
    /**
     * Both prices are doubles, so money amounts carry binary rounding.
     */
    private double monthPrice;
    private int tariffDuration;// months
    private String data;
    private String voice;
    private String callerId;

    public double getPrice() {
        return price;
    }

    public double getMonthPrice() {
        return monthPrice;
    }

    public int getTariffDuration() {
        return tariffDuration;
    }

    public String getData() {
        return data;
    }

    public String getVoice() {
        return voice;
    }

    public String getCallerId() {
        return callerId;
    }
}
