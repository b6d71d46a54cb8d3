package com.norsarex;

import com.norsarex.common.MOSupport;
import com.norsarex.common.MTSupport;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.pool.SocketObject;
import com.norsarex.common.pool.SocketObjectFactory;
import com.norsarex.common.util.Interceptor;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * 中间服务器，支持 HTTP 与 SOCKS V4/V5 协议。
 *
 * <p>由于使用了对象池，因此在实例化此类的时候必须给出使用时的推荐值，此值太大，则严重浪费内存，过小，则当并发过大时没有可用连接使用，
 * 根据经验，如果网关设置的最大连接数为 M，则可以 M / 6  作为初始值。入止以后，如果连接不够用，再调整过来。
 *
 * <p>默认不设置中间服务器，也就是使用本地计算机直连网关服务器。
 *
 * <p>ProxyServer 是多线程安全的，因此可以被使用实例化后而多处调用。
 *
 * <p>对象池的特性：每个短信网关用户名分配一个 Socket 池对象，池结构为：
 * <pre>
 * user1 ---- socket1
 *        |-- socket2
 *        |-- ...
 *        |-- socketN
 * user2 ---- socket1
 *        |-- socket2
 *        |-- ...
 *        |-- socketN
 * ...
 * userN ---- socket1
 *        |-- socket2
 *        |-- ...
 *        |-- socketN
 *
 * 每个用户的空闲 Socket 最多为 1，避免浪费。在短期内连接激增时，每个用户可创建的最大 Socket 数小于等于推荐值，从而避免过多的连接数得不到使用。
 * 推荐值 maxConns 用于下行连接池，上行连接池固定使用 2。
 * </pre>
 *
 * <p>连接超时后，Socket 无法维护，并且会抛出 IOException，调用方可以再次使用。Socket 超时时间会根据你传递的 SoTimeout 决定，建议
 * 最小设置为 0.5s (500ms)。如果设置为过小，则可能抛出超时异常。而如果设置为 0，表示没有超时时间，当连接中断时将可能无限等待下去。
 *
 * <p>另外，如果想监控每次请求的流量、耗时等信息，可以使用 {@link Interceptor} 进行监控。
 */
@SuppressWarnings("deprecation")
public class ProxyServer {
    private HostInfo proxyHost = new HostInfo("192.168.0.1", 0);
    /**
     * This static value is shared by every instance. It is the largest reply body, in bytes, that
     * transfer accepts.
     */
    private static int maxFrameLen = 10 * 1024 * 1024;
    private boolean autoConfirm = true;
    private Interceptor interceptor; // 拦截器
    /**
     * A gateway result equal to this value counts as success. It decides whether an MT connection
     * is returned to the pool or invalidated.
     */
    private final int successFlag = 0;
    private GenericKeyedObjectPool moPool;
    private GenericKeyedObjectPool mtPool;

    /**
     * 不走代理，直接访问目标主机，默认方式
     *
     * @deprecated 不再使用，使用 {@link #ProxyServer(HostInfo, HostInfo, boolean, int, int)}
     */
    @Deprecated
    public static final int PROXY_TYPE_DIRECT = 0;

    /**
     * 使用 HTTP 代理
     *
     * @deprecated 不再使用，使用 {@link #ProxyServer(HostInfo, HostInfo, boolean, int, int)}
     */
    @Deprecated
    public static final int PROXY_TYPE_HTTP = 1;

    /**
     * 使用 SOCKS v4 代理
     *
     * @deprecated 不再使用，使用 {@link #ProxyServer(HostInfo, HostInfo, boolean, int, int)}
     */
    @Deprecated
    public static final int PROXY_TYPE_SOCKS4 = 2;

    /**
     * 使用 SOCKS v5 代理
     *
     * @deprecated 不再使用，使用 {@link #ProxyServer(HostInfo, HostInfo, boolean, int, int)}
     */
    @Deprecated
    public static final int PROXY_TYPE_SOCKS5 = 3;

