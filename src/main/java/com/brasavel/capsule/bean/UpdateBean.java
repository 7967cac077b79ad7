package com.brasavel.capsule.bean;

/**
 * Answer of common/checkUpdate. status: 0 up to date, 1 update offered, 2 update forced.
 */
public class UpdateBean {

    private int status;
    private String content;
    private String download;// APK URL

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public String getDownload() {
        return download;
    }
}
