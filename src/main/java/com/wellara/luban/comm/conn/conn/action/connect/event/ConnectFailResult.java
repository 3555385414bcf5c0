package com.wellara.luban.comm.conn.conn.action.connect.event;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

/**
 * One address attempt that failed, with its channel type, address, exception and elapsed
 * milliseconds; toString prints these fields in that order with an ms suffix, for logs such as
 * LuBanComm's failure line.
 */
public class ConnectFailResult {
    public final String type;
    public final ConnSocketAddress address;
    public final InkeConnException exception;
    public final long costTime;

    public ConnectFailResult(String type, ConnSocketAddress address, InkeConnException exception, long costTime) {
        this.type = type;
        this.address = address;
        this.exception = exception;
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        return "ConnectFailResult{" + type + ", " + address + ", " + exception + ", " + costTime + "ms}";
    }
}
