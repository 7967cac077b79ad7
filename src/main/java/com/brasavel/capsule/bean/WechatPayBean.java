/*
 * Holds the fields of a WeChat pay request as read from the server, with getters only, and
 * PayWechatBean carries it as its orderInfo.
 */
package com.brasavel.capsule.bean;

/**
 * The fields of a WeChat pay request.
 */
public class WechatPayBean {

    private String appid;
    private String partnerid;
    private String prepayid;
    private String wxpackage;
    private String noncestr;
    /**
     * timestamp is a string, like the other fields, so it is handed on as text.
     */
    private String timestamp;
    /**
     * The signature is passed on as it arrived; this class does not compute it.
     */
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getWxpackage() {
        return wxpackage;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
