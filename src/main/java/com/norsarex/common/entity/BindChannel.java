/*
 * Describes one channel that a business type is bound to, as listed in BusinessType.bindChs: a
 * carrier code, a special service number and a send type, with carrier and send type kept as plain
 * int codes.
 */
package com.norsarex.common.entity;

/**
 * 业务类型绑定的通道
 */
public class BindChannel {
    private int carrier; // 运营商
    private String specNumber; // 特服号码
    private int sendType; // 发送类型

    public int getCarrier() {
        return carrier;
    }

    public void setCarrier(int carrier) {
        this.carrier = carrier;
    }

    public String getSpecNumber() {
        return specNumber;
    }

    public void setSpecNumber(String specNumber) {
        this.specNumber = specNumber;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }
}
