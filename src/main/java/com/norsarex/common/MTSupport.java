/*
 * Encodes a batch of messages as a send request and decodes the gateway's reply into a
 * GsmsResponse. The request starts from the login bytes that MOSupport builds for the account, so
 * a send carries the same credential fields as a login. The message pack is compressed into the
 * request's data field.
 */
package com.norsarex.common;

import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MessageData;
import com.norsarex.common.util.UUIDUtil;
import com.norsarex.common.util.ZipUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MORequest;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.IOException;

/**
 * 下行：发送短信的请求与应答，与上行使用同样的 ORequest/OResponse
 */
public class MTSupport {

    public static byte[] getLoginBytes(Account account) {
        return MOSupport.getLoginBytes(account);
    }

    public static byte[] getLoginBytes(Account account, String loginMode) {
        return MOSupport.getLoginBytes(account, loginMode);
    }

    public static byte[] getSendBytes(Account account, MTPack pack) throws IOException {
        // Uses login mode "0" when the caller gives none.
        return getSendBytes(account, "0", pack);
    }

    public static byte[] getSendBytes(Account account, String loginMode, MTPack pack) throws IOException {
        // 帐号信息与登录请求相同
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder().mergeFrom(MOSupport.getLoginBytes(account, loginMode));
        // Set after the merge so that MT replaces any type the merged login request carried.
        builder.setType(CommonItem.OMsgType.MT);
        builder.setUuid(UUIDUtil.tranUUID2Builder(pack.getBatchID()));

        CommonItem.MTPack.Builder packBuilder = CommonItem.MTPack.newBuilder();
        // The same batch ID goes into both the request uuid and the pack, so the two always match.
        packBuilder.setBatchID(UUIDUtil.tranUUID2Builder(pack.getBatchID()));
        // Protobuf setters reject null, so an unset batch name is left out rather than passed;
        // phone and content have no such check and must be non-null.
        if (pack.getBatchName() != null)
            packBuilder.setBatchName(pack.getBatchName());
        packBuilder.setBizType(pack.getBizType());
        for (MessageData msg : pack.getMsgs()) {
            CommonItem.MessageData.Builder msgBuilder = packBuilder.addMsgsBuilder();
            msgBuilder.setPhone(msg.getPhone());
            msgBuilder.setContent(msg.getContent());
            if (msg.getCustomMsgID() != null)
                msgBuilder.setCustomMsgID(msg.getCustomMsgID());
        }
        // Only the pack is compressed; the account fields and the uuid stay uncompressed in the
        // outer request.
        builder.setData(ZipUtil.zipByteArray(packBuilder.build().toByteArray()));

        return builder.build().toByteArray();
    }

    public static GsmsResponse getResponse(byte[] srcBytes) throws IOException {
        MOResponse.OResponse.Builder builder = MOSupport.toRespBuilder(srcBytes);
        GsmsResponse resp = new GsmsResponse();
        // The result is stored as the enum's number, which GsmsConstant.processRC can turn into
        // text; the uuid is rebuilt from the protocol's two halves.
        resp.setResult(builder.getResult().getNumber());
        resp.setMessage(builder.getMessage());
        resp.setUuid(UUIDUtil.tranBuilder2UUID(builder.getUuid()));

        return resp;
    }
}
