/*
 * Immutable record of one login attempt's outcome: success flag, server result code, cost, channel
 * type, uid and address, all set once in the constructor.
 */
package com.wellara.luban.comm.conn.conn.channel.action.login.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.uint.UInt16;

public class LoginResultEvent {
    public final boolean success;
    public final UInt16 rescode;
    public final long cost;
    public final String type;
    public final long uid;
    public final ConnSocketAddress address;

    public LoginResultEvent(boolean success, UInt16 rescode, long cost, String type, long uid, ConnSocketAddress address) {
        this.success = success;
        this.rescode = rescode;
        this.cost = cost;
        this.type = type;
        this.uid = uid;
        this.address = address;
    }

    @Override
    public String toString() {
        return "LoginResultEvent{success=" + success + ", rescode=" + rescode + ", cost=" + cost + ", type=" + type
                + ", uid=" + uid + ", address=" + address + '}';
    }
}
