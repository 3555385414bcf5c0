package com.wellara.luban.comm.conn.conn.action.connect.event;

import java.util.List;

/**
 * Reported when one channel type has failed; it holds that type and the failure of each address
 * tried.
 */
public class ChannelConnectFailedEvent {
    public String channelType;
    public List<ConnectFailResult> failedRecords;

    @Override
    public String toString() {
        return "ChannelConnectFailedEvent{channelType=" + channelType + ", failedRecords=" + failedRecords + '}';
    }
}
