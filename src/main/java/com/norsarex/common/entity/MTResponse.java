/*
 * Holds one submit response for a sent message: the batch and message it belongs to, its position
 * in a split message, the phone, state, raw result and response time.
 */
package com.norsarex.common.entity;

import com.xuanwu.msggate.common.protobuf.CommonItem;
import java.util.UUID;

/**
 * 下行返回（提交应答）
 */
public class MTResponse {
    /**
     * Stored as java.util.UUID, the same type MTPack uses for its batch ID, so the two can be
     * compared with equals.
     */
    private UUID batchID; // 批次 ID
    private String customMsgID; // 自定义消息 ID
    private long msgID; // 消息 ID
    /**
     * Together with total, this places the response within a split message: total is how many
     * parts there are, and number is which part this one is.
     */
    private int number; // 拆分序号
    private String originResult; // 原始结果
    private String phone; // 手机号
    private int state; // 状态
    /**
     * Stored as milliseconds in a long, whereas Ticket keeps the same kind of time as a Date; new
     * Date(submitRespTime) converts between the two.
     */
    private long submitRespTime; // 提交应答时间（毫秒时间戳）
    private int total; // 拆分总数
    private String reserve; // 预留字段
    /**
     * Left as the protocol type rather than converted like batchID; UUIDUtil.tranUUID2String turns
     * it into text and gives null when it is unset.
     */
    private CommonItem.UUID respId; // 对应请求号，用来取确认

    public UUID getBatchID() {
        return batchID;
    }

    public void setBatchID(UUID batchID) {
        this.batchID = batchID;
    }

    public String getCustomMsgID() {
        return customMsgID;
    }

    public void setCustomMsgID(String customMsgID) {
        this.customMsgID = customMsgID;
    }

    public long getMsgID() {
        return msgID;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getOriginResult() {
        return originResult;
    }

    public void setOriginResult(String originResult) {
        this.originResult = originResult;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getSubmitRespTime() {
        return submitRespTime;
    }

    public void setSubmitRespTime(long submitRespTime) {
        this.submitRespTime = submitRespTime;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public CommonItem.UUID getRespId() {
        return respId;
    }

    public void setRespId(CommonItem.UUID respId) {
        this.respId = respId;
    }
}
