package com.norsarex.common.util;

import com.norsarex.common.entity.MTPack;

/**
 * 短信拦截器，由调用方实现，用于监控每次请求的耗时等信息
 */
public interface Interceptor {

    /**
     * 下行短信发送前调用
     *
     * @param borrowTime 获取连接耗时（毫秒）
     * @param loginTime  登录耗时（毫秒）
     * @param pack       将要发送的短信包
     */
    void beforeMtSend(long borrowTime, long loginTime, MTPack pack);
}
