package com.brasavel.capsule.bean;

/**
 * A created trade to pay with Alipay: the order text for the SDK.
 */
public class PayAlipayBean {

    private String outTradeNo;
    private String orderInfo;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getOrderInfo() {
        return orderInfo;
    }
}
