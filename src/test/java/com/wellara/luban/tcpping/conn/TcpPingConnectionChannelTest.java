/*
 * Exercises TcpPingConnectionChannel against real sockets. A ping to the long-connection stub
 * returns a PING reply with a round-trip time. A refused connect and a send after close both reach
 * the callback as failures. The UInt codecs round-trip their full ranges and reject values just
 * outside them. Recorder turns the three MsgCallback methods into futures, so each test blocks
 * with a timeout instead of sleeping.
 */
package com.wellara.luban.tcpping.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellara.luban.tcpping.conn.codec.uint.UInt16;
import com.wellara.luban.tcpping.conn.codec.uint.UInt32;
import com.wellara.luban.tcpping.conn.codec.uint.UInt64;
import com.wellara.luban.tcpping.conn.codec.uint.UInt8;
import com.wellara.luban.tcpping.conn.msg.MsgCallback;
import com.wellara.luban.tcpping.conn.protocol.InkeProtocol;
import com.wellara.luban.tcpping.conn.protocol.field.Cmd;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.Test;

public class TcpPingConnectionChannelTest {

    /** 记录回调结果：sent 完成于写出，done 完成于 pong 或失败 */
    static class Recorder implements MsgCallback {
        final CompletableFuture<Boolean> sent = new CompletableFuture<>();
        final CompletableFuture<Object> done = new CompletableFuture<>();
        /**
         * -1 stays until onResponse stores a measured round trip.
         */
        long rtt = -1;

        public void onSendSuccess() { sent.complete(true); }
        /**
         * Failure completes both futures, so a waiter on either one is released, and sent reads
         * false.
         */
        public void onFailed(Throwable cause) { sent.complete(false); done.complete(cause); }
        public void onResponse(InkeProtocol response, long rttInMills) { rtt = rttInMills; done.complete(response); }
    }

    @Test
    public void pingGetsPongWithRoundTrip() throws Exception {
        // The server is closed in finally whether or not the assertions pass.
        stubserver.LongConnStubServer server = new stubserver.LongConnStubServer();
        try {
            TcpPingConnectionChannel channel = new TcpPingConnectionChannel(new InetSocketAddress("127.0.0.1", server.port()));
            Recorder r = new Recorder();
            channel.ping(r);
            assertTrue(r.sent.get(5, TimeUnit.SECONDS));
            InkeProtocol pong = (InkeProtocol) r.done.get(5, TimeUnit.SECONDS);
            assertEquals(Cmd.PING, pong.cmd);
            // A value of 0 or more shows that onResponse ran and stored the measured time.
            assertTrue(r.rtt >= 0);
            channel.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void connectAndWriteFailuresReachTheCallback() throws Exception {
        // Binds an ephemeral port and closes it at once, leaving a local port with nothing
        // listening, so the connect is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Recorder refused = new Recorder();
        new TcpPingConnectionChannel(new InetSocketAddress("127.0.0.1", closedPort)).ping(refused);
        assertNotNull(refused.done.get(5, TimeUnit.SECONDS));
        // onFailed completes sent together with done, so sent is already complete and get does not
        // block.
        assertEquals(false, refused.sent.get());

        // This server socket never accepts, yet the connect still succeeds through the backlog, so
        // the write completes with no reply.
        try (ServerSocket s = new ServerSocket(0)) {
            TcpPingConnectionChannel channel = new TcpPingConnectionChannel(new InetSocketAddress("127.0.0.1", s.getLocalPort()));
            Recorder first = new Recorder();
            channel.ping(first);
            assertTrue(first.sent.get(5, TimeUnit.SECONDS));
            channel.close();
            Recorder afterClose = new Recorder();
            channel.send(new InkeProtocol(Cmd.PING, UInt64.of(1), UInt32.of(99), new byte[0]), afterClose);
            // After close, a send fails through onFailed with ClosedChannelException instead of
            // throwing to the caller.
            assertTrue(afterClose.done.get(5, TimeUnit.SECONDS) instanceof ClosedChannelException);
        }
    }

    @Test
    public void uintsRoundTripFullRangeAndRefuseOutOfRange() {
        ByteBuf buf = Unpooled.buffer();
        // All four values go into one buffer and are read back in the same order.
        UInt8.of(200).writeToByteBuf(buf);
        UInt16.of(0xB002).writeToByteBuf(buf);
        UInt32.of(0xFFFFFFFFL).writeToByteBuf(buf);
        UInt64.of(0xFFFFFFFFFFFFFFFFL).writeToByteBuf(buf);
        assertEquals(200, UInt8.readFromByteBuf(buf).intValue());
        assertEquals(0xB002, UInt16.readFromByteBuf(buf).intValue());
        assertEquals(0xFFFFFFFFL, UInt32.readFromByteBuf(buf).longValue());
        // 0xFFFFFFFFFFFFFFFF does not fit a signed long, so longValue returns it as -1 in two's
        // complement.
        assertEquals(-1L, UInt64.readFromByteBuf(buf).longValue());
        // Each value is one past its type's maximum (256 for 8 bits, 0x10000 for 16, 2^32 for 32)
        // or is negative; UInt64 takes a long, so it has no such case here.
        Runnable[] outOfRange = {() -> UInt8.of(256), () -> UInt16.of(0x10000), () -> UInt32.of(0x100000000L), () -> UInt8.of(-1)};
        for (Runnable r : outOfRange) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
