/*
 * Immutable record of how one handshake attempt ended on a given channel type and address, with
 * the server's result code, cost, uid and message.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.uint.UInt16;

public class HandshakeResultEvent {
    public final boolean success;
    public final UInt16 rescode;
    public final long cost;
    public final String type;
    public final long uid;
    public final String msg;
    public final ConnSocketAddress address;

    public HandshakeResultEvent(boolean success, UInt16 rescode, long cost, String type, long uid, String msg,
                                ConnSocketAddress address) {
        this.success = success;
        this.rescode = rescode;
        this.cost = cost;
        this.type = type;
        this.uid = uid;
        this.msg = msg;
        this.address = address;
    }

    /**
     * Prints every field except uid.
     */
    @Override
    public String toString() {
        return "HandshakeResultEvent{success=" + success + ", rescode=" + rescode + ", cost=" + cost + ", type=" + type
                + ", msg=" + msg + ", address=" + address + '}';
    }
}
