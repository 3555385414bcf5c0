/*
 * Timeout event for an unsubscribe request that got no reply in time. It adds no state of its own
 * and passes timeout, type and address unchanged to the TimeoutEvent constructor.
 */
package com.wellara.luban.comm.conn.subscribe.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.util.time.TimeoutEvent;

/**
 * 取消订阅应答超时
 */
public class UnsubscribeTimeoutEvent extends TimeoutEvent {

    public UnsubscribeTimeoutEvent(long timeout, String type, ConnSocketAddress address) {
        super(timeout, type, address);
    }
}