    /**
     * 创建一个代理服务器
     *
     * @param gwHost        网关信息
     * @param wsHost        接入机信息
     * @param shortConnMode 是否使用短连接，部分地区收费过高时，会禁止连接过久，因此使用主动发短信方式时，应置为 true
     * @param soTimeout     当中间代理接收 app 的连接数据包时，最多返回多久时间。（单位毫秒）
     * @param maxConns      在调用本实例方法时，线程将可能会共享连接池的连接使用，因此此值可以适当小，一般为 M/6 ，其中 M 为网关限制的最大连接数
     */
    public ProxyServer(HostInfo gwHost, HostInfo wsHost, boolean shortConnMode, int soTimeout, int maxConns) {
        // maxConns below 1 is rejected, because the MT pool would have no connection to lend.
        if (maxConns < 1)
            throw new IllegalArgumentException("Max connection invalid: " + maxConns);

        // The MO pool talks to wsHost and is fixed at 2 connections per account. Only the MT pool
        // to gwHost uses the caller's maxConns.
        moPool = newPool(wsHost, shortConnMode, soTimeout, 2);
        mtPool = newPool(gwHost, shortConnMode, soTimeout, maxConns);
    }

    /**
     * Builds one keyed pool per host. The factory receives the shared proxyHost object as it is
     * when the pool is built.
     */
    private GenericKeyedObjectPool newPool(HostInfo host, boolean shortConnMode, int soTimeout, int maxConns) {
        SocketObjectFactory factory = new SocketObjectFactory();
        factory.setProxyHost(proxyHost);
        factory.setHost(host);
        factory.setShortConnMode(shortConnMode);
        factory.setSoTimeout(soTimeout);

        GenericKeyedObjectPool pool = new GenericKeyedObjectPool(factory);
        // The factory is asked to validate a connection both on borrow and on return. MO methods
        // return connections even after a failed login or a bad reply, so the return check is what
        // decides whether they are kept.
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        // maxActive and maxIdle apply per key, meaning per account name. maxTotal of -1 sets no
        // limit across all accounts. An exhausted key makes borrowObject block instead of failing
        // or growing.
        pool.setMaxActive(maxConns);
        // At most one idle socket is kept per account. Extra sockets created during a burst are
        // closed when they are returned.
        pool.setMaxIdle(1);
        pool.setMaxTotal(-1);
        pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);

