/*
 * Describes one endpoint to connect to: its address and port, whether it is reached directly or
 * through an HTTP, SOCKS4 or SOCKS5 proxy, and optional proxy credentials.
 */
package com.norsarex;

/**
 * 主机信息：网关、接入机或代理服务器的地址、端口，以及代理类型与代理用户信息
 */
public class HostInfo {
    /**
     * 连接方式，顺序与 ProxyServer.PROXY_TYPE_* 一致
     */
    public enum ConnectionType {
        DIRECT, HTTP, SOCKS4, SOCKS5;

        /**
         * Maps an int to the constant at that ordinal, so 0 gives DIRECT and 3 gives SOCKS5;
         * reordering the constants changes this mapping, and a value outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ConnectionType getType(int type) {
            return values()[type];
        }
    }

    private String ip;
    private int port;
    /**
     * Defaults to DIRECT, so a host built with only an ip and a port connects without a proxy and
     * leaves username and password null.
     */
    private ConnectionType type = ConnectionType.DIRECT;
    private String username;
    private String password;

    public HostInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
