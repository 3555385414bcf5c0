/*
 * Immutable record of which channel closed, given by its id and type (for InKeConnChannel, an id
 * such as tcp-3 and type tcp).
 */
package com.wellara.luban.comm.conn.channel.status.event;

public class InKeChannelCloseEvent {
    public final String channelId;
    public final String type;

    public InKeChannelCloseEvent(String channelId, String type) {
        this.channelId = channelId;
        this.type = type;
    }

    @Override
    public String toString() {
        return "InKeChannelCloseEvent{channelId=" + channelId + ", type=" + type + '}';
    }
}
