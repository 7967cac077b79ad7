package com.brasavel.capsule.bean;

/**
 * Answer of oauth2/accessToken: the token, the upload token and URL, and the member id.
 */
public class Oauth2LoginBean {

    private String access_token;
    private String upToken;
    private String fileUrl;
    private long memberId;

    public String getAccess_token() {
        return access_token;
    }

    public String getUpToken() {
        return upToken;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public long getMemberId() {
        return memberId;
    }
}
