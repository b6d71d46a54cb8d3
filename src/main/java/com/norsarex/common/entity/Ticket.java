/*
 * Holds one sent-message record: batch details, phone, content, split position, service number,
 * business type name, user, and the submit response time with its raw result. It has no behaviour
 * of its own, and TicketInfo groups these records into a page.
 */
package com.norsarex.common.entity;

import java.util.Date;

/**
 * 话单
 */
public class Ticket {
    private long ticketId; // 话单 ID
    /**
     * Kept as text, unlike the UUID batch IDs in MTPack and MTResponse; UUIDUtil.tranUUID2String
     * produces this text form from a protocol UUID.
     */
    private String batchId; // 批次 ID
    private String batchName; // 批次名称
    private String phone; // 手机号
    private String content; // 内容
    /**
     * Same meaning as total and number in MTResponse: the number of parts in a split message, and
     * which part this ticket covers.
     */
    private int total; // 拆分总数
    private int number; // 拆分序号
    private String specNumber; // 特服号码
    private String bizTypeName; // 业务类型名称
    private String userName; // 用户名
    /**
     * A Date rather than MTResponse's millisecond long, stored and returned by reference, so
     * changing the object obtained from getSubmitRespTime also changes the ticket.
     */
    private Date submitRespTime; // 提交应答时间
    private String originResult; // 原始结果

    public long getTicketId() {
        return ticketId;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getSpecNumber() {
        return specNumber;
    }

    public void setSpecNumber(String specNumber) {
        this.specNumber = specNumber;
    }

    public String getBizTypeName() {
        return bizTypeName;
    }

    public void setBizTypeName(String bizTypeName) {
        this.bizTypeName = bizTypeName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getSubmitRespTime() {
        return submitRespTime;
    }

    public void setSubmitRespTime(Date submitRespTime) {
        this.submitRespTime = submitRespTime;
    }

    public String getOriginResult() {
        return originResult;
    }

    public void setOriginResult(String originResult) {
        this.originResult = originResult;
    }
}
