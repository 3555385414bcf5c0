package com.wellara.luban.comm.conn.conn.action.connect.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

/**
 * One address attempt that was cancelled, with its channel type, address, reason and elapsed
 * milliseconds; InKeConnChannel gives the reason closed while connecting when close interrupts
 * open.
 */
public class ConnectCancelResult {
    public final String type;
    public final ConnSocketAddress address;
    public final String cause;
    public final long costTime;

    public ConnectCancelResult(String type, ConnSocketAddress address, String cause, long costTime) {
        this.type = type;
        this.address = address;
        this.cause = cause;
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        return "ConnectCancelResult{" + type + ", " + address + ", " + cause + ", " + costTime + "ms}";
    }
}
