/*
 * Serializable record of one charge order: when it was paid, what it was for and a trade status
 * code, with plain accessors and a toString that prints all three fields.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

public class ChargeOrderBean implements Serializable{

    /**
     * Kept as a raw long rather than a Date, so turning it into a calendar time is left to the
     * caller.
     */
    private long paymentDate;
    private String subject;
    private int tradeStatus;


    public long getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(long paymentDate) {
        this.paymentDate = paymentDate;
    }



    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(int tradeStatus) {
        this.tradeStatus = tradeStatus;
    }


    @Override
    public String toString() {
        return "ChargeOrderBean{" +
                "paymentDate=" + paymentDate +
                ", subject=" + subject +
                ", tradeStatus=" + tradeStatus +
                '}';
    }


}
