/*
 * Forwards the outcome of a Netty write to the sending channel, together with the timestamp,
 * protocol message and callback captured when the write began.
 */
package com.wellara.luban.tcpping.conn;

import com.wellara.luban.tcpping.conn.msg.MsgCallback;
import com.wellara.luban.tcpping.conn.protocol.InkeProtocol;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class SendCompletionListener implements ChannelFutureListener {
    private final InkeProtocol protocol;

    private final TcpPingConnectionChannel channel;
    private final long timestamp;

    private final MsgCallback callback;

    public SendCompletionListener(TcpPingConnectionChannel channel, long timestamp, InkeProtocol protocol, MsgCallback callback) {

        this.channel = channel;
        this.timestamp = timestamp;
        this.protocol = protocol;
        this.callback = callback;
    }

    @Override
    public final void operationComplete(ChannelFuture future) throws Exception {
        // Runs once the write future completes, whether it succeeded or failed; the channel reads
        // the outcome from the future.
        this.channel.onSendComplete(this.timestamp, this.protocol, this.callback, future);
    }
}
