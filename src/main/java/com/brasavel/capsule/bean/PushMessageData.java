/*
 * Holds one push or system message as a row of the DbUtils store, keyed by id. It records the
 * holder and member it concerns, its type and read state, and the place, time, recording and zone
 * fields it may carry. Most fields have only setters here, so a message is filled in code and then
 * saved, and only id, holderId, messageId, type, datatime, memberId and imei can be read back
 * through getters.
 */
package com.brasavel.capsule.bean;

/**
 * A push or system message, a row of the DbUtils store; id is its key.
 */
public class PushMessageData {

    /**
     * Key of the row in the DbUtils store, kept apart from messageId.
     */
    private long id;
    private long holderId;
    private long messageId;
    private int type;
    /**
     * datatime has a getter and no setter, while date has a setter and no getter; they are
     * separate fields.
     */
    private String datatime;
    private long memberId;
    private String imei;
    private String sim;
    private String name;
    /**
     * Coordinates are kept as strings here, unlike the double fields of HolderPositionDto.
     */
    private String longitude;
    private String latitude;
    private String date;
    private String timelong;
    private int state;
    /**
     * An int flag rather than a boolean; its values are not checked in this class.
     */
    private int isRead;
    private String address;
    private int ispush;
    private String tapeurl;
    private String msg;
    private long barrierId;
    /**
     * radius is a double, while the coordinates above are strings.
     */
    private double radius;
    private String remark;
    /**
     * adminId and memberId are separate longs, each with its own setter.
     */
    private long adminId;
    private String adminMobile;
    private String memberMobile;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDatatime() {
        return datatime;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTimelong(String timelong) {
        this.timelong = timelong;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public void setTapeurl(String tapeurl) {
        this.tapeurl = tapeurl;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setBarrierId(long barrierId) {
        this.barrierId = barrierId;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public void setAdminMobile(String adminMobile) {
        this.adminMobile = adminMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }
}
