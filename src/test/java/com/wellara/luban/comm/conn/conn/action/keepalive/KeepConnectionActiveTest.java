/*
 * Logs in through a stub connection whose listener records the thread of each connect-start event,
 * then loses the channel several ways and checks a new logged-in channel follows each time: server
 * drop, timeout event and handshake error. After the stub stops, it checks periodic retries on the
 * scheduler thread, an immediate check on the main thread when an activity comes to the
 * foreground, and that nothing is started after shutdown.
 */
package com.wellara.luban.comm.conn.conn.action.keepalive;

import static org.junit.Assert.*;

import android.app.Activity;

import com.inf.utils.iklifecycle.IKLifecycleMonitor;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectStartEvent;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeErrorEvent;
import com.wellara.luban.comm.conn.core.util.time.TimeoutEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubConn;

@RunWith(RobolectricTestRunner.class)
public class KeepConnectionActiveTest {
    // 连接开始事件发生的线程
    private final List<Thread> mStarts = new CopyOnWriteArrayList<>();

    @Test
    public void reconnectsLostChannels() throws Exception {
        try (StubConn s = new StubConn(new Connection.ConnectionListener() {
            public void onUserEvent(Object e) { if (e instanceof ChannelConnectStartEvent) mStarts.add(Thread.currentThread()); }
        })) {
            InKeConnChannel ch = s.login();
            // 服务端断开：关闭事件触发检查并重连
            s.stub.dropConnections();
            ch = s.loggedIn(ch);
            // 超时 / 握手错误：取出池中通道、关闭并重连该类型
            for (Object e : Arrays.asList(new TimeoutEvent(1, "tcp", ch.getAddress()), new HandshakeErrorEvent("tcp", new Exception()))) {
                InKeConnChannel old = ch;
                // The event is dispatched on the old channel, which must end up closed before a
                // new channel logs in.
                old.dispatchUserEvent(e);
                assertFalse(old.isActive());
                ch = s.loggedIn(old);
            }

            // 服务端停了：每秒带 uid 重连；回到前台立即检查（在主线程）
            s.stub.close();
            // The thread name prefix tells the periodic retry apart from checks run on the main
            // thread.
            StubConn.await(() -> mStarts.stream().anyMatch(t -> t.getName().startsWith("luban-conn-scheduler")));
            // Only after the lifecycle monitor is initialised does starting an activity count as
            // coming to the foreground.
            IKLifecycleMonitor.getInstance().init(RuntimeEnvironment.getApplication());
            mStarts.clear();
            Robolectric.buildActivity(Activity.class).setup();
            assertTrue(mStarts.contains(Thread.currentThread()));

            // 关闭连接后不再检查
            s.conn.shutdown();
            mStarts.clear();
            // 1300 ms is longer than the one-second retry interval, so any remaining check would
            // have shown up.
            Thread.sleep(1300);
            assertTrue(mStarts.isEmpty());
        }
    }
}
