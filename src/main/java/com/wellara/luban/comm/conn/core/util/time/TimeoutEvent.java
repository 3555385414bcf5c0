/*
 * Plain immutable event naming the timeout value, the channel type and the address; subclasses
 * change only the name that toString prints.
 */
package com.wellara.luban.comm.conn.core.util.time;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

/**
 * 某类型通道上的请求超时
 */
public class TimeoutEvent {
    public final long timeout;
    public final String type;
    public final ConnSocketAddress address;

    public TimeoutEvent(long timeout, String type, ConnSocketAddress address) {
        this.timeout = timeout;
        this.type = type;
        this.address = address;
    }

    @Override
    public String toString() {
        // getSimpleName reports the runtime subclass, e.g. "HandshakeTimeoutEvent{timeout=...".
        return getClass().getSimpleName() + "{timeout=" + timeout + ", type=" + type + ", address=" + address + '}';
    }
}
