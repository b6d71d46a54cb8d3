/*
 * Carries the gateway's reply to a send. MTSupport.getResponse fills result from the protocol enum
 * number, message as received, and uuid converted from the protocol's two-half UUID.
 */
package com.norsarex.common.entity;

import java.util.UUID;

/**
 * 短信网关应答信息
 */
public class GsmsResponse {
    private int result; // 返回码，0 表示成功
    private String message; // 消息
    private UUID uuid; // 批次 ID

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
