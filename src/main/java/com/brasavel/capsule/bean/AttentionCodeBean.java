/*
 * Holds an attention code together with a download URL and an expiry count, set and read only
 * through plain accessors.
 */
package com.brasavel.capsule.bean;

public class AttentionCodeBean {
    private String attentionCode;
    private String downloadUrl;
    /**
     * An int that starts at 0 until setExpires is called.
     */
    private int expires;

    public String getAttentionCode() {
        return attentionCode;
    }

    public void setAttentionCode(String attentionCode) {
        this.attentionCode = attentionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * Prints only the attention code, so downloadUrl and expires never show up in log text built
     * from this method.
     */
    @Override
    public String toString() {
        return "AttentionCodeBean{" +
                "attentionCode=" + attentionCode +
                '}';
    }
}
