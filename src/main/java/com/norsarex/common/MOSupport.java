/*
 * Builds protobuf request messages for a gateway's MO channel and turns its responses into local
 * entity objects. Each request method starts from getReq, which stamps the message type and a
 * fresh random UUID, then adds paging, filter or attribute fields before serialising to bytes.
 * Responses are parsed with toRespBuilder (isLoginSuc parses its own). The to* converters then
 * check the response type, unzip the data payload, parse the matching pack and copy each item into
 * an entity, tagging fetched items with the response UUID. getConfirmBytes echoes a response's
 * type and UUID back with a confirm entry, the counterpart of the needConfirm entry sent on MO,
 * RESP and REPORT fetches.
 */
package com.norsarex.common;

import com.norsarex.MOMsg;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BindChannel;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.Ticket;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.UUIDUtil;
import com.norsarex.common.util.XmlUtil;
import com.norsarex.common.util.ZipUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MORequest;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MOSupport {

    /**
     * Uses login mode "0", so the plain password is sent and no attributes are set.
     */
    public static byte[] getLoginBytes(Account account) {
        return getLoginBytes(account, "0");
    }

    public static byte[] getLoginBytes(Account account, String loginMode) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.LOGIN);
        CommonItem.Account.Builder acBuilder = CommonItem.Account.newBuilder();
        acBuilder.setName(account.getName());
        acBuilder.setPassword(account.getPassword());
        // Only mode "1" switches to signed login; any other value keeps the plain password, and a
        // null loginMode throws NullPointerException here.
        if (loginMode.equals("1")) {
            Map<String, Object> map = new HashMap<String, Object>();
            String timestamp = System.currentTimeMillis() + "";
            // Overwrites the plain password set above with a signature over the name, the current
            // time in milliseconds and the private key. The same timestamp string goes into the
            // attributes, so both must come from this one read of the clock.
            acBuilder.setPassword(CommonUtil.createSignature(account.getName(),
                    timestamp, account.getPrivateKey()));
            map.put("ACCESS_LOGINMODE", "1");
            map.put("ACCESS_TIMESTAMP", timestamp);
            builder.setAttributes(XmlUtil.toXML(map));
        }
        builder.setUser(acBuilder.build());
        return builder.build().toByteArray();
    }
    /**
     * Returns true only when the response type is LOGIN and the result is SUCCESS. It never
     * returns false: any other case throws a RuntimeException carrying the result number, result
     * name and server message. Bytes that fail to parse throw InvalidProtocolBufferException from
     * mergeFrom.
     */
    public static boolean isLoginSuc(byte[] srcBytes) throws InvalidProtocolBufferException {
        MOResponse.OResponse.Builder builder = MOResponse.OResponse.newBuilder();
        builder.mergeFrom(srcBytes);
        if (builder.getType() == CommonItem.OMsgType.LOGIN && builder.getResult() == CommonItem.Result.SUCCESS) {
            return true;
        }
        throw new RuntimeException(builder.getResult().getNumber() + ", " + builder.getResult().name() + ", " + builder.getMessage());
    }

    /**
     * Carries only the type and UUID; toAcInfo parses the answer.
     */
    public static byte[] getAcInfoReq() {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.ACCOUNT_INFO);

        return builder.build().toByteArray();
    }

    /**
     * Carries only the type and UUID; toBizType parses the answer.
     */
    public static byte[] getBizTypeReq() {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.BIZ_TYPE);

        return builder.build().toByteArray();
    }

    /**
     * toModifyPwdResult reads the answer to this request.
     */
    public static byte[] getModifyPwdReq(String newPwd) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.MODIFY_PWD);
        builder.setNewPwd(newPwd);

        return builder.build().toByteArray();
    }

    /**
     * fetchSize becomes the page size. The needConfirm entry pairs with the confirm entry that
     * getConfirmBytes writes for the response's UUID.
     */
    public static byte[] getMOReq(int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.MO);

        builder.setPageSize(fetchSize);
        builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");

        return builder.build().toByteArray();
    }

    /**
     * A null phone, time or userName is simply left out. The attributes field is always set, so
     * with every filter null an empty map is serialised.
     */
    public static byte[] findTicketReq(String phone, Date startTime, Date endTime, String userName, int pageIndex) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_TICKET);
        if (phone != null)  builder.setPhone(phone);
        builder.setPageIndex(pageIndex);

        Map<String, Object> map = new HashMap<String, Object>();
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe. Dates are formatted in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (startTime != null)
            map.put("START_TIME", sdf.format(startTime));

        if (endTime != null)
            map.put("END_TIME", sdf.format(endTime));

        if (userName != null)
            map.put("USER_NAME", userName);

        builder.setAttributes(XmlUtil.toXML(map));

        return builder.build().toByteArray();
    }

    /**
     * batchID is sent as its canonical string, not in the message form that getReq uses for the
     * request UUID. pageIndex and isSimple are always set.
     */
    public static byte[] getFindRespReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_RESP);
        if (batchID != null)  builder.setBatchID(batchID.toString());
        if (phone != null)  builder.setPhone(phone);
        builder.setIsSimple(isSimple);
        builder.setPageIndex(pageIndex);

        return builder.build().toByteArray();
    }

    /**
     * limitDays fills the days field and fetchSize the page size. The needConfirm entry is the
     * same one that getMOReq sends.
     */
    public static byte[] getRespReq(int limitDays, int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.RESP);

        builder.setDays(limitDays);
        builder.setPageSize(fetchSize);
        builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");

        return builder.build().toByteArray();
    }

    /**
     * Same shape as getFindRespReq, but for report lookups.
     */
    public static byte[] getFindReportReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_REPORT);
        if (batchID != null)  builder.setBatchID(batchID.toString());
        if (phone != null)  builder.setPhone(phone);
        builder.setIsSimple(isSimple);
        builder.setPageIndex(pageIndex);

        return builder.build().toByteArray();
    }

    /**
     * Mirrors getRespReq for delivery reports, with the same needConfirm entry.
     */
    public static byte[] getReportReq(int limitDays, int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.REPORT);

        builder.setDays(limitDays);
        builder.setPageSize(fetchSize);
        builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");

        return builder.build().toByteArray();
    }

    /**
     * Returns null when the response is not FIND_TICKET or the pack holds no tickets. The
     * attributes are parsed before the empty check, so they are read even for an empty page.
     */
    @SuppressWarnings("unchecked")
    public static TicketInfo toTickets(MOResponse.OResponse.Builder builder) throws IOException {
        if (builder.getType() != CommonItem.OMsgType.FIND_TICKET)
            return null;

        CommonItem.TicketPack.Builder ticketPack = CommonItem.TicketPack.newBuilder();
        Map<String, Object> map = (Map<String, Object>) XmlUtil.fromXML(builder.getAttributes());
        // The data payload is compressed and must be unzipped before it is parsed as a TicketPack.
        ticketPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        List<CommonItem.Ticket> items = ticketPack.getTicketsList();
        if (items == null || items.size() == 0)
            return null;

        TicketInfo ticketInfo = new TicketInfo();
        // Goes through String.valueOf, so a missing TOTAL becomes "null" and Integer.valueOf
        // throws NumberFormatException. A missing ALL becomes Boolean.valueOf("null"), which is
        // false.
        ticketInfo.setTotal(Integer.valueOf(String.valueOf(map.get("TOTAL"))));
        ticketInfo.setFlag(Boolean.valueOf(String.valueOf(map.get("ALL"))));

        List<Ticket> tickets = new ArrayList<Ticket>();
        for (CommonItem.Ticket t : items) {
            Ticket ticket = new Ticket();
            ticket.setTicketId(t.getId());
            ticket.setBatchId(t.getBatchId());
            ticket.setBatchName(t.getBatchName());
            ticket.setPhone(t.getPhone());
            ticket.setContent(t.getContent());
            ticket.setTotal(t.getTotal());
            ticket.setNumber(t.getNumber());
            ticket.setSpecNumber(t.getSpecNumber());
            ticket.setBizTypeName(t.getBizType());
            ticket.setUserName(t.getUserName());
            // The wire value is taken as epoch milliseconds and wrapped in a Date.
            ticket.setSubmitRespTime(new Date(t.getSubmitRespTime()));
            ticket.setOriginResult(t.getOriginResult());

            tickets.add(ticket);

        }

        ticketInfo.setTickets(tickets);

        return ticketInfo;
    }

    /**
     * Accepts both pushed (RESP) and queried (FIND_RESP) responses. Returns null for any other
     * type or an empty pack. The result is always a non-empty array, never an empty one.
     */
    public static MTResponse[] toResps(MOResponse.OResponse.Builder builder) throws IOException {
        if (builder.getType() != CommonItem.OMsgType.RESP && builder.getType() != CommonItem.OMsgType.FIND_RESP)
            return null;

        CommonItem.RespPack.Builder respPack = CommonItem.RespPack.newBuilder();
        respPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        List<CommonItem.RespItem> items = respPack.getItemsList();
        if (items == null || items.size() == 0)
            return null;

        List<MTResponse> resps = new ArrayList<MTResponse>();
        for (CommonItem.RespItem item : items) {
            MTResponse resp = new MTResponse();
            // Converts the protobuf UUID message into a java.util.UUID.
            resp.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
            resp.setCustomMsgID(item.getCustomMsgID());
            resp.setMsgID(item.getMsgID());
            resp.setNumber(item.getNumber());
            resp.setOriginResult(item.getOriginResult());
            resp.setPhone(item.getPhone());
            resp.setState(item.getState());
            resp.setSubmitRespTime(item.getSubmitRespTime());
            resp.setTotal(item.getTotal());
            resp.setReserve(item.getReserve());
            // Every item in the batch gets the same respId, the UUID of the whole response rather
            // than an id of its own.
            resp.setRespId(builder.getUuid());

            resps.add(resp);
        }

        return resps.toArray(new MTResponse[resps.size()]);
    }

    /**
     * Accepts REPORT and FIND_REPORT and returns null for other types or an empty pack, in the
     * same way as toResps.
     */
    public static MTReport[] toReports(MOResponse.OResponse.Builder builder) throws IOException {
        if (builder.getType() != CommonItem.OMsgType.REPORT && builder.getType() != CommonItem.OMsgType.FIND_REPORT)
            return null;

        CommonItem.ReportPack.Builder reportPack = CommonItem.ReportPack.newBuilder();
        reportPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        List<CommonItem.StateItem> items = reportPack.getStateItemList();
        if (items == null || items.size() == 0)
            return null;

        List<MTReport> reports = new ArrayList<MTReport>();
        for (CommonItem.StateItem item : items) {
            MTReport report = new MTReport();
            report.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
            // The report's destination phone fills the entity's phone field.
            report.setPhone(item.getDestPhone());
            report.setState(item.getState());
            report.setMsgID(item.getMsgID());
            report.setCustomMsgID(item.getCustomMsgID());
            report.setSubmitTime(item.getSubmitTime());
            report.setDoneTime(item.getDoneTime());
            report.setOriginResult(item.getOriginResult());
            report.setReserve(item.getReserve());
            // All reports from one response share its UUID as respId.
            report.setRespId(builder.getUuid());

            reports.add(report);
        }

        return reports.toArray(new MTReport[reports.size()]);
    }

    /**
     * Returns null unless the type is MO and the pack has at least one item. Each message is
     * tagged with the response UUID.
     */
    public static MOMsg[] toMos(MOResponse.OResponse.Builder builder) throws IOException {
        if (builder.getType() != CommonItem.OMsgType.MO)
            return null;

        CommonItem.MOTicketPack.Builder moPack = CommonItem.MOTicketPack.newBuilder();
        moPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        List<CommonItem.MOTicket> items = moPack.getItemsList();
        if (items == null || items.size() == 0)
            return null;

        List<MOMsg> mos = new ArrayList<MOMsg>();
        for (CommonItem.MOTicket item : items) {
            MOMsg mo = new MOMsg();
            mo.setPhone(item.getPhone());
            mo.setContent(item.getContent());
            mo.setMsgType(item.getType());
            mo.setSepcNumber(item.getSpecNumber());
            mo.setServiceType(item.getServiceType());
            mo.setRecevieTime(item.getPostTime());
            mo.setRespId(builder.getUuid());

            mos.add(mo);
        }

        return mos.toArray(new MOMsg[mos.size()]);
    }

    /**
     * Unlike the converters above, this takes raw bytes and parses them itself. Null bytes throw
     * NullPointerException from toRespBuilder. A wrong type gives null.
     */
    public static AccountInfo toAcInfo(byte[] srcBytes) throws IOException {
        MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
        if (builder.getType() != CommonItem.OMsgType.ACCOUNT_INFO)
            return null;
        MOResponse.AccountInfo.Builder acInfoBuilder = MOResponse.AccountInfo.newBuilder();
        acInfoBuilder.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        AccountInfo acInfo = new AccountInfo();
        acInfo.setAccount(acInfoBuilder.getAccount());
        acInfo.setName(acInfoBuilder.getName());
        acInfo.setIdentify(acInfoBuilder.getIdentify());
        acInfo.setUserBrief(acInfoBuilder.getSignature());
        acInfo.setBizNames(acInfoBuilder.getBizNamesList().toArray(new String[0]));
        // Scales the balance by 100 and rounds to the nearest whole unit, e.g. 12.34 becomes 1234.
        // Rounding absorbs floating-point error such as 1233.9999.
        acInfo.setBalance(Math.round(acInfoBuilder.getBalance() * 100));

        return acInfo;
    }

    /**
     * Returns null for a wrong type or an empty pack. Each business type gets its own list of
     * bound channels, which is empty when the server sent none.
     */
    public static BusinessType[] toBizType(byte[] srcBytes) throws IOException {
        MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
        if (builder.getType() != CommonItem.OMsgType.BIZ_TYPE)
            return null;
        MOResponse.BizTypePack.Builder bizPack = MOResponse.BizTypePack.newBuilder();
        bizPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData()));
        List<BusinessType> bizTypes = new ArrayList<BusinessType>();
        List<MOResponse.BusinessType> items = bizPack.getItemsList();
        if (items == null || items.size() == 0)
            return null;
        for (MOResponse.BusinessType biz : items) {
            BusinessType bizType = new BusinessType();
            bizType.setId(biz.getId());
            bizType.setName(biz.getName());
            bizType.setPriority(biz.getPriority());
            bizType.setStartTime(biz.getStartTime());
            bizType.setEndTime(biz.getEndTime());
            bizType.setExtendFlag(biz.getExtendFlag());
            bizType.setState(biz.getState());
            List<BindChannel> bindChs = new ArrayList<BindChannel>();
            for (MOResponse.BindChannel chBuilder : biz.getBindChsList()) {
                BindChannel bindCh = new BindChannel();
                bindCh.setCarrier(chBuilder.getCarrier());
                bindCh.setSpecNumber(chBuilder.getSpecNumber());
                bindCh.setSendType(chBuilder.getSendType());
                bindChs.add(bindCh);
            }
            bizType.setBindChs(bindChs);

            bizTypes.add(bizType);
        }

        return bizTypes.toArray(new BusinessType[bizTypes.size()]);
    }

    /**
     * Returns -100 when the response is not MODIFY_PWD; otherwise returns the numeric code of the
     * server's result.
     */
    public static int toModifyPwdResult(byte[] srcBytes) throws IOException {
        MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
        if (builder.getType() != CommonItem.OMsgType.MODIFY_PWD)
            return -100;
        return builder.getResult().getNumber();
    }

    /**
     * Echoes the received response's type and UUID instead of calling getReq, so the
     * acknowledgement names the exact batch being confirmed.
     */
    public static byte[] getConfirmBytes(MOResponse.OResponse.Builder resp) {
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(resp.getType());
        builder.setUuid(resp.getUuid());
        builder.setAttributes("<map><entry><string>confirm</string><string>1</string></entry></map>");

        return builder.build().toByteArray();
    }

    /**
     * Same acknowledgement, built from a type and UUID the caller kept, for example after the
     * response builder is gone.
     */
    public static byte[] getConfirmBytes(CommonItem.OMsgType msgType, CommonItem.UUID uuid) {
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(msgType);
        builder.setUuid(uuid);
        builder.setAttributes("<map><entry><string>confirm</string><string>1</string></entry></map>");

        return builder.build().toByteArray();
    }

    /**
     * Every request gets a new random UUID, so two calls never share one.
     */
    private static MORequest.ORequest.Builder getReq(CommonItem.OMsgType type) {
        return getReq(type, UUID.randomUUID());
    }

    private static MORequest.ORequest.Builder getReq(CommonItem.OMsgType type, UUID uuid) {
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(type);
        builder.setUuid(UUIDUtil.tranUUID2Builder(uuid));

        return builder;
    }

    /**
     * Null is rejected up front with a NullPointerException that names the argument. Parse
     * failures surface as InvalidProtocolBufferException, which is an IOException.
     */
    public static MOResponse.OResponse.Builder toRespBuilder(byte[] srcBytes) throws IOException {
        if (srcBytes == null)
            throw new NullPointerException("srcBytes");
        MOResponse.OResponse.Builder builder = MOResponse.OResponse.newBuilder();
        builder.mergeFrom(srcBytes);
        return builder;
    }
}
