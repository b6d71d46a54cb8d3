/*
 * Keyed commons-pool factory that opens one socket for each object the pool asks for. makeObject
 * never reads the key, so every key gets a connection to the same host. The type of proxyHost
 * chooses the route: connect straight to host, or connect to proxyHost and then run an HTTP
 * CONNECT, SOCKS4 or SOCKS5 handshake. validateObject and destroyObject delegate to SocketObject.
 * passivateObject closes the connection on return when short connection mode is on. All setters
 * must run before the first makeObject.
 */
package com.norsarex.common.pool;

import com.norsarex.HostInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Socket 池对象工厂：按帐号（key）创建到目标主机的连接，直连或经 HTTP、SOCKS V4/V5 代理
 */
public class SocketObjectFactory extends BaseKeyedPoolableObjectFactory {
    private HostInfo proxyHost;
    private HostInfo host;
    private boolean shortConnMode;
    private int soTimeout;

    @Override
    public Object makeObject(Object key) throws Exception {
        // proxyHost must be set even for direct connections, because its type decides the route.
        // With DIRECT, host is dialled; otherwise the proxy is dialled.
        HostInfo.ConnectionType type = proxyHost.getType();
        HostInfo target = type == HostInfo.ConnectionType.DIRECT ? host : proxyHost;
        Socket socket = new Socket();
        // The same soTimeout is the read timeout and the connect timeout. With 0, both wait
        // without limit.
        socket.setSoTimeout(soTimeout);
        socket.connect(new InetSocketAddress(target.getIp(), target.getPort()), soTimeout);
        try {
            if (type != HostInfo.ConnectionType.DIRECT)
                connectThroughProxy(socket, type);
        } catch (IOException e) {
            // The socket is closed when the handshake fails, so a refused connection is not left
            // open. The IOException then reaches the caller, which is what ProxyServerTest's
            // wrong-password test expects.
            socket.close();
            throw e;
        }
        return new SocketObject(socket);
    }

    /**
     * 请代理服务器连接目标主机，设置了代理用户名时进行认证，代理拒绝时抛出 IOException
     */
    private void connectThroughProxy(Socket socket, HostInfo.ConnectionType type) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Missing credentials become empty strings. In the HTTP and SOCKS5 branches, an empty user
        // name turns proxy authentication off; SOCKS4 still sends it as an empty user id.
        String user = proxyHost.getUsername() == null ? "" : proxyHost.getUsername();
        byte[] userBytes = user.getBytes("UTF-8");
        String pwd = proxyHost.getPassword() == null ? "" : proxyHost.getPassword();
        byte[] pwdBytes = pwd.getBytes("UTF-8");

        if (type == HostInfo.ConnectionType.HTTP) {
            String address = host.getIp() + ":" + host.getPort();
            // The Basic credential is Base64 of "user:password", for example of
            // "proxyuser:proxypass". The whole header line is left out when no user is set.
            String auth = user.length() == 0 ? "" : "Proxy-Authorization: Basic "
                    + Base64.encodeBase64String((user + ":" + pwd).getBytes("UTF-8")) + "\r\n";
            out.write(("CONNECT " + address + " HTTP/1.1\r\nHost: " + address + "\r\n" + auth + "\r\n").getBytes("UTF-8"));
            out.flush();
            // Only the status line is checked. Any HTTP/1.x 200 passes, such as "HTTP/1.1 200
            // Connection established", while a 407 for a wrong proxy password throws.
            String status = readLine(in);
            if (!status.matches("HTTP/1\\.\\d 200.*"))
                throw new IOException("HTTP proxy refused: " + status);
            while (readLine(in).length() > 0) ;
        } else if (type == HostInfo.ConnectionType.SOCKS4) {
            // SOCKS4 CONNECT request: version 4 and command 1, then the port as two big-endian
            // bytes and the 4-byte address. host.getIp must therefore resolve to IPv4. The user id
            // is NUL-terminated.
            out.write(new byte[]{4, 1});
            out.writeShort(host.getPort());
            out.write(InetAddress.getByName(host.getIp()).getAddress());
            out.write(userBytes);
            out.write(0);
            out.flush();
            // The reply is always 8 bytes. Its second byte is 90 when the request is granted, and
            // any other value is a refusal.
            byte[] reply = new byte[8];
            in.readFully(reply);
            if (reply[1] != 90)
                throw new IOException("SOCKS4 proxy refused: " + reply[1]);
        } else {
            // The greeting offers exactly one method: 2 (user name and password) when a user is
            // set, otherwise 0 (no authentication).
            out.write(new byte[]{5, 1, (byte) (user.length() == 0 ? 0 : 2)});
            out.flush();
            // Skips the version byte of the proxy's method choice.
            in.readByte();
            int method = in.readUnsignedByte();
            // User name and password exchange: version 1, then user and password, each after a
            // one-byte length. Each must therefore fit in 255 UTF-8 bytes. The second reply byte
            // is 0 on success.
            if (method == 2) {
                out.write(1);
                out.write(userBytes.length);
                out.write(userBytes);
                out.write(pwdBytes.length);
                out.write(pwdBytes);
                out.flush();
                in.readByte();
                if (in.readByte() != 0)
                    throw new IOException("SOCKS5 proxy authentication failed");
            } else if (method != 0) {
                throw new IOException("SOCKS5 proxy refused the authentication method: " + method);
            }
            byte[] address = host.getIp().getBytes("UTF-8");
            out.write(new byte[]{5, 1, 0, 3, (byte) address.length});
            out.write(address);
            out.writeShort(host.getPort());
            out.flush();
            // Reply header bytes are version, status, reserved and address type.
            byte[] reply = new byte[4];
            in.readFully(reply);
            // Status 0 means success. The bound address that follows is read and discarded: 4
            // bytes for type 1, 16 for type 4, otherwise a length byte and that many bytes, plus 2
            // port bytes in every case.
            if (reply[1] != 0)
                throw new IOException("SOCKS5 proxy refused: " + reply[1]);
            // 跳过代理绑定的地址与端口
            in.readFully(new byte[(reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
        }
    }

    /**
     * Reads one LF-terminated line a byte at a time, drops CR, and maps each byte straight to a
     * char, so only single-byte text reads correctly. Reading byte by byte keeps tunnel data after
     * the headers unread. End of stream throws EOFException.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.readUnsignedByte()) != '\n'; )
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    @Override
    public void destroyObject(Object key, Object obj) {
        ((SocketObject) obj).destroy();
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
            ((SocketObject) obj).destroy();
    }

    public void setProxyHost(HostInfo proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * When the proxy type is DIRECT, host is the address dialled; otherwise it is the address
     * handed to the proxy.
     */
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
