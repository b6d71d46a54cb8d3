/*
 * Integration tests that drive ProxyServer against one GatewayStub on a loopback port, started
 * once for the class and shared by all tests. Each test makes its own accounts through account().
 * account() registers the password hash, RSA public key, business types and balance in the
 * Properties the gateway reads, so tests never see each other's pending data. The tests cover
 * password and key login, account info, fetching and confirming replies, submit responses and
 * reports, ticket search, password change in short connection mode, the interceptor, argument
 * checks and routing through HTTP and SOCKS proxies.
 */
package com.norsarex;

import static org.junit.Assert.*;

import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.MessageData;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.Interceptor;
import com.norsarex.stub.GatewayStub;
import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyServerTest {
    /**
     * GatewayStub keeps this same object, so accounts added after startup are seen by its login
     * and settings lookups.
     */
    static final Properties accounts = new Properties();
    static GatewayStub gateway;
    static HostInfo host;
    /**
     * Counter giving each account a distinct name and password, such as user1/pwd1, then
     * user2/pwd2.
     */
    static int next;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one chosen.
        gateway = new GatewayStub(accounts, 0);
        host = new HostInfo("127.0.0.1", gateway.getPort());
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.close();
    }

    /** 在替身网关上开一个新帐号，各测试互不影响 */
    static Account account() throws Exception {
        Account account = new Account();
        account.setName("user" + (++next));
        account.setPassword("pwd" + next);
        // The private key goes to the client Base64-encoded in its default encoding. The public
        // key goes to the gateway as Base64 X.509, the form it decodes with X509EncodedKeySpec.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        account.setPrivateKey(Base64.encodeBase64String(keys.getPrivate().getEncoded()));
        // The gateway compares the MD5 hex of the password sent at login with this value.
        accounts.setProperty(account.getName() + ".md5", DigestUtils.md5Hex(account.getPassword()));
        accounts.setProperty(account.getName() + ".publicKey", Base64.encodeBase64String(keys.getPublic().getEncoded()));
        // Business types are written as id:name pairs. The balance 12.5 is expected back from
        // getAccountInfo as 1250.
        accounts.setProperty(account.getName() + ".bizTypes", "1:通知,2:营销");
        accounts.setProperty(account.getName() + ".balance", "12.5");
        return account;
    }

    static MTPack pack(String... phones) {
        MTPack pack = new MTPack();
        // Business type 1, which account() names 通知.
        pack.setBizType(1);
        for (String phone : phones) {
            MessageData msg = new MessageData();
            msg.setPhone(phone);
            msg.setContent("验证码 1234");
            pack.getMsgs().add(msg);
        }
        return pack;
    }

    /**
     * Both host arguments point at the same gateway, which answers both roles on one port. The
     * last argument is the connection limit, which invalidArgumentsAreRejected shows must be at
     * least 1.
     */
    static ProxyServer server() {
        return new ProxyServer(host, host, false, 5000, 2);
    }

    @Test
    public void sendWithPasswordOrKey() throws Exception {
        ProxyServer server = server();
        Account account = account();
        MTPack pack = pack("13800000001");
        GsmsResponse resp = server.sendMessage(account, pack);
        assertEquals(0, resp.getResult());
        // The response UUID must equal the pack's batch ID, read after sending.
        assertEquals(pack.getBatchID(), resp.getUuid());

        Account keyAccount = account();
        // The password is changed to show that key login does not depend on it; the private key
        // authenticates.
        keyAccount.setPassword("not used");
        assertEquals(0, server().sendMessageUseKey(keyAccount, pack("13800000002")).getResult());
        // The double balance 12.5 must come back as 1250, compared with zero tolerance.
        assertEquals(12.5 * 100, server().getAccountInfoUseKey(keyAccount).getBalance(), 0);
    }

    @Test
    public void wrongPasswordOrKeyIsRefused() throws Exception {
        Account account = account();
        // sendMessage reports a wrong password as the AUTH_FAILED result code. getMOMsgs reports
        // the same failure as a RuntimeException whose message names the result.
        account.setPassword("wrong");
        assertEquals(CommonItem.Result.AUTH_FAILED.getNumber(), server().sendMessage(account, pack("13800000001")).getResult());
        try {
            server().getMOMsgs(account, 10);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("AUTH_FAILED"));
        }
        Account other = account();
        // With another account's private key, the signature does not verify against this account's
        // public key.
        account.setPrivateKey(other.getPrivateKey());
        assertEquals(CommonItem.Result.AUTH_FAILED.getNumber(), server().sendMessageUseKey(account, pack("13800000001")).getResult());
    }

    @Test
    public void accountInfoAndBusinessTypes() throws Exception {
        Account account = account();
        assertEquals(1250L, server().getAccountInfo(account).getBalance());
        assertArrayEquals(new String[]{"通知", "营销"}, server().getAccountInfo(account).getBizNames());
        assertEquals("营销", server().getBizTypes(account)[1].getName());
    }

    @Test
    public void repliesFromPhonesAreConfirmedAutomatically() throws Exception {
        ProxyServer server = server();
        Account account = account();
        // Queues one reply from a phone for this account on the gateway side.
        gateway.addMO(account.getName(), "13800000001", "收到");
        MOMsg[] mos = server.getMOMsgs(account, 10);
        assertEquals("收到", mos[0].getContent());
        // With automatic confirmation the first fetch acknowledges its batch. The second fetch
        // finds nothing and returns null, not an empty array.
        assertNull(server.getMOMsgs(account, 10));
    }

    @Test
    public void submitResponsesFetchedAndQueriedByBatch() throws Exception {
        ProxyServer server = server();
        Account account = account();
        MTPack pack = pack("13800000001", "13800000002");
        server.sendMessage(account, pack);
        server.sendMessage(account, pack("13800000003"));
        // Three messages from two packs come back in one fetch. The repeat call gives null because
        // that batch was already confirmed.
        assertEquals(3, server.getResps(account, 10, 1).length);
        assertNull(server.getResps(account, 10, 1));

        // findResps searches sent history, not the pending queue, so it still finds messages
        // fetched above. A null batch ID or phone applies no filter on that field.
        MTResponse[] found = server.findResps(account, 1, pack.getBatchID(), null, true);
        assertEquals(2, found.length);
        assertEquals(pack.getBatchID(), found[1].getBatchID());
        assertEquals("13800000002", server.findResps(account, 1, null, "13800000002", false)[0].getPhone());
    }

    @Test
    public void statusReportsFetchedAndQueried() throws Exception {
        ProxyServer server = server();
        Account account = account();
        MTPack pack = pack("13800000001", "13800000002", "13800000003");
        server.sendMessage(account, pack);
        // With page size 2 and three pending reports, the first fetch takes two and confirms them.
        // The next fetch returns the remaining one, 13800000003.
        assertEquals(2, server.getReports(account, 2, 1).length);
        assertEquals("13800000003", server.getReports(account, 2, 1)[0].getPhone());
        // The batch and phone filters apply together and leave exactly one report.
        MTReport[] found = server.findReports(account, 1, pack.getBatchID(), "13800000002", true);
        assertEquals(1, found.length);
        assertEquals(pack.getBatchID(), found[0].getBatchID());
    }

    @Test
    public void ticketsQueriedByPhoneAndTime() throws Exception {
        ProxyServer server = server();
        Account account = account();
        // The window starts two seconds in the past, so the submit time falls inside the
        // one-minute range.
        Date start = new Date(System.currentTimeMillis() - 2000);
        server.sendMessage(account, pack("13800000001", "13800000002", "13800000001"));
        // Two of the three messages went to 13800000001, so the total is 2. Page 1 holds both,
        // which makes isFlag true.
        TicketInfo tickets = server.findTickets(account, "13800000001", start, new Date(start.getTime() + 60000), account.getName(), 1);
        assertEquals(2, tickets.getTotal());
        assertTrue(tickets.isFlag());
        assertEquals("通知", tickets.getTickets().get(0).getBizTypeName());
        // A window starting after every submit finds nothing, and findTickets then returns null
        // rather than an empty TicketInfo.
        assertNull(server.findTickets(account, null, new Date(start.getTime() + 60000), null, null, 1));
    }

    @Test
    public void changedPasswordHoldsForTheNextLoginInShortConnMode() throws Exception {
        // True turns on short connection mode, so a connection is closed when returned and the
        // next call opens and logs in on a new one.
        ProxyServer server = new ProxyServer(host, host, true, 5000, 2);
        Account account = account();
        // The Account still holds the old password, so the next login on a new connection fails.
        assertEquals(0, server.modifyPassword(account, "newpwd"));
        try {
            server.getAccountInfo(account);
            fail("a short connection logs in again with the old password");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("AUTH_FAILED"));
        }
        account.setPassword("newpwd");
        assertEquals(0, server.sendMessage(account, pack("13800000001")).getResult());
        // Sent twice to show the new password keeps working across successive short connections.
        assertEquals(0, server.sendMessage(account, pack("13800000001")).getResult());
    }

    @Test
    public void manualConfirmKeepsTheBatchUntilConfirmed() throws Exception {
        ProxyServer server = server();
        // With confirmation off, a second fetch returns the same message. Confirming its respId
        // succeeds once, a repeat confirm of that ID returns false, and after that the fetch gives
        // null. A null ID also returns false.
        server.setAutoConfirm(false);
        Account account = account();
        server.sendMessage(account, pack("13800000001"));
        server.getResps(account, 10, 1);
        MTResponse[] again = server.getResps(account, 10, 1);
        assertEquals(1, again.length);
        assertTrue(server.confirmRequest(account, CommonItem.OMsgType.RESP, again[0].getRespId()));
        assertFalse(server.confirmRequest(account, CommonItem.OMsgType.RESP, again[0].getRespId()));
        assertNull(server.getResps(account, 10, 1));
        assertFalse(server.confirmRequest(account, CommonItem.OMsgType.RESP, null));
    }

    @Test
    public void interceptorSeesThePackBeforeSend() throws Exception {
        ProxyServer server = server();
        final List<MTPack> seen = new ArrayList<MTPack>();
        server.setInterceptor(new Interceptor() {
            public void beforeMtSend(long borrowTime, long loginTime, MTPack pack) {
                seen.add(pack);
            }
        });
        MTPack pack = pack("13800000001");
        server.sendMessage(account(), pack);
        // The interceptor must receive the very MTPack instance that was passed to sendMessage.
        assertSame(pack, seen.get(0));
    }

    @Test
    public void invalidArgumentsAreRejected() throws Exception {
        try {
            // A connection limit of 0 is rejected with IllegalArgumentException when constructing.
            new ProxyServer(host, host, false, 5000, 0);
            fail();
        } catch (IllegalArgumentException e) {
            // maxConns < 1
        }
        try {
            // A null account must fail with NullPointerException rather than come back as a
            // gateway result.
            server().sendMessage(null, pack("13800000001"));
            fail();
        } catch (NullPointerException e) {
            // account
        }
    }

    /** 代理由 .ci/run 在回环地址上启动：tinyproxy (HTTP) 与 dante (SOCKS4/5)，用户 proxyuser/proxypass */
    @Test
    public void sendAndFetchThroughEachProxyType() throws Exception {
        ProxyServer http = server();
        // Credentials are given through the five-argument setProxy here. socks5Auth below gives
        // the same through a HostInfo carrying type, user name and password.
        http.setProxy(ProxyServer.PROXY_TYPE_HTTP, "127.0.0.1", 18888, "proxyuser", "proxypass");
        ProxyServer socks4 = server();
        // These two carry no credentials, so SOCKS4 sends an empty user id and SOCKS5 offers only
        // the no-authentication method.
        socks4.setProxy(ProxyServer.PROXY_TYPE_SOCKS4, "127.0.0.1", 11080);
        ProxyServer socks5 = server();
        socks5.setProxy(ProxyServer.PROXY_TYPE_SOCKS5, "127.0.0.1", 11080);
        ProxyServer socks5Auth = server();
        HostInfo proxy = new HostInfo("127.0.0.1", 11080);
        proxy.setType(HostInfo.ConnectionType.SOCKS5);
        proxy.setUsername("proxyuser");
        proxy.setPassword("proxypass");
        socks5Auth.setProxy(proxy);
        // Each route must both submit and fetch, which shows the tunnel stays usable after the
        // handshake.
        for (ProxyServer server : new ProxyServer[]{http, socks4, socks5, socks5Auth}) {
            Account account = account();
            assertEquals(0, server.sendMessage(account, pack("13800000001")).getResult());
            assertEquals(1, server.getResps(account, 10, 1).length);
        }
    }

    @Test
    public void wrongProxyPasswordFailsTheCall() throws Exception {
        // Only HTTP and SOCKS5 are tried, because the SOCKS4 handshake sends just a user id and no
        // password.
        for (int type : new int[]{ProxyServer.PROXY_TYPE_HTTP, ProxyServer.PROXY_TYPE_SOCKS5}) {
            ProxyServer server = server();
            server.setProxy(type, "127.0.0.1", type == ProxyServer.PROXY_TYPE_HTTP ? 18888 : 11080, "proxyuser", "wrong");
            try {
                // A refusal must surface from sendMessage as IOException, which the factory's
                // handshake throws after closing the socket.
                server.sendMessage(account(), pack("13800000001"));
                fail();
            } catch (java.io.IOException e) {
                // 代理拒绝
            }
        }
    }
}
