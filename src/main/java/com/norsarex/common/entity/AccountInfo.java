/*
 * Holds the account details the gateway reports: login name, display name, identifier, signature
 * text, business type names and balance.
 */
package com.norsarex.common.entity;

/**
 * 帐号信息
 */
public class AccountInfo {
    private String account; // 帐号
    private String name; // 名称
    private String identify; // 标识
    private String userBrief; // 签名
    /**
     * This field has no initializer, so it stays null until it is set.
     */
    private String[] bizNames; // 业务类型名称
    /**
     * Kept in cents as a long, so 12345 means 123.45 yuan; Example divides by 100.0 for display.
     */
    private long balance; // 余额（单位：分）

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String getUserBrief() {
        return userBrief;
    }

    public void setUserBrief(String userBrief) {
        this.userBrief = userBrief;
    }

    public String[] getBizNames() {
        return bizNames;
    }

    public void setBizNames(String[] bizNames) {
        this.bizNames = bizNames;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }
}
