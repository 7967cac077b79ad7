/*
 * Carries the status of one trade: an out-trade number string, an integer status code and a
 * payment date held as a long. Values are set and read through plain accessors.
 */
package com.brasavel.capsule.bean;

public class TradeStatusBean {

    private String outTradeNo;
    private int tradeStatus;
    private long paymentDate;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public int getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(int tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public long getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(long paymentDate) {
        this.paymentDate = paymentDate;
    }

    @Override
    public String toString() {
        // Builds a debug string from all three fields; a null outTradeNo prints as "null" through
        // string concatenation.
        return "TradeStatusBean{" +
                "outTradeNo=" + outTradeNo +
                ", tradeStatus=" + tradeStatus +
                ", paymentDate=" + paymentDate +
                '}';
    }
}
