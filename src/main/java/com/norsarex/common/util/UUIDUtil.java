/*
 * Splits a java.util.UUID into its most and least significant 64 bits for the protocol and
 * rebuilds it from them, so a round trip gives an equal UUID.
 */
package com.norsarex.common.util;

import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.util.UUID;

/**
 * java.util.UUID 与协议 UUID（高低两个 64 位）的转换
 */
public class UUIDUtil {

    public static CommonItem.UUID.Builder tranUUID2Builder(UUID uuid) {
        return CommonItem.UUID.newBuilder().setMostSigBits(uuid.getMostSignificantBits())
                .setLeastSigBits(uuid.getLeastSignificantBits());
    }

    public static UUID tranBuilder2UUID(CommonItem.UUID uuid) {
        return new UUID(uuid.getMostSigBits(), uuid.getLeastSigBits());
    }

    public static String tranUUID2String(CommonItem.UUID uuid) {
        // Only this method accepts null; the other two call methods on their argument and throw
        // NullPointerException on null.
        return uuid == null ? null : tranBuilder2UUID(uuid).toString();
    }
}
