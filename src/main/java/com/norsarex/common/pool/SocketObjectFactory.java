package com.norsarex.common.pool;

import com.norsarex.HostInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Socket 池对象工厂：按帐号（key）创建到目标主机的连接
 */
public class SocketObjectFactory extends BaseKeyedPoolableObjectFactory {
    private HostInfo proxyHost;
    private HostInfo host;
    private boolean shortConnMode;
    private int soTimeout;

    @Override
    public Object makeObject(Object key) throws Exception {
        Socket socket = new Socket();
        socket.setSoTimeout(soTimeout);
        socket.connect(new InetSocketAddress(host.getIp(), host.getPort()), soTimeout);
        return new SocketObject(socket);
    }

    @Override
    public void destroyObject(Object key, Object obj) {
        ((SocketObject) obj).destory();
    }

    @Override
    public boolean validateObject(Object key, Object obj) {
        return ((SocketObject) obj).isValid();
    }

    /**
     * 短连接模式下，连接只用一次，归还时关闭
     */
    @Override
    public void passivateObject(Object key, Object obj) {
        if (shortConnMode)
            ((SocketObject) obj).destory();
    }

    public void setProxyHost(HostInfo proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setHost(HostInfo host) {
        this.host = host;
    }

    public void setShortConnMode(boolean shortConnMode) {
        this.shortConnMode = shortConnMode;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
}
