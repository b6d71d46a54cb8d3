/*
 * One page of tickets: tickets holds only this page while total counts all tickets, so
 * tickets.size() can be smaller than total; tickets stays null until it is set.
 */
package com.norsarex.common.entity;

import java.util.List;

/**
 * 话单分页信息
 */
public class TicketInfo {
    private int total; // 总数
    private boolean flag; // 是否已全部返回
    private List<Ticket> tickets; // 话单

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }
}
