/*
 * Sends one two-message batch through ProxyServer, then polls submit responses, status reports and
 * replies, and finally reads the account info and business types. Every call after the send reuses
 * the same Account, so its name and password must be accepted for each call.
 */
package com.norsarex.example;

import com.norsarex.HostInfo;
import com.norsarex.MOMsg;
import com.norsarex.ProxyServer;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.MessageData;

/**
 * 示例：向网关（默认 127.0.0.1:9000 的替身网关）发送两条短信，再取回提交应答、状态报告、上行回复、帐号信息与业务类型
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The optional first argument replaces port 9000; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException before any connection is made.
        HostInfo host = new HostInfo("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        ProxyServer server = new ProxyServer(host, host, false, 5000, 2);
        Account account = new Account();
        account.setName("demo");
        account.setPassword("demo123");

        // No batch ID is set, so the pack keeps the random UUID that MTPack assigns when it is
        // built, and MTSupport writes it as the request's uuid.
        MTPack pack = new MTPack();
        pack.setBatchName("示例批次");
        pack.setBizType(1);
        for (String phone : new String[]{"13800000001", "13800000002"}) {
            MessageData msg = new MessageData();
            msg.setPhone(phone);
            msg.setContent("您好，这是一条测试短信。");
            pack.getMsgs().add(msg);
        }
        GsmsResponse resp = server.sendMessage(account, pack);
        System.out.println("send: result=" + resp.getResult() + ", batch=" + resp.getUuid());

        MTResponse[] resps = server.getResps(account, 10, 1);
        // Each poll loop checks for null before reading the length, so a null array prints nothing
        // instead of failing.
        for (int i = 0; resps != null && i < resps.length; i++)
            System.out.println("submit response: msgID=" + resps[i].getMsgID() + ", phone=" + resps[i].getPhone() + ", state=" + resps[i].getState());
        MTReport[] reports = server.getReports(account, 10, 1);
        for (int i = 0; reports != null && i < reports.length; i++)
            System.out.println("status report: msgID=" + reports[i].getMsgID() + ", phone=" + reports[i].getPhone() + ", " + reports[i].getOriginResult());
        MOMsg[] mos = server.getMOMsgs(account, 10);
        for (int i = 0; mos != null && i < mos.length; i++)
            System.out.println("reply: " + mos[i]);

        AccountInfo info = server.getAccountInfo(account);
        // The balance is held in cents, so dividing by 100.0 prints yuan: a balance of 12345
        // prints as 123.45.
        System.out.println("account: " + info.getAccount() + ", " + info.getName() + ", balance=" + info.getBalance() / 100.0);
        for (BusinessType biz : server.getBizTypes(account))
            System.out.println("business type: " + biz.getId() + " " + biz.getName());
    }
}
