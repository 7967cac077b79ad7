/*
 * Plain data holder pairing a long holder id with an integer flag, read and written through simple
 * accessors with no checks.
 */
package com.brasavel.capsule.bean;

public class IdentifyConfirmBean {

    private long holderId;
    private int flag;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
