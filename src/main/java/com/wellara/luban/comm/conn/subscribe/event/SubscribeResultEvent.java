/*
 * Immutable result of one subscribe or unsubscribe attempt. action says which of the two it was,
 * success and rescode give the outcome, cost is the cost figure, and subscribeId, type, ip and
 * port identify the channel and server.
 */
package com.wellara.luban.comm.conn.subscribe.event;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 某通道订阅 / 取消订阅的结果
 */
public class SubscribeResultEvent {
    public final UInt16 action;
    public final boolean success;
    public final UInt16 rescode;
    public final long cost;
    public final String subscribeId;
    public final String type;
    public final String ip;
    public final String port;

    public SubscribeResultEvent(UInt16 action, boolean success, UInt16 rescode, long cost,
                                String subscribeId, String type, String ip, String port) {
        this.action = action;
        this.success = success;
        this.rescode = rescode;
        this.cost = cost;
        this.subscribeId = subscribeId;
        this.type = type;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        // The class name is fixed text here, unlike the start events, so a subclass would still
        // print SubscribeResultEvent. ip and port are joined with a colon into one address field,
        // and a null ip prints as the text null.
        return "SubscribeResultEvent{action=" + action + ", success=" + success + ", rescode=" + rescode
                + ", cost=" + cost + ", subscribeId=" + subscribeId + ", type=" + type + ", address=" + ip + ':' + port + '}';
    }
}
