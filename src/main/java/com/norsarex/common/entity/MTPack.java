/*
 * Groups the messages sent in one request with their batch ID, batch name and business type ID;
 * MTSupport.getSendBytes encodes all of these.
 */
package com.norsarex.common.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 下行短信包：一个批次的短信
 */
public class MTPack {
    /**
     * Each instance gets a fresh random ID, so every new pack is a new batch unless setBatchID
     * replaces it.
     */
    private UUID batchID = UUID.randomUUID(); // 批次 ID
    private String batchName; // 批次名称
    private int bizType; // 业务类型 ID
    /**
     * The list starts empty so callers can add to it through getMsgs(), as Example does.
     */
    private List<MessageData> msgs = new ArrayList<MessageData>(); // 短信

    public UUID getBatchID() {
        return batchID;
    }

    public void setBatchID(UUID batchID) {
        this.batchID = batchID;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public List<MessageData> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<MessageData> msgs) {
        this.msgs = msgs;
    }
}
