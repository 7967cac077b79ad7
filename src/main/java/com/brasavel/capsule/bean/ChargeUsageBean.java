/*
 * Serializable snapshot of a line's usage: data and voice each come as used, plan total,
 * over-limit and remaining amounts, plus a caller-ID count, a balance and a display time string.
 * Every value is stored exactly as given, and nothing here computes the remaining amount from
 * total minus used or checks that the four figures agree. The accessors only copy values in and
 * out, and toString prints the numeric fields but leaves out currentDate.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

public class ChargeUsageBean implements Serializable{

    /**
     * Data amounts are doubles so fractional values fit, while the voice minute fields below are
     * whole ints.
     */
    private double usageData;//当前已使用流量
    private double tariffData;//总流量
    private double overData;//超额使用流量
    private double surplusData;//剩余流量
    private int usageVoice;//当前已使用通话分钟数
    private int tariffVoice; //总通话分钟数
    private int overVoice; //超额使用通话分钟数
    private int surplusVoice; //剩余通话分钟数
    /**
     * Stored as a double although it counts items, so toString prints a whole count such as 3 as
     * 3.0.
     */
    private double callerId;   //来电显示个数
    private double balance;

    /**
     * Display text kept as a String; it is not parsed into a date here, so whatever format the
     * source sends is shown unchanged.
     */
    private String currentDate;//显示时间

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public double getUsageData() {
        return usageData;
    }

    public void setUsageData(double usageData) {
        this.usageData = usageData;
    }

    public double getTariffData() {
        return tariffData;
    }

    public void setTariffData(double tariffData) {
        this.tariffData = tariffData;
    }

    public double getOverData() {
        return overData;
    }

    public void setOverData(double overData) {
        this.overData = overData;
    }

    public double getSurplusData() {
        return surplusData;
    }

    public void setSurplusData(double surplusData) {
        this.surplusData = surplusData;
    }

    public int getUsageVoice() {
        return usageVoice;
    }

    public void setUsageVoice(int usageVoice) {
        this.usageVoice = usageVoice;
    }

    public int getTariffVoice() {
        return tariffVoice;
    }

    public void setTariffVoice(int tariffVoice) {
        this.tariffVoice = tariffVoice;
    }

    public int getOverVoice() {
        return overVoice;
    }

    public void setOverVoice(int overVoice) {
        this.overVoice = overVoice;
    }

    public int getSurplusVoice() {
        return surplusVoice;
    }

    public void setSurplusVoice(int surplusVoice) {
        this.surplusVoice = surplusVoice;
    }

    public double getCallerId() {
        return callerId;
    }

    public void setCallerId(double callerId) {
        this.callerId = callerId;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }


    /**
     * Order is data (used, total, over, remaining), then voice in the same order, then caller ID
     * and balance; currentDate is not included.
     */
    @Override
    public String toString() {
        return "ChargeOrderBean{" +
                "usageData=" + usageData +
                ", tariffData=" + tariffData +
                ", overData=" + overData +
                ", surplusData=" + surplusData +
                ", usageVoice=" + usageVoice +
                ", tariffVoice=" + tariffVoice +
                ", overVoice=" + overVoice +
                ", surplusVoice=" + surplusVoice +
                ", callerId=" + callerId +
                ", balance=" + balance +
                '}';
    }

}
