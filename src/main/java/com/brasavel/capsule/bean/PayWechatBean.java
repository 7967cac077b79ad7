package com.brasavel.capsule.bean;

/**
 * A created trade to pay with WeChat: the request fields for the SDK.
 */
public class PayWechatBean {

    private String outTradeNo;
    private WechatPayBean orderInfo;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public WechatPayBean getOrderInfo() {
        return orderInfo;
    }
}
