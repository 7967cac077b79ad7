package com.brasavel.capsule.bean;

/**
 * Answer of holder/bind2.json: the bound holder and whether this member became its admin.
 */
public class K3BindBean {

    private long id;// holder id
    private int deviceType;
    private boolean isAdmin;
    private int flag;// 1 = operator SIM
    private String sim;

    public long getId() {
        return id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public int getFlag() {
        return flag;
    }

    public String getSim() {
        return sim;
    }
}
