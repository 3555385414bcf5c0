/*
 * Drives ConnSubscriber against a stub connection pool and records each callback outcome in a
 * blocking queue, as "ok" or as "code message". The first test follows one subscription through
 * subscribe, then a resubscribe when the pool gains a logged-in channel, then unsubscribing twice.
 * The action helper reads the i-th subscribe frame and returns its sub_id and action. The second
 * test sets short timeouts and scripts the stub's answers to reach failures with no channel, a
 * server error, silence, and a channel that connects but never logs in.
 */
package com.wellara.luban.comm.conn.subscribe.conn;

import static org.junit.Assert.*;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.subscribe.event.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.*;

import stubserver.*;

@RunWith(RobolectricTestRunner.class)
public class ConnSubscriberTest {
    /**
     * Command values under which the stub server records and answers frames.
     */
    private static final int SUBSCRIBE = 0x4C04, LOGIN = 0x4004;
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private final Callback mCallback = new Callback() {
        public void onFail(int code, Throwable t, JSONObject data) { mResults.add(code + " " + t.getMessage()); }
        public void onSuccess(JSONObject data) { mResults.add("ok"); }
    };

    private String r() throws Exception {
        // Returns null after five seconds without a result, so the following assertion fails
        // instead of the test hanging.
        return mResults.poll(5, TimeUnit.SECONDS);
    }

    private static String action(StubConn s, int i) throws Exception {
        JSONObject b = StubConn.await(() -> s.received(SUBSCRIBE).size() > i ? new JSONObject(s.received(SUBSCRIBE).get(i).bodyText()) : null);
        return b.getString("sub_id") + ":" + b.get("action");
    }

    @Test
    public void subscribeResubscribeUnsubscribe() throws Exception {
        try (StubConn s = new StubConn(null)) {
            InKeConnChannel ch = s.login();
            ConnSubscriber sub = new ConnSubscriber("room");
            sub.subscribe(s.conn, mCallback);
            assertEquals("ok", r());
            // Action 1 marks a subscribe; the later frames show 3 for the resubscribe and 2 for
            // the unsubscribe.
            assertEquals("room:1", action(s, 0));
            // The success event is polled for; once it is seen, StartSubscribeEvent is expected in
            // the same list.
            StubConn.await(() -> s.events.stream().anyMatch(e -> e instanceof SubscribeResultEvent && ((SubscribeResultEvent) e).success));
            assertTrue(s.events.stream().anyMatch(e -> e instanceof StartSubscribeEvent));
            // 新加入连接池的通道登录后重新订阅
            s.stub.dropConnections();
            // loggedIn puts a logged-in channel back into the pool after the drop, and that login
            // triggers the resubscribe frame checked next.
            s.loggedIn(ch);
            assertEquals("room:3", action(s, 1));
            sub.unsubscribe(mCallback);
            assertEquals("ok", r());
            assertEquals("room:2", action(s, 2));
            sub.unsubscribe(mCallback);
            // With nothing subscribed, a second unsubscribe fails at once with code -1 and sends
            // no frame.
            assertEquals("-1 no subscribe", r());
        }
    }

    @Test
    public void failures() throws Exception {
        // A 300 ms subscribe limit makes the silent-stub cases below end quickly.
        ConfigurationManager.getConfig().setSubscribeTimeoutInMills(300);
        ConfigurationManager.getConfig().setHandshakeTimeoutInMills(5000);
        try (StubConn s = new StubConn(null)) {
            ConnSubscriber sub = new ConnSubscriber("a");
            sub.subscribe(s.conn, mCallback);
            // Before any login the pool has no usable channel, and subscribe fails with code 2002.
            assertTrue(r().startsWith("2002 "));
            InKeConnChannel ch = s.login();
            // 每个通道都失败才失败，消息带各通道的码：服务端失败码 3002，超时 1001
            s.stub.answer(SUBSCRIBE, 500);
            sub.subscribe(s.conn, mCallback);
            // The overall code is -1, and the message opens with a bracketed list of per-channel
            // codes.
            assertTrue(r().matches("-1 \\[code=3002.*"));
            // SILENT makes the stub send no reply, so the 300 ms limit expires and gives
            // per-channel code 1001 and a SubscribeTimeoutEvent.
            s.stub.answer(SUBSCRIBE, LongConnStubServer.SILENT);
            sub.subscribe(s.conn, mCallback);
            assertTrue(r().matches("-1 \\[code=1001.*"));
            StubConn.await(() -> s.events.stream().anyMatch(e -> e instanceof SubscribeTimeoutEvent));
            // 取消订阅超时也算失败
            sub.unsubscribe(mCallback);
            // The stub is still silent, so the unsubscribe frame also times out.
            assertEquals("-1 has channel unsubscribe failed, retry later...", r());
            sub.subscribe(s.conn, mCallback);
            assertTrue(r().matches("-1 \\[code=1001.*"));
            // 通道已连上但未登录：取消订阅算失败；订阅等登录，登录前通道关闭则失败
            s.stub.answer(LOGIN, LongConnStubServer.SILENT);
            s.stub.dropConnections();
            // Login is silent, so this channel connects but never finishes logging in.
            InKeConnChannel unlogged = s.loggedIn(ch, true);
            sub.unsubscribe(mCallback);
            assertEquals("-1 has channel unsubscribe failed, retry later...", r());
            sub.subscribe(s.conn, mCallback);
            unlogged.close();
            // Closing the channel before login ends the waiting subscribe, reporting per-channel
            // code -1.
            assertTrue(r().matches("-1 \\[code=-1.*"));
        }
    }
}
