/*
 * Describes one business type returned by the gateway: its ID and name, scheduling fields
 * (priority, start and end time), flags and the channels it is bound to. Example prints only the
 * ID and name of each one.
 */
package com.norsarex.common.entity;

import java.util.List;

/**
 * 业务类型
 */
public class BusinessType {
    /**
     * This is the ID that an MTPack carries in bizType; Example sends with 1.
     */
    private int id; // 业务类型 ID
    private String name; // 业务类型名称
    private int priority; // 优先级
    /**
     * Start and end times are kept as text; this class does not parse or check them.
     */
    private String startTime; // 开始时间
    private String endTime; // 结束时间
    private int extendFlag; // 扩展标志
    private int state; // 状态
    /**
     * This field has no initializer, so getBindChs returns null until a list is set.
     */
    private List<BindChannel> bindChs; // 绑定通道

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getExtendFlag() {
        return extendFlag;
    }

    public void setExtendFlag(int extendFlag) {
        this.extendFlag = extendFlag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<BindChannel> getBindChs() {
        return bindChs;
    }

    public void setBindChs(List<BindChannel> bindChs) {
        this.bindChs = bindChs;
    }
}
