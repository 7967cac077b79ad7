/*
 * Holds the member profile read from the server, with getters only. It has the same profile fields
 * as User, but its member id is a long.
 */
package com.brasavel.capsule.bean;

/**
 * Answer of member/get.
 */
public class UserInfoBean {

    private long memberId;
    private String avatar;
    private String mobile;
    private String nickName;
    private int gender;
    private String tel;

    public long getMemberId() {
        return memberId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public int getGender() {
        return gender;
    }

    public String getTel() {
        return tel;
    }
}
