/*
 * Turns a gateway return code into a Chinese message: positive codes are read as a balance, and
 * other codes are mapped through the protocol's Result enum.
 */
package com.norsarex;

import com.xuanwu.msggate.common.protobuf.CommonItem;

/**
 * 网关常量与返回码说明
 */
public class GsmsConstant {

    /**
     * 将返回码转成详细消息
     *
     * @param rc 返回码：等于 0 表示成功，大于 0 表示余额，小于 0 表示详细错误
     * @return 详细消息
     */
    public static String processRC(int rc) {
        // This check runs before the enum lookup, so 250 returns the balance text with 250 and
        // never reaches forNumber.
        if (rc > 0)
            return "余额: " + rc;

        CommonItem.Result result = CommonItem.Result.forNumber(rc);
        // forNumber returns null for numbers the enum does not define, so an unlisted negative
        // code falls back to the unknown-error text.
        if (result == null)
            return "未知错误: " + rc;

        switch (result) {
            case SUCCESS:
                return "成功";
            case AUTH_FAILED:
                return "帐号或密码错误";
            case NOT_LOGIN:
                return "未登录";
            case INVALID_REQUEST:
                return "请求无效";
            case MSG_ID_NOT_EXIST:
                return "消息 ID 不存在";
            default:
                return "未知错误: " + rc;
        }
    }
}
