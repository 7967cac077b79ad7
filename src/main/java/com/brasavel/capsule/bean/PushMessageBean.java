/*
 * Holds one push notification as a serializable value: message id, title, content, and a
 * string-to-string map of extra fields. fromBundle fills it from an Android Bundle using JPush
 * keys and parses the extra JSON string into the map through CommonUtils.getMapForJson. Callers
 * then read single extras with getMapContent.
 */
package com.brasavel.capsule.bean;

import android.os.Bundle;
import android.text.TextUtils;

import com.brasavel.utils.CommonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushMessageBean implements Serializable {

    private String msgId; // 消息id
    private String noticeTitle; // 通知标题
    private String noticeContent; // 通知内容
    private HashMap<String, String> chatMap; // 扩展字段

    public PushMessageBean() {

    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public HashMap<String, String> getChatMap() {

        // Creates the map lazily on first access, so getMapContent and setChatMap never see null,
        // and a fresh bean starts with an empty map.
        if (chatMap == null) {
            chatMap = new HashMap<String, String>();
        }
        return chatMap;
    }

    public String getMapContent(String key) {
        return getChatMap().get(key);
    }

    public void setChatMap(String key, Object value) {
        // Value must be non-null because toString() is called on it, so every extra is stored as
        // text.
        getChatMap().put(key, value.toString());
    }

    public static PushMessageBean fromBundle(Bundle bundle) {
        PushMessageBean pushMessageBean = new PushMessageBean();
        // Bundle.get returns null for an absent key, so a missing title, message or id leaves that
        // field null.
        pushMessageBean.setNoticeTitle((String) bundle.get("cn.jpush.android.TITLE"));
        pushMessageBean.setNoticeContent((String) bundle.get("cn.jpush.android.MESSAGE"));
        pushMessageBean.setMsgId((String) bundle.get("cn.jpush.android.MSG_ID"));

        String temStr = (String) bundle.get("cn.jpush.android.EXTRA");
        // An absent or empty extra string skips parsing and leaves the map unset until first
        // access.
        if (!TextUtils.isEmpty(temStr)) {
            Map<String, Object> temMap = CommonUtils.getMapForJson(temStr);
            // Each parsed entry is copied in through setChatMap, so non-string JSON values end up
            // as their toString() text.
            for (String key : temMap.keySet()) {
                pushMessageBean.setChatMap(key, temMap.get(key));
            }
        }
        return pushMessageBean;
    }

}
