/*
 * Holds the credentials passed to every gateway call: a name and password for the login fields,
 * and an optional Base64 private key for key-based login.
 */
package com.norsarex.common.entity;

/**
 * 网关帐号
 */
public class Account {
    private String name; // 帐号
    private String password; // 密码
    private String privateKey; // 私钥（Base64 编码的 PKCS#8），密钥登录时使用

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
