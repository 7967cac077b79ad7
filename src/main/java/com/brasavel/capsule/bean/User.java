/*
 * Holds the logged-in member that App.setUser stores as AES-encrypted JSON and App.getUser parses
 * back. Fields change through setters.
 */
package com.brasavel.capsule.bean;

/**
 * The logged-in member, kept by App.setUser as encrypted JSON in the preferences.
 */
public class User {

    /**
     * An int here, while UserInfoBean carries the member id as a long.
     */
    private int id;
    private String mobile;// account name: phone number or e-mail
    private String nickName;
    private String avatar;
    private int gender;
    private String tel;
    /**
     * password and access_token have setters but no getters in this class.
     */
    private String password;// MD5 of the password
    private String access_token;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
