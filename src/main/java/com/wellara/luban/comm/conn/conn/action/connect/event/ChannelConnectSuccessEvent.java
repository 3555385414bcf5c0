package com.wellara.luban.comm.conn.conn.action.connect.event;

import java.util.List;

/**
 * Reported when a channel type connects; it holds the address that succeeded and any addresses
 * that failed before it.
 */
public class ChannelConnectSuccessEvent {
    public String channelType;
    public ConnectSuccessResult successRecord;
    public List<ConnectFailResult> failedRecords;

    @Override
    public String toString() {
        return "ChannelConnectSuccessEvent{channelType=" + channelType + ", successRecord=" + successRecord
                + ", failedRecords=" + failedRecords + '}';
    }
}
