/*
 * Holds one watch-to-watch friend of a holder, with getters only. It is Serializable, so it can be
 * passed whole between screens in an Intent or Bundle.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A watch-to-watch friend of a holder.
 */
public class WatchFriendBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imUserID;
    private String imFriendID;
    private String nick;
    private String photoUrl;
    /**
     * A string rather than a number, compared by its text value.
     */
    private String gender;// "male" or "woman"
    private String mobile;
    /**
     * An int flag next to photoUrl; its values are not checked in this class.
     */
    private int photoFlag;

    public String getImUserID() {
        return imUserID;
    }

    public String getImFriendID() {
        return imFriendID;
    }

    public String getNick() {
        return nick;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getGender() {
        return gender;
    }

    public String getMobile() {
        return mobile;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }
}
