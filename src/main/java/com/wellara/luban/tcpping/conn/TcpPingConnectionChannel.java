/*
 * Measures round-trip time to one server over TCP. ping connects on first use; send then stores a
 * Pending entry keyed by seq and writes a PING frame. When a frame with that seq comes back,
 * ResponseHandler removes the entry and reports the elapsed milliseconds. A single-thread Netty
 * event loop runs the connection, the codecs and the response handling. Pending entries are
 * touched both from the caller's thread and from that loop, which is why the map is concurrent.
 */
package com.wellara.luban.tcpping.conn;

import com.wellara.luban.tcpping.conn.codec.uint.UInt32;
import com.wellara.luban.tcpping.conn.codec.uint.UInt64;
import com.wellara.luban.tcpping.conn.msg.MsgCallback;
import com.wellara.luban.tcpping.conn.protocol.InkeProtocol;
import com.wellara.luban.tcpping.conn.protocol.field.Cmd;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 基于 Netty 的 TCP ping 通道：连接服务器地址，发送 PING，按 seq 匹配 pong 计算往返时间
 */
public class TcpPingConnectionChannel {
    private final InetSocketAddress mAddress;
    /**
     * A single I/O thread, so the connect listener, the encoder, the decoder and ResponseHandler
     * all run on it one after another.
     */
    private final EventLoopGroup mGroup = new NioEventLoopGroup(1);
    /**
     * Sequence numbers start at 1, because incrementAndGet runs on 0, and then grow with each
     * ping, so every in-flight ping gets its own key in mPending.
     */
    private final AtomicLong mSeq = new AtomicLong();
    private final Map<Long, Pending> mPending = new ConcurrentHashMap<>();
    /**
     * volatile because the connect listener writes it on the event-loop thread, while ping and
     * close read it on the caller's thread.
     */
    private volatile Channel mChannel;

    private static final class Pending {
        final long timestamp;
        final MsgCallback callback;

        Pending(long timestamp, MsgCallback callback) {
            this.timestamp = timestamp;
            this.callback = callback;
        }
    }

    public TcpPingConnectionChannel(InetSocketAddress address) {
        mAddress = address;
    }

    /**
     * 连接（尚未连接时）后发送一个 PING；连接失败时回调 onFailed
     */
    public void ping(MsgCallback callback) {
        Channel channel = mChannel;
        // An open channel is reused. A channel that was closed or dropped fails isActive, so a
        // fresh connection is made.
        if (channel != null && channel.isActive()) {
            send(new InkeProtocol(Cmd.PING, UInt64.of(0), UInt32.of(mSeq.incrementAndGet()), new byte[0]), callback);
            return;
        }
        new Bootstrap().group(mGroup).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new Encoder(), new Decoder(), new ResponseHandler());
                    }
                })
                .connect(mAddress).addListener((ChannelFuture future) -> {
                    // On success the channel is stored and ping runs again, now taking the send
                    // branch. On failure onFailed is called and no frame is sent.
                    if (future.isSuccess()) {
                        mChannel = future.channel();
                        ping(callback);
                    } else {
                        callback.onFailed(future.cause());
                    }
                });
    }

    public void send(InkeProtocol protocol, MsgCallback callback) {
        // Taken before the entry is stored and the write starts, so the reported rtt includes
        // write time. For example, a ping sent at 1000 ms whose reply is read at 1042 ms reports
        // 42.
        long timestamp = System.currentTimeMillis();
        // The entry is registered before the write, so even a very fast reply finds it.
        mPending.put(protocol.seq.longValue(), new Pending(timestamp, callback));
        mChannel.writeAndFlush(protocol).addListener(new SendCompletionListener(this, timestamp, protocol, callback));
    }

    /**
     * Takes a finished write. On success it only reports onSendSuccess and keeps the entry for the
     * reply. On failure it drops the entry, so a late reply with that seq is ignored, and then
     * reports onFailed.
     */
    public void onSendComplete(long timestamp, InkeProtocol protocol, MsgCallback callback,
                               ChannelFuture future) {
        if (future.isSuccess()) {
            callback.onSendSuccess();
        } else {
            mPending.remove(protocol.seq.longValue());
            callback.onFailed(future.cause());
        }
    }

    public void close() {
        Channel channel = mChannel;
        if (channel != null) {
            // Blocks until the close completes and does not react to interrupts. mChannel keeps
            // the closed channel, so a later ping fails isActive and reconnects.
            channel.close().syncUninterruptibly();
        }
    }

    private static final class Encoder extends MessageToByteEncoder<InkeProtocol> {
        @Override
        protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, ByteBuf out) {
            msg.encode(out);
        }
    }

    private static final class Decoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            InkeProtocol protocol;
            // Loops so that several frames arriving in one read are all passed on. decode returns
            // null on a partial frame and leaves its bytes for the next read.
            while ((protocol = InkeProtocol.decode(in)) != null) {
                out.add(protocol);
            }
        }
    }

    private final class ResponseHandler extends SimpleChannelInboundHandler<InkeProtocol> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
            // A reply with no matching entry is dropped silently. This covers a seq already
            // answered, one whose write failed, and any unknown seq.
            Pending pending = mPending.remove(msg.seq.longValue());
            if (pending != null) {
                pending.callback.onResponse(msg, System.currentTimeMillis() - pending.timestamp);
            }
        }
    }
}
