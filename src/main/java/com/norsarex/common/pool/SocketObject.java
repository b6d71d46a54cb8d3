/*
 * Wraps one pooled socket and the data streams built on it once, in the constructor. It tracks a
 * login flag that callers set, and a destroyed flag. The connection counts as usable only while
 * neither destroy nor an outside close has happened.
 */
package com.norsarex.common.pool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 池中的一个 Socket 连接及其登录状态
 */
public class SocketObject {
    private final Socket socket;
    private final DataInputStream dis;
    private final DataOutputStream dos;
    /**
     * This class never changes it, so a new object starts as not logged in and callers set it
     * after a successful login.
     */
    private boolean login;
    private boolean destroyed;

    public SocketObject(Socket socket) throws IOException {
        this.socket = socket;
        this.dis = new DataInputStream(socket.getInputStream());
        this.dos = new DataOutputStream(socket.getOutputStream());
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public DataInputStream getDis() {
        return dis;
    }

    public DataOutputStream getDos() {
        return dos;
    }

    /**
     * 连接是否仍可使用
     */
    public boolean isValid() {
        return !destroyed && !socket.isClosed();
    }

    /**
     * 关闭连接，此后不再使用
     */
    public void destroy() {
        // The flag is set before closing, so isValid turns false even if close throws. Close
        // errors are swallowed, so destroy itself never throws.
        destroyed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // 已关闭
        }
    }
}
