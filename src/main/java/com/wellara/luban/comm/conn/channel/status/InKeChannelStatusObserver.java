/*
 * Told when a channel closes; InKeConnChannel calls it once per channel, after failing the pending
 * requests.
 */
package com.wellara.luban.comm.conn.channel.status;

import com.wellara.luban.comm.conn.channel.status.event.InKeChannelCloseEvent;

public interface InKeChannelStatusObserver {
    void onChannelClose(InKeChannelCloseEvent event);
}