        return pool;
    }

    /**
     * 设置代理信息
     *
     * @param proxyHost 代理主机信息
     */
    public void setProxy(HostInfo proxyHost) {
        // The fields are copied into the existing object rather than replacing the field, so the
        // field keeps referring to the same instance that was handed to both factories in newPool.
        this.proxyHost.setType(proxyHost.getType());
        this.proxyHost.setIp(proxyHost.getIp());
        this.proxyHost.setPort(proxyHost.getPort());
        this.proxyHost.setUsername(proxyHost.getUsername());
        this.proxyHost.setPassword(proxyHost.getPassword());
    }

    /**
     * Returns the live shared object, not a copy. Changes made by the caller go to the same
     * instance that setProxy updates.
     */
    public HostInfo getProxy() {
        return proxyHost;
    }

    /**
     * 下行：发送短信
     *
     * @param account 网关帐号
     * @param pack    短信包
     * @return 短信网关应答信息
     * @throws IOException 网络问题
     */
    public GsmsResponse sendMessage(Account account, MTPack pack)
            throws Exception {
        if (account == null)
            throw new NullPointerException("account");

        long t0 = System.currentTimeMillis();

        GsmsResponse resp = null;
        // Borrowing is keyed by account name, so each account has its own set of connections.
        // While that account already has maxConns sockets out, this call blocks.
        SocketObject sockObj = (SocketObject) mtPool.borrowObject(account.getName());

        try {
            long t1 = System.currentTimeMillis();

            // Login state is kept on the pooled socket itself, so a reused connection skips the
            // login round trip. The flag is set only after the gateway reports success.
            if (!sockObj.isLogin()) {
                resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getLoginBytes(account)));

                if (resp.getResult() != successFlag)
                    return resp;

                sockObj.setLogin(true);
            }

            // The interceptor receives two timings before the send: t1 - t0, the time spent
            // waiting to borrow, and end - t1, the login time. The second is close to zero when
            // the socket was already logged in.
            if (interceptor != null) {
                long end = System.currentTimeMillis();
                interceptor.beforeMtSend(t1 - t0, end - t1, pack);
            }

            resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getSendBytes(account, pack)));
        } finally {
            // 如果正常返回，就不用作关闭
            if (resp != null && resp.getResult() == successFlag) {
                mtPool.returnObject(account.getName(), sockObj);
            } else {
                mtPool.invalidateObject(account.getName(), sockObj);
            }
        }

        return resp;
    }

    /**
     * 下行：发送短信
     *
     * @param account 网关帐号
     * @param pack    短信包
     * @return 短信网关应答信息
     * @throws IOException 网络问题
     */
    public GsmsResponse sendMessageUseKey(Account account, MTPack pack)
            throws Exception {
        if (account == null)
            throw new NullPointerException("account");

        long t0 = System.currentTimeMillis();

        GsmsResponse resp = null;
        SocketObject sockObj = (SocketObject) mtPool.borrowObject(account.getName());

        try {
            long t1 = System.currentTimeMillis();

            if (!sockObj.isLogin()) {
                // The login and the send are both built with mode "1". These must match the mode
                // used by the other UseKey methods, because a pooled socket keeps its logged-in
                // flag across calls.
                resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getLoginBytes(account, "1")));

                if (resp.getResult() != successFlag)
                    return resp;

                sockObj.setLogin(true);
            }

            if (interceptor != null) {
                long end = System.currentTimeMillis();
                interceptor.beforeMtSend(t1 - t0, end - t1, pack);
            }

            //use skey
            resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getSendBytes(account, "1", pack)));
        } finally {
            // 如果正常返回，就不用作关闭
            if (resp != null && resp.getResult() == successFlag) {
                mtPool.returnObject(account.getName(), sockObj);
            } else {
                mtPool.invalidateObject(account.getName(), sockObj);
            }
        }

        return resp;
    }


    public AccountInfo getAccountInfo(Account account) throws Exception {
        // Uses the MO pool even though the data is account information. The socket is returned in
        // every case, including a failed login, which returns null.
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            // Login is done before the request on the same socket. The request itself depends on
            // the session the gateway associates with that connection.
            return MOSupport.toAcInfo(transfer(sockObj, MOSupport.getAcInfoReq()));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    public AccountInfo getAccountInfoUseKey(Account account) throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            return MOSupport.toAcInfo(transfer(sockObj, MOSupport.getAcInfoReq()));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 上行：获取用户业务类型
     *
     * @param account 网关帐号
     * @return 业务类型数组，每个 BusinessType 包含业务类型名 (ServiceType) 与收取费用 (Charge)
     * @throws IOException 网络问题
     */
    public BusinessType[] getBizTypes(Account account) throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            return MOSupport.toBizType(transfer(sockObj, MOSupport.getBizTypeReq()));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    public BusinessType[] getBizTypesUseKey(Account account) throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            return MOSupport.toBizType(transfer(sockObj, MOSupport.getBizTypeReq()));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 上行：获取上行消息列表
     *
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @return 上行信息，每个消息包含手机号 (Srcterminalid)、回复内容 (Msgcontent)、消息接收时间 (Receivetime)、消息类型 (Msgtype)、
     * 特服号码 (Destid)、业务类型 (ServiceType) 与预留字段 (Reserve)
     * @throws IOException 网络问题
     */
    public MOMsg[] getMOMsgs(Account account, int fetchSize)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getMOReq(fetchSize)));
            MOMsg[] mos = MOSupport.toMos(resp);

            // The confirmation is sent on the same logged-in socket, and only when at least one
            // message came back. Its reply is not checked. If that transfer throws, the exception
            // propagates and the fetched messages are not returned.
            if (autoConfirm && mos != null && mos.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return mos;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 上行：获取上行消息列表
     *
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @return 上行信息，每个消息包含手机号 (Srcterminalid)、回复内容 (Msgcontent)、消息接收时间 (Receivetime)、消息类型 (Msgtype)、
     * 特服号码 (Destid)、业务类型 (ServiceType) 与预留字段 (Reserve)
     * @throws IOException 网络问题
     */
    public MOMsg[] getMOMsgsUseKey(Account account, int fetchSize)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getMOReq(fetchSize)));
            MOMsg[] mos = MOSupport.toMos(resp);

            if (autoConfirm && mos != null && mos.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return mos;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 下行：获取下行消息返回
     *
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @param limitDays 范围限制，即最多能取多少天的数据
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTResponse[] getResps(Account account, int fetchSize, int limitDays)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getRespReq(limitDays, fetchSize)));
            MTResponse[] resps = MOSupport.toResps(resp);

            // Confirms the fetched responses only when autoConfirm is on and the batch is not
            // empty. The confirm reply is not examined.
            if (autoConfirm && resps != null && resps.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return resps;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 下行：获取下行消息返回
     *
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @param limitDays 范围限制，即最多能取多少天的数据
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTResponse[] getRespsUseKey(Account account, int fetchSize, int limitDays)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getRespReq(limitDays, fetchSize)));
            MTResponse[] resps = MOSupport.toResps(resp);

            if (autoConfirm && resps != null && resps.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return resps;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 下行：查询下行消息返回
     *
     * @param account   网关帐号
     * @param pageIndex 页码
     * @param batchID   批次 ID
     * @param phone     手机号
     * @param isSimple  是否需要简单查询，true 为简单查询，false 为复杂查询
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTResponse[] findResps(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindRespReq(batchID, phone, pageIndex, isSimple)));
            return MOSupport.toResps(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 下行：查询下行消息返回
     *
     * @param account   网关帐号
     * @param pageIndex 页码
     * @param batchID   批次 ID
     * @param phone     手机号
     * @param isSimple  是否需要简单查询，true 为简单查询，false 为复杂查询
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTResponse[] findRespsUseKey(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindRespReq(batchID, phone, pageIndex, isSimple)));
            return MOSupport.toResps(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 返回话单分页信息
     *
     * @param account
     * @param phone     电话号码
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param userName  用户名
     * @param pageIndex 页码
     * @return 话单分页信息
     */
    public TicketInfo findTickets(Account account, String phone, Date startTime, Date endTime, String userName,
                                  int pageIndex) throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.findTicketReq(phone, startTime, endTime, userName, pageIndex)));
            return MOSupport.toTickets(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    public TicketInfo findTicketsUseKey(Account account, String phone, Date startTime, Date endTime, String userName,
                                        int pageIndex) throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.findTicketReq(phone, startTime, endTime, userName, pageIndex)));
            return MOSupport.toTickets(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 下行：获取下行状态报告
     *
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @param limitDays 范围限制，即最多能取多少天的数据
     * @return 下行状态报告。如果 reports 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTReport[] getReports(Account account, int fetchSize, int limitDays)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getReportReq(limitDays, fetchSize)));
            MTReport[] reports = MOSupport.toReports(resp);

            // The auto-confirm for reports follows the same rule as for MO messages: a non-empty
            // batch is confirmed on the same connection, and the result is ignored.
            if (autoConfirm && reports != null && reports.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return reports;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * @param account   网关帐号
     * @param fetchSize 指定获取多少条记录（单位：条），如果设置小于等于0，则返回最大数，取决于网关本身配置
     * @param limitDays 范围限制，即最多能取多少天的数据
     * @throws IOException 网络问题
     */
    public MTReport[] getReportsUseKey(Account account, int fetchSize, int limitDays)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getReportReq(limitDays, fetchSize)));
            MTReport[] reports = MOSupport.toReports(resp);

            if (autoConfirm && reports != null && reports.length > 0)
                transfer(sockObj, MOSupport.getConfirmBytes(resp));

            return reports;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 查询下行状态报告
     *
     * @param account   网关帐号
     * @param pageIndex 页码
     * @param batchID   批次 ID
     * @param phone     手机号
     * @param isSimple  是否需要简单查询，true 为简单查询，false 为复杂查询
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTReport[] findReports(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindReportReq(batchID, phone, pageIndex, isSimple)));
            return MOSupport.toReports(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 查询下行状态报告
     *
     * @param account   网关帐号
     * @param pageIndex 页码
     * @param batchID   批次 ID
     * @param phone     手机号
     * @param isSimple  是否需要简单查询，true 为简单查询，false 为复杂查询
     * @return 下行返回消息。如果 resps 为 null，表示没有消息数据、未登录成功 (0x80000003) 或消息 ID 不存在 (0x80000006)
     * @throws IOException 网络问题
     */
    public MTReport[] findReportsUseKey(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple)
            throws Exception {
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return null;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindReportReq(batchID, phone, pageIndex, isSimple)));
            return MOSupport.toReports(resp);
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 修改密码
     *
     * @param account 原帐号
     * @param newPwd  新密码
     * @return 如果等于 0，表示密码修改成功，大于 0 表示余额，小于 0 表示详细错误，可通过 {@link GsmsConstant#processRC(int)} 转成详细消息
     * @throws IOException 网络问题
     */
    public int modifyPassword(Account account, String newPwd)
            throws Exception {
        // Only the lowercase MD5 hex digest of the new password is placed in the request. It is
        // computed before a connection is borrowed.
        String md5Pwd = DigestUtils.md5Hex(newPwd);
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            // -100 is returned locally when login fails, so the caller can tell this case apart
            // from a result decoded from the gateway.
            if (!doMoLogin(sockObj, account))
                return -100;

            return MOSupport.toModifyPwdResult(transfer(sockObj, MOSupport.getModifyPwdReq(md5Pwd)));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 修改密码
     *
     * @param account 原帐号
     * @param newPwd  新密码
     * @return 如果等于 0，表示密码修改成功，大于 0 表示余额，小于 0 表示详细错误，可通过 {@link GsmsConstant#processRC(int)} 转成详细消息
     * @throws IOException 网络问题
     */
    public int modifyPasswordUseKey(Account account, String newPwd)
            throws Exception {
        String md5Pwd = DigestUtils.md5Hex(newPwd);
        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return -100;

            return MOSupport.toModifyPwdResult(transfer(sockObj, MOSupport.getModifyPwdReq(md5Pwd)));
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * Logs in on the MO connection only if the socket is not already marked as logged in. On
     * failure the flag stays false and false is returned, and the caller still returns the socket
     * to the pool.
     */
    private boolean doMoLogin(SocketObject sockObj, Account account)
            throws IOException {
        if (account == null)
            throw new NullPointerException("account");

        if (sockObj.isLogin())
            return true;

        if (MOSupport.isLoginSuc(transfer(sockObj, MOSupport.getLoginBytes(account)))) {
            sockObj.setLogin(true);
            return true;
        }

        return false;
    }

    /**
     * Same as the two-argument form, but the login request is built with the given loginMode. All
     * the UseKey methods pass "1".
     */
    private boolean doMoLogin(SocketObject sockObj, Account account, String loginMode)
            throws IOException {
        if (account == null)
            throw new NullPointerException("account");

        if (sockObj.isLogin())
            return true;

        if (MOSupport.isLoginSuc(transfer(sockObj, MOSupport.getLoginBytes(account, loginMode)))) {
            sockObj.setLogin(true);
            return true;
        }

        return false;
    }

    /**
     * 上行：确认请求
     *
     * @param account 用户信息
     * @param msgType 消息类型
     * @return 是否确认成功
     * @throws IOException 网络问题
     */
    public boolean confirmRequest(Account account, CommonItem.OMsgType msgType, CommonItem.UUID uuid)
            throws Exception {
        // Null arguments give false without borrowing a connection, unlike most methods here,
        // which throw.
        if (account == null || msgType == null || uuid == null)
            return false;

        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account))
                return false;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getConfirmBytes(msgType, uuid)));

            // Success means the gateway replied with CommonItem.Result.SUCCESS. Any other result
            // gives false, while the connection is still returned to the pool.
            return resp.getResult() == CommonItem.Result.SUCCESS;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * 上行：确认请求
     *
     * @param account 用户信息
     * @param msgType 消息类型
     * @param uuid    请求号 Uuid
     * @return 是否确认成功
     * @throws IOException 网络问题
     */
    public boolean confirmRequestUseKey(Account account, CommonItem.OMsgType msgType, CommonItem.UUID uuid)
            throws Exception {
        if (account == null || msgType == null || uuid == null)
            return false;

        SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

        try {
            if (!doMoLogin(sockObj, account, "1"))
                return false;

            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getConfirmBytes(msgType, uuid)));

            return resp.getResult() == CommonItem.Result.SUCCESS;
        } finally {
            moPool.returnObject(account.getName(), sockObj);
        }
    }

    /**
     * Exchanges one frame over the socket and blocks until the whole reply has arrived. Each frame
     * is a 4-byte big-endian length written by DataOutputStream.writeInt, followed by that many
     * body bytes. For example, a 300-byte request goes out as 304 bytes, starting with the prefix
     * 00 00 01 2C. Any IOException destroys the socket before rethrowing, because a half-written
     * or half-read stream cannot be reused for the next frame.
     */
    private final byte[] transfer(SocketObject sockObj, byte[] sendBytes)
            throws IOException {
        if (sendBytes == null)
            throw new NullPointerException("sendBytes");

        try {
            // 发送
            sockObj.getDos().writeInt(sendBytes.length);
            sockObj.getDos().write(sendBytes);
            sockObj.getDos().flush();

            // 接收
            int recvLength = sockObj.getDis().readInt();

            // Replies longer than maxFrameLen (10 * 1024 * 1024 = 10485760 bytes) are rejected,
            // and so are negative lengths, before any buffer is allocated. The socket is destroyed
            // here by hand because the RuntimeException is not caught by the IOException handler
            // below, and the unread body would otherwise stay in the stream.
            if (recvLength > maxFrameLen || recvLength < 0) {
                sockObj.destroy();
                throw new RuntimeException("Adjusted frame length exceeds " + maxFrameLen + ": " + recvLength);
            }

            byte[] recvBytes = new byte[recvLength];
            // readFully waits for exactly recvLength bytes. If the peer closes early it throws
            // EOFException, which is an IOException, so the socket is destroyed.
            sockObj.getDis().readFully(recvBytes);

            return recvBytes;
        } catch (IOException e) {
            sockObj.destroy();
            throw e;
        }
    }

    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    /**
     * 是否在获取上行消息、下行返回与状态报告时自动调用确认方法
     *
     * @param autoConfirm 默认为 true
     */
    public void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }


    /**
     * 设置短信拦截器
     *
     * @param interceptor 短信拦截器
     */
    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * 获取当前代理主机，不再使用
     *
     * @deprecated 不再使用，建议直接使用 {@link #getProxy()}
     */
    @Deprecated
    public HostInfo getHost() {
        // A DIRECT connection type is reported as null, so callers of this method see "no proxy"
        // rather than the direct host entry.
        if (proxyHost.getType() == HostInfo.ConnectionType.DIRECT)
            return null;
        else
            return proxyHost;
    }

    /**
     * 获取当前代理密码，不再使用
     *
     * @deprecated 不再使用，建议直接使用 {@link #getProxy()}
     */
    @Deprecated
    public String getPassword() {
        return proxyHost.getPassword();
    }

    /**
     * 获取当前代理类型，不再使用
     *
     * @deprecated 不再使用，建议直接使用 {@link #getProxy()}
     */
    @Deprecated
    public int getType() {
        // The value is the enum's ordinal, so reordering the ConnectionType constants changes what
        // this returns.
        return proxyHost.getType().ordinal();
    }

    /**
     * 获取当前代理用户名，不再使用
     *
     * @deprecated 不再使用，建议直接使用 {@link #getProxy()}
     */
    @Deprecated
    public String getUserName() {
        return proxyHost.getUsername();
    }

    /**
     * 设置代理配置（带用户信息）
     *
     * @param proxyType     代理服务器类型，值为 {@link ProxyServer#PROXY_TYPE_DIRECT}、{@link ProxyServer#PROXY_TYPE_HTTP}、{@link ProxyServer#PROXY_TYPE_SOCKS4} 与 {@link ProxyServer#PROXY_TYPE_SOCKS5} 中的一个
     * @param proxyIp       代理服务器 IP / 域名
     * @param proxyPort     代理服务器端口
     * @param proxyUserName 代理用户名
     * @param proxyPassword 代理密码
     * @see #PROXY_TYPE_DIRECT
     * @see #PROXY_TYPE_HTTP
     * @see #PROXY_TYPE_SOCKS4
     * @see #PROXY_TYPE_SOCKS5
     */
    public void setProxy(int proxyType, String proxyIp, int proxyPort, String proxyUserName, String proxyPassword) {
        // Builds a temporary HostInfo, and setProxy(HostInfo) copies its fields into the shared
        // object. The temporary one is not kept.
        HostInfo proxyHost = new HostInfo(proxyIp, proxyPort);
        // The int type is converted through HostInfo.ConnectionType.getType. The mapping from the
        // PROXY_TYPE_* values depends on that method.
        proxyHost.setType(HostInfo.ConnectionType.getType(proxyType));
        proxyHost.setUsername(proxyUserName);
        proxyHost.setPassword(proxyPassword);

        setProxy(proxyHost);
    }

    /**
     * 设置代理配置（不带用户信息）
     *
     * @param proxyType 代理服务器类型，值为 {@link ProxyServer#PROXY_TYPE_DIRECT}、{@link ProxyServer#PROXY_TYPE_HTTP}、{@link ProxyServer#PROXY_TYPE_SOCKS4} 与 {@link ProxyServer#PROXY_TYPE_SOCKS5} 中的一个
     * @param proxyIp   代理服务器 IP / 域名
     * @param proxyPort 代理服务器端口
     * @see #PROXY_TYPE_DIRECT
     * @see #PROXY_TYPE_HTTP
     * @see #PROXY_TYPE_SOCKS4
     * @see #PROXY_TYPE_SOCKS5
     */
    public void setProxy(int proxyType, String proxyIp, int proxyPort) {
        // Passes empty strings as the proxy username and password, not null.
        setProxy(proxyType, proxyIp, proxyPort, "", "");
    }

    /**
     * 通过 HostInfo 设置代理
     *
     * @param proxyType     代理服务器类型，值为 {@link ProxyServer#PROXY_TYPE_DIRECT}、{@link ProxyServer#PROXY_TYPE_HTTP}、{@link ProxyServer#PROXY_TYPE_SOCKS4} 与 {@link ProxyServer#PROXY_TYPE_SOCKS5} 中的一个
     * @param proxyHost     代理主机对象
     * @param proxyUserName 代理用户名
     * @param proxyPassword 代理密码
     * @see #PROXY_TYPE_DIRECT
     * @see #PROXY_TYPE_HTTP
     * @see #PROXY_TYPE_SOCKS4
     * @see #PROXY_TYPE_SOCKS5
     */
    public void setProxy(int proxyType, HostInfo proxyHost, String proxyUserName, String proxyPassword) {
        // Only the IP and port are taken from proxyHost. Its type, username and password are
        // replaced by the arguments.
        setProxy(proxyType, proxyHost.getIp(), proxyHost.getPort(), proxyUserName, proxyPassword);
    }


}
