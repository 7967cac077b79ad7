package com.brasavel.capsule.bean;

/**
 * One chat message of chat/getInfo, or the answer of chat/sendInfo.
 */
public class ChatMsgBean {

    private long messageId;
    private long msgTime;
    private String msg;
    private int msgType;// 0 text, 1 voice, 3 device voice, 5 expression, 6 image, 7 emoji text, 4/8/10/20 cards
    private String url;

    public long getMessageId() {
        return messageId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getMsg() {
        return msg;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getUrl() {
        return url;
    }
}
