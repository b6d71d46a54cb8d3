// 替身 (stand-in)：代替短信网关及其接入机，供测试与示例使用，不是真正的网关
package com.norsarex.stub;

import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.UUIDUtil;
import com.norsarex.common.util.XmlUtil;
import com.norsarex.common.util.ZipUtil;
import com.google.protobuf.MessageLite;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MORequest;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 替身（stand-in）：代替短信网关及其接入机，供测试与示例使用，不是真正的网关。
 *
 * <p>一个回环端口同时充当网关 (gwHost) 与接入机 (wsHost)，共享同一份状态，每个连接一个会话。
 * 帐号来自 Properties（见 stubs/accounts.properties），上行短信通过 {@link #addMO} 或标准输入（帐号,手机号,内容）加入。
 */
public class GatewayStub implements Runnable {
    private static final int PAGE_SIZE = 20;
    private static final int MAX_FETCH = 500;
    private static final long DAY = 24L * 3600 * 1000;

    /** 一条下行短信 */
    private static class Msg {
        String account, phone, content, customMsgID, batchName, bizType;
        UUID batchID;
        long msgID, time;
        int parts;
    }

    private final Properties accounts;
    private final ServerSocket server;
    private final List<Msg> msgs = new ArrayList<Msg>();
    private final Map<String, List<Object>> pending = new HashMap<String, List<Object>>(); // 帐号:类型 -> 待取项
    private final Map<UUID, List<Object>> held = new HashMap<UUID, List<Object>>();       // 已取未确认的批
    private long nextMsgID = 1;

    public GatewayStub(Properties accounts, int port) throws Exception {
        this.accounts = accounts;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this, "gateway-stub").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
    }

    /** 手机回复一条上行短信 */
    public synchronized void addMO(String account, String phone, String content) {
        pending(account, CommonItem.OMsgType.MO).add(CommonItem.MOTicket.newBuilder().setPhone(phone).setContent(content)
                .setType(1).setSpecNumber(setting(account, "specNumber")).setPostTime(System.currentTimeMillis()).build());
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (Exception e) {
                // 已关闭
            }
        }
    }

    private void serve(Socket socket) {
        String[] user = new String[1]; // 本会话登录的帐号
        try {
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[dis.readInt()];
                dis.readFully(frame);
                MORequest.ORequest req = MORequest.ORequest.parseFrom(frame);
                MOResponse.OResponse.Builder resp = MOResponse.OResponse.newBuilder().setType(req.getType()).setUuid(req.getUuid());
                handle(user, req, resp);
                byte[] out = resp.build().toByteArray();
                dos.writeInt(out.length);
                dos.write(out);
                dos.flush();
            }
        } catch (Exception e) {
            // 连接结束
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void handle(String[] user, MORequest.ORequest req, MOResponse.OResponse.Builder resp) throws Exception {
        Map<String, Object> attrs = req.getAttributes().length() == 0 ? new HashMap<String, Object>()
                : (Map<String, Object>) XmlUtil.fromXML(req.getAttributes());
        CommonItem.OMsgType type = req.getType();
        if (type == CommonItem.OMsgType.LOGIN) {
            user[0] = login(req.getUser(), attrs) ? req.getUser().getName() : null;
            resp.setResult(user[0] != null ? CommonItem.Result.SUCCESS : CommonItem.Result.AUTH_FAILED);
            return;
        }
        if (user[0] == null) {
            resp.setResult(CommonItem.Result.NOT_LOGIN).setMessage("not logged in");
            return;
        }
        String account = user[0];
        if ("1".equals(attrs.get("confirm"))) {
            List<Object> batch = held.remove(UUIDUtil.tranBuilder2UUID(req.getUuid()));
            if (batch == null)
                resp.setResult(CommonItem.Result.MSG_ID_NOT_EXIST);
            else
                pending(account, type).removeAll(batch);
            return;
        }
        switch (type) {
            case MT:
                submit(account, CommonItem.MTPack.parseFrom(ZipUtil.unzipByteArray(req.getData())));
                break;
            case ACCOUNT_INFO:
                MOResponse.AccountInfo.Builder info = MOResponse.AccountInfo.newBuilder().setAccount(account)
                        .setName(setting(account, "name")).setSignature(setting(account, "signature"))
                        .setBalance(Double.parseDouble(accounts.getProperty(account + ".balance", "0")));
                for (MOResponse.BusinessType biz : bizTypes(account))
                    info.addBizNames(biz.getName());
                resp.setData(ZipUtil.zipByteArray(info.build().toByteArray()));
                break;
            case BIZ_TYPE:
                resp.setData(ZipUtil.zipByteArray(MOResponse.BizTypePack.newBuilder().addAllItems(bizTypes(account)).build().toByteArray()));
                break;
            case MODIFY_PWD:
                accounts.setProperty(account + ".md5", req.getNewPwd());
                break;
            case MO:
            case RESP:
            case REPORT:
                List<Object> batch = new ArrayList<Object>();
                int max = req.getPageSize() > 0 ? req.getPageSize() : MAX_FETCH;
                long since = System.currentTimeMillis() - req.getDays() * DAY;
                for (Object item : pending(account, type))
                    if (batch.size() < max && (req.getDays() <= 0 || !(item instanceof Msg) || ((Msg) item).time >= since))
                        batch.add(item);
                held.put(UUIDUtil.tranBuilder2UUID(req.getUuid()), batch);
                resp.setData(pack(type, batch));
                break;
            case FIND_RESP:
            case FIND_REPORT:
            case FIND_TICKET:
                List<Object> found = new ArrayList<Object>();
                Object userName = attrs.get("USER_NAME");
                long start = attrs.containsKey("START_TIME") ? CommonUtil.sdf.parse((String) attrs.get("START_TIME")).getTime() : Long.MIN_VALUE;
                long end = attrs.containsKey("END_TIME") ? CommonUtil.sdf.parse((String) attrs.get("END_TIME")).getTime() : Long.MAX_VALUE;
                for (Msg m : msgs)
                    if (m.account.equals(account) && (!req.hasPhone() || m.phone.equals(req.getPhone()))
                            && (!req.hasBatchID() || m.batchID.toString().equals(req.getBatchID()))
                            && (userName == null || m.account.equals(userName))
                            && m.time >= start && m.time <= end)
                        found.add(m);
                int from = Math.min(Math.max(req.getPageIndex() - 1, 0) * PAGE_SIZE, found.size());
                List<Object> page = found.subList(from, Math.min(from + PAGE_SIZE, found.size()));
                Map<String, Object> total = new HashMap<String, Object>();
                total.put("TOTAL", String.valueOf(found.size()));
                total.put("ALL", String.valueOf(from + page.size() >= found.size()));
                resp.setAttributes(XmlUtil.toXML(total));
                resp.setData(pack(type, page));
                break;
            default:
                resp.setResult(CommonItem.Result.INVALID_REQUEST);
        }
    }

    private boolean login(CommonItem.Account user, Map<String, Object> attrs) throws Exception {
        if (!"1".equals(attrs.get("ACCESS_LOGINMODE")))
            return DigestUtils.md5Hex(user.getPassword()).equals(accounts.getProperty(user.getName() + ".md5"));
        String publicKey = accounts.getProperty(user.getName() + ".publicKey");
        if (publicKey == null)
            return false;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
        signature.update((user.getName() + attrs.get("ACCESS_TIMESTAMP")).getBytes("UTF-8"));
        return signature.verify(Base64.decodeBase64(user.getPassword()));
    }

    /** 提交短信：每条短信分配消息 ID，70 字以内一条，超过则每 67 字一条，并生成提交应答、状态报告与话单 */
    private void submit(String account, CommonItem.MTPack pack) {
        UUID batchID = UUIDUtil.tranBuilder2UUID(pack.getBatchID());
        String bizType = String.valueOf(pack.getBizType());
        for (MOResponse.BusinessType biz : bizTypes(account))
            if (biz.getId() == pack.getBizType())
                bizType = biz.getName();
        for (CommonItem.MessageData data : pack.getMsgsList()) {
            Msg m = new Msg();
            m.account = account;
            m.batchID = batchID;
            m.batchName = pack.getBatchName();
            m.bizType = bizType;
            m.phone = data.getPhone();
            m.content = data.getContent();
            m.customMsgID = data.getCustomMsgID();
            m.parts = m.content.length() <= 70 ? 1 : (m.content.length() + 66) / 67;
            m.msgID = nextMsgID++;
            m.time = System.currentTimeMillis();
            msgs.add(m);
            pending(account, CommonItem.OMsgType.RESP).add(m);
            pending(account, CommonItem.OMsgType.REPORT).add(m);
        }
    }

    private com.google.protobuf.ByteString pack(CommonItem.OMsgType type, List<Object> items) throws Exception {
        MessageLite.Builder pack;
        if (type == CommonItem.OMsgType.MO) {
            CommonItem.MOTicketPack.Builder mo = CommonItem.MOTicketPack.newBuilder();
            for (Object item : items)
                mo.addItems((CommonItem.MOTicket) item);
            pack = mo;
        } else if (type == CommonItem.OMsgType.RESP || type == CommonItem.OMsgType.FIND_RESP) {
            CommonItem.RespPack.Builder resps = CommonItem.RespPack.newBuilder();
            for (Object item : items) {
                Msg m = (Msg) item;
                resps.addItems(CommonItem.RespItem.newBuilder().setBatchID(UUIDUtil.tranUUID2Builder(m.batchID))
                        .setCustomMsgID(m.customMsgID).setMsgID(m.msgID).setNumber(1).setTotal(m.parts).setPhone(m.phone)
                        .setState(0).setOriginResult("0").setSubmitRespTime(m.time));
            }
            pack = resps;
        } else if (type == CommonItem.OMsgType.REPORT || type == CommonItem.OMsgType.FIND_REPORT) {
            CommonItem.ReportPack.Builder reports = CommonItem.ReportPack.newBuilder();
            for (Object item : items) {
                Msg m = (Msg) item;
                reports.addStateItem(CommonItem.StateItem.newBuilder().setBatchID(UUIDUtil.tranUUID2Builder(m.batchID))
                        .setDestPhone(m.phone).setState(0).setMsgID(m.msgID).setCustomMsgID(m.customMsgID)
                        .setSubmitTime(m.time).setDoneTime(m.time).setOriginResult("DELIVRD"));
            }
            pack = reports;
        } else {
            CommonItem.TicketPack.Builder tickets = CommonItem.TicketPack.newBuilder();
            for (Object item : items) {
                Msg m = (Msg) item;
                tickets.addTickets(CommonItem.Ticket.newBuilder().setId(m.msgID).setBatchId(m.batchID.toString())
                        .setBatchName(m.batchName).setPhone(m.phone).setContent(m.content).setTotal(m.parts).setNumber(1)
                        .setSpecNumber(setting(m.account, "specNumber")).setBizType(m.bizType).setUserName(m.account)
                        .setSubmitRespTime(m.time).setOriginResult("DELIVRD"));
            }
            pack = tickets;
        }
        return ZipUtil.zipByteArray(pack.build().toByteArray());
    }

    private List<MOResponse.BusinessType> bizTypes(String account) {
        List<MOResponse.BusinessType> list = new ArrayList<MOResponse.BusinessType>();
        for (String biz : setting(account, "bizTypes").split(","))
            if (biz.contains(":"))
                list.add(MOResponse.BusinessType.newBuilder().setId(Integer.parseInt(biz.split(":")[0].trim()))
                        .setName(biz.split(":")[1].trim()).addBindChs(MOResponse.BindChannel.newBuilder()
                                .setSpecNumber(setting(account, "specNumber"))).build());
        return list;
    }

    private String setting(String account, String key) {
        return accounts.getProperty(account + "." + key, "");
    }

    private List<Object> pending(String account, CommonItem.OMsgType type) {
        String key = account + ":" + type;
        if (!pending.containsKey(key))
            pending.put(key, new ArrayList<Object>());
        return pending.get(key);
    }

    /** 单独启动：参数为帐号文件（默认 stubs/accounts.properties）与端口（默认 9000）；标准输入每行一条上行：帐号,手机号,内容 */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/accounts.properties"), "UTF-8"));
        GatewayStub stub = new GatewayStub(props, args.length > 1 ? Integer.parseInt(args[1]) : 9000);
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + stub.getPort() + ", replies from phones: account,phone,content");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split(",", 3);
            if (f.length == 3)
                stub.addMO(f[0].trim(), f[1].trim(), f[2].trim());
        }
    }
}
