/*
 * Unit tests for MOSupport's converters, which turn gateway responses into client entities. resp()
 * builds a response whose data is a GZIP-compressed protobuf pack with a fixed respId, so each
 * converted entity can be checked for carrying it. The tests cover the reply, submit response,
 * report, ticket, account info and business type packs. They also cover the null results for a
 * mismatched type or missing data, and the message thrown for a refused login.
 */
package com.norsarex.common;

import static org.junit.Assert.*;

import com.norsarex.MOMsg;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.UUIDUtil;
import com.norsarex.common.util.XmlUtil;
import com.norsarex.common.util.ZipUtil;
import com.google.protobuf.MessageLite;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class MOSupportTest {
    private final UUID batch = UUID.randomUUID();
    private final UUID respId = UUID.randomUUID();

    /**
     * Returns the unbuilt builder. toMos, toResps, toReports and toTickets take it as is, while
     * toAcInfo and toBizType are handed build().toByteArray(), so the two groups take different
     * input forms.
     */
    private MOResponse.OResponse.Builder resp(CommonItem.OMsgType type, MessageLite pack) throws Exception {
        return MOResponse.OResponse.newBuilder().setType(type).setUuid(UUIDUtil.tranUUID2Builder(respId))
                .setData(ZipUtil.zipByteArray(pack.toByteArray()));
    }

    @Test
    public void zippedPacksComeOutAsEntities() throws Exception {
        MOMsg[] mos = MOSupport.toMos(resp(CommonItem.OMsgType.MO, CommonItem.MOTicketPack.newBuilder()
                .addItems(CommonItem.MOTicket.newBuilder().setPhone("13800000001").setContent("回复").setType(1)
                        .setSpecNumber("106900").setServiceType("svc").setPostTime(123L)).build()));
        assertEquals(1, mos.length);
        assertEquals("13800000001", mos[0].getPhone());
        assertEquals("回复", mos[0].getContent());
        assertEquals("106900", mos[0].getSepcNumber());
        assertEquals(123L, mos[0].getRecevieTime());
        // The respId of the response is copied onto each reply built from it.
        assertEquals(respId, UUIDUtil.tranBuilder2UUID(mos[0].getRespId()));

        MTResponse[] resps = MOSupport.toResps(resp(CommonItem.OMsgType.FIND_RESP, CommonItem.RespPack.newBuilder()
                .addItems(CommonItem.RespItem.newBuilder().setBatchID(UUIDUtil.tranUUID2Builder(batch)).setMsgID(7L)
                        .setPhone("13800000002").setCustomMsgID("c1").setTotal(2).setNumber(1)).build()));
        assertEquals(batch, resps[0].getBatchID());
        assertEquals(7L, resps[0].getMsgID());
        assertEquals("c1", resps[0].getCustomMsgID());
        assertEquals(2, resps[0].getTotal());

        MTReport[] reports = MOSupport.toReports(resp(CommonItem.OMsgType.REPORT, CommonItem.ReportPack.newBuilder()
                .addStateItem(CommonItem.StateItem.newBuilder().setBatchID(UUIDUtil.tranUUID2Builder(batch))
                        .setDestPhone("13800000003").setMsgID(8L).setDoneTime(99L)).build()));
        assertEquals(batch, reports[0].getBatchID());
        assertEquals("13800000003", reports[0].getPhone());
        assertEquals(99L, reports[0].getDoneTime());

        // Ticket totals come in the XML attributes, not in the pack. TOTAL becomes getTotal and
        // ALL becomes isFlag, both passed as strings.
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("TOTAL", "12");
        attrs.put("ALL", "false");
        TicketInfo tickets = MOSupport.toTickets(resp(CommonItem.OMsgType.FIND_TICKET, CommonItem.TicketPack.newBuilder()
                .addTickets(CommonItem.Ticket.newBuilder().setId(5L).setPhone("13800000004").setSpecNumber("1069")
                        .setBizType("通知").setSubmitRespTime(1000L)).build()).setAttributes(XmlUtil.toXML(attrs)));
        assertEquals(12, tickets.getTotal());
        assertFalse(tickets.isFlag());
        assertEquals("1069", tickets.getTickets().get(0).getSpecNumber());
        assertEquals("通知", tickets.getTickets().get(0).getBizTypeName());
        // Millisecond times in a ticket become java.util.Date, so 1000L reads back as getTime()
        // 1000.
        assertEquals(1000L, tickets.getTickets().get(0).getSubmitRespTime().getTime());

        AccountInfo info = MOSupport.toAcInfo(resp(CommonItem.OMsgType.ACCOUNT_INFO, MOResponse.AccountInfo.newBuilder()
                .setAccount("demo").setSignature("签名").addBizNames("通知").setBalance(12.34).build()).build().toByteArray());
        // The signature field comes back through getUserBrief.
        assertEquals("签名", info.getUserBrief());
        assertArrayEquals(new String[]{"通知"}, info.getBizNames());
        // The double balance becomes a long scaled by 100, rounded. 12.34 gives 1234, and 0.29
        // gives 29 even though 0.29 * 100 in double is just below 29, where truncation would give
        // 28.
        assertEquals(1234L, info.getBalance());
        assertEquals(29L, MOSupport.toAcInfo(resp(CommonItem.OMsgType.ACCOUNT_INFO, MOResponse.AccountInfo.newBuilder()
                .setBalance(0.29).build()).build().toByteArray()).getBalance());

        BusinessType[] bizTypes = MOSupport.toBizType(resp(CommonItem.OMsgType.BIZ_TYPE, MOResponse.BizTypePack.newBuilder()
                .addItems(MOResponse.BusinessType.newBuilder().setId(3).setName("通知")
                        .addBindChs(MOResponse.BindChannel.newBuilder().setCarrier(1).setSpecNumber("1069"))).build())
                .build().toByteArray());
        assertEquals(3, bizTypes[0].getId());
        assertEquals("1069", bizTypes[0].getBindChs().get(0).getSpecNumber());
    }

    @Test
    public void responseOfAnotherTypeOrWithoutDataGivesNull() throws Exception {
        // One RespPack is reused under types that do not match, and each converter returns null
        // when the response type is not its own.
        CommonItem.RespPack pack = CommonItem.RespPack.newBuilder().addItems(CommonItem.RespItem.newBuilder().setMsgID(1L)).build();
        assertNull(MOSupport.toResps(resp(CommonItem.OMsgType.MO, pack)));
        assertNull(MOSupport.toReports(resp(CommonItem.OMsgType.RESP, pack)));
        assertNull(MOSupport.toAcInfo(resp(CommonItem.OMsgType.BIZ_TYPE, pack).build().toByteArray()));
        // 未登录的应答不带数据
        assertNull(MOSupport.toMos(MOResponse.OResponse.newBuilder().setType(CommonItem.OMsgType.MO)
                .setResult(CommonItem.Result.NOT_LOGIN)));
    }

    @Test
    public void failedLoginThrowsWithResultNumberAndName() throws Exception {
        // A refused login carries AUTH_FAILED and a message. isLoginSuc throws instead of
        // returning false, with the text "number, name, message", and returns true on SUCCESS.
        byte[] refused = MOResponse.OResponse.newBuilder().setType(CommonItem.OMsgType.LOGIN)
                .setResult(CommonItem.Result.AUTH_FAILED).setMessage("bad password").build().toByteArray();
        try {
            MOSupport.isLoginSuc(refused);
            fail();
        } catch (RuntimeException e) {
            assertEquals(CommonItem.Result.AUTH_FAILED.getNumber() + ", AUTH_FAILED, bad password", e.getMessage());
        }
        assertTrue(MOSupport.isLoginSuc(MOResponse.OResponse.newBuilder().setType(CommonItem.OMsgType.LOGIN)
                .setResult(CommonItem.Result.SUCCESS).build().toByteArray()));
    }
}
