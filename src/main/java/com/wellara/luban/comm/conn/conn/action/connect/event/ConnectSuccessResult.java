package com.wellara.luban.comm.conn.conn.action.connect.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

/**
 * One address attempt that succeeded, with its channel type, address and elapsed milliseconds;
 * LuBanComm logs it together with the failures that came before it.
 */
public class ConnectSuccessResult {
    public final String type;
    public final ConnSocketAddress address;
    public final long costTime;

    public ConnectSuccessResult(String type, ConnSocketAddress address, long costTime) {
        this.type = type;
        this.address = address;
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        return "ConnectSuccessResult{" + type + ", " + address + ", " + costTime + "ms}";
    }
}
