/*
 * Groups one usage summary with a list of charge orders so both travel as one object; the setter
 * stores the given list reference and the getter returns that same reference.
 */
package com.brasavel.capsule.bean;

import java.util.List;

public class ChargeDataBean {

    private ChargeUsageBean usageInfo;
    private List<ChargeOrderBean> orderList;


    public ChargeUsageBean getUsageInfo() {
        return usageInfo;
    }

    public void setUsageInfo(ChargeUsageBean usageInfo) {
        this.usageInfo = usageInfo;
    }

    public List<ChargeOrderBean> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<ChargeOrderBean> orderList) {
        this.orderList = orderList;
    }



}
