package com.wellara.luban.comm.conn.conn.action.connect.event;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

import java.util.List;

/**
 * Reported when connecting a channel type begins; it holds that type and the addresses to be
 * tried.
 */
public class ChannelConnectStartEvent {
    public String channelType;
    public List<ConnSocketAddress> addresses;

    @Override
    public String toString() {
        return "ChannelConnectStartEvent{channelType=" + channelType + ", addresses=" + addresses + '}';
    }
}
