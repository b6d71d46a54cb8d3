/*
 * Holds one inbound reply message from a handset as a mutable bean that is filled through setters.
 * The deprecated getters read the same fields under older names, so a value set through the
 * current setters shows up in both. toString renders the reply identifier through UUIDUtil.
 */
package com.norsarex;

import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;

/**
 * 上行信息(短信回复)
 */
public class MOMsg {
    private String phone;       // 发送手机
    private String content;     // 回复内容
    private int msgType;        // 消息类型 ( 1:移动上行 2:联通上行 3:小灵通上行 )
    private String sepcNumber;  // 移动上行特服号码（仅移动上行有）
    private String serviceType; // 业务类型
    private long recevieTime;   // 接收时间（毫秒时间戳）
    private String reserve;     // 预留字段
    private CommonItem.UUID respId;       // 对应请求号，用来取确认


    @Deprecated
    public String getId() {
        // Returns a constant that is derived from no field, so it cannot identify a message.
        return "";
    }

    /**
     * @deprecated 使用 {@link #getPhone()}
     */
    @Deprecated
    public String getSrcterminalid() {
        // Reads the same field as getPhone, so setPhone changes what this returns.
        return this.phone;
    }

    /**
     * @deprecated 使用 {@link #getContent()}
     */
    @Deprecated
    public String getMsgcontent() {
        return content;
    }

    /**
     * @deprecated 使用 {@link #getSepcNumber()}
     */
    @Deprecated
    public String getDestid() {
        // Reads the same field as getSepcNumber, which is only filled for one of the msgType
        // kinds.
        return sepcNumber;
    }

    /**
     * 基本 OK，但不承诺
     *
     * @deprecated 使用 {@link #getRecevieTime()}
     */
    @Deprecated
    public String getReceivetime() {
        // Passes the millisecond timestamp to the shared CommonUtil.sdf formatter, so the text
        // pattern is whatever that formatter defines.
        return CommonUtil.sdf.format(recevieTime);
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

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getSepcNumber() {
        return sepcNumber;
    }

    public void setSepcNumber(String sepcNumber) {
        this.sepcNumber = sepcNumber;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public long getRecevieTime() {
        return recevieTime;
    }

    public void setRecevieTime(long recevieTime) {
        this.recevieTime = recevieTime;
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

    @Override
    public String toString() {
        // The respId field is converted by UUIDUtil.tranUUID2String instead of being concatenated
        // directly like the other fields.
        return "MOMsg [phone=" + phone + ", content=" + content + ", msgType=" + msgType + ", sepcNumber=" + sepcNumber + ", serviceType=" + serviceType + ", recevieTime="
                + recevieTime + ", reserve=" + reserve + ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
    }


}
