/*
 * One recipient and its text inside an MTPack. MTSupport always copies phone and content into the
 * request but adds customMsgID only when it is non-null, so phone and content must be set before
 * sending.
 */
package com.norsarex.common.entity;

/**
 * 短信包中的一条短信
 */
public class MessageData {
    private String phone; // 手机号
    private String content; // 内容
    private String customMsgID; // 自定义消息 ID

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustomMsgID() {
        return customMsgID;
    }

    public void setCustomMsgID(String customMsgID) {
        this.customMsgID = customMsgID;
    }
}
