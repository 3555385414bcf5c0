/*
 * Marks a handshake that ran past its timeout; it adds nothing to TimeoutEvent, and the inherited
 * toString prints this class's own name.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.util.time.TimeoutEvent;

public class HandshakeTimeoutEvent extends TimeoutEvent {
    public HandshakeTimeoutEvent(long timeout, String type, ConnSocketAddress address) {
        super(timeout, type, address);
    }
}
