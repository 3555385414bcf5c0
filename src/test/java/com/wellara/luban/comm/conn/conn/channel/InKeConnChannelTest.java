/*
 * Tests one InKeConnChannel against a stub server: handshake and RC4 session key, login, a packet
 * closed before dispatch, retries with backoff, timeout and error events, and server-requested
 * re-handshakes. channel() connects to the stub as uid 42 with sequence numbers from mSeq and
 * sends user events, login results and open failures into mEvents. await() takes events in order
 * and discards those that do not match, waiting up to five seconds for each. setUp sets an 800 ms
 * handshake timeout, which the silent-server test expects back.
 */
package com.wellara.luban.comm.conn.conn.channel;

import static org.junit.Assert.*;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.channel.InKeChannelInterface;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.Handshake;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.*;
import com.wellara.luban.comm.conn.conn.channel.action.login.event.LoginResultEvent;
import com.wellara.luban.comm.conn.conn.channel.status.InKeConnChannelStatusObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.crypto.Rc4Manager;
import com.wellara.luban.comm.conn.core.uint.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import stubserver.LongConnStubServer;

@RunWith(RobolectricTestRunner.class)
public class InKeConnChannelTest {
    /**
     * Command numbers of handshake and login frames, as used with the stub's received and answer.
     */
    private static final int HANDSHAKE = 0x4003, LOGIN = 0x4004;
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private final AtomicLong mSeq = new AtomicLong();
    private LongConnStubServer mStub;

    @Before
    public void setUp() throws Exception {
        ConfigurationManager.setAppContext(RuntimeEnvironment.getApplication());
        ConfigurationManager.getConfig().setHandshakeTimeoutInMills(800);
        mStub = new LongConnStubServer();
        ConfigurationManager.getConfig().getRsaManager().setPublicKey(mStub.rsaKey());
    }

    @After
    public void tearDown() {
        mStub.close();
    }

    private InKeConnChannel channel(boolean open) {
        InKeConnChannel ch = new InKeConnChannel(ConfigurationManager.getConfig(),
                new ConnSocketAddressV4(mStub.host(), mStub.port(), 0), UInt64.of(42), 1, () -> UInt32.of(mSeq.incrementAndGet()));
        ch.registerStatusObserver(new InKeConnChannelStatusObserver() {
            public void onUserEvent(Object e) { mEvents.add(e); }
            public void onLoginSuccess(LoginResultEvent e) { mEvents.add(e); }
        });
        if (open) ch.open(new InKeChannelInterface.ConnectCallback() {
            public void onSuccess(long t) { }
            public void onFailed(long t, Exception e) { mEvents.add(e); }
            public void onCancel(long t, String c) { }
        });
        return ch;
    }

    private Object await(Predicate<Object> p) throws InterruptedException {
        // Non-matching events are dropped; only five seconds without any event ends the wait.
        for (Object e; (e = mEvents.poll(5, TimeUnit.SECONDS)) != null; ) if (p.test(e)) return e;
        throw new AssertionError("event not seen");
    }

    private Object loggedIn() throws InterruptedException {
        return await(e -> e instanceof LoginResultEvent && ((LoginResultEvent) e).success);
    }

    @Test
    public void handshakeSetsRc4SessionKey() throws Exception {
        InKeConnChannel ch = channel(true);
        assertTrue(((HandshakeResultEvent) await(e -> e instanceof HandshakeResultEvent)).success);
        loggedIn();
        LongConnStubServer.Frame login = mStub.received(LOGIN).get(0);
        // 登录包体在线上是密文，服务端用下发的会话密钥解出 uid
        assertFalse(Arrays.equals(login.raw, login.body));
        assertEquals(42, new JSONObject(login.bodyText()).getLong("uid"));
        ch.close();
    }

    @Test
    public void loginFollowsHandshake() throws Exception {
        InKeConnChannel ch = channel(true);
        assertEquals(42, ((LoginResultEvent) loggedIn()).uid);
        assertTrue(ch.isLoginSuccess());
        assertEquals(42, mStub.clients.get(0).loginUid);
        ch.close();
        // Closing clears both the active and the logged-in state.
        assertFalse(ch.isActive() || ch.isLoginSuccess());
    }

    @Test
    public void packetReadAfterCloseIsDropped() throws Exception {
        InKeConnChannel ch = channel(true);
        loggedIn();
        // 包已读出、尚未分发时通道被关闭（如切换用户）：不再当作推送分发
        ch.setRc4Manager(new Rc4Manager(mStub.clients.get(0).sessionKey) {
            public byte[] decrypt(UInt16 cmd, byte[] body) {
                byte[] b = super.decrypt(cmd, body);
                if (new String(b).contains("uid")) ch.close();
                return b;
            }
        });
        // 读线程可能已带着旧密钥在读：第一个推送分发之后，下一次读取必用上面的密钥
        mStub.push(null, "{}");
        await(e -> e instanceof InKeConnPacket);
        mStub.push(null, "{\"uid\":42}");
        // The packet read during close must not be dispatched within one second.
        assertNull(mEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void failedHandshakeIsRetriedWithBackoff() throws Exception {
        // 未打开的通道发送失败：每次失败都上报，重试间隔 400、600、900 ms
        Handshake hs = Handshake.attach(channel(false));
        hs.handshake();
        long[] at = new long[4];
        for (int i = 0; i < 4; i++) {
            assertFalse(((HandshakeResultEvent) await(e -> e instanceof HandshakeResultEvent)).success);
            at[i] = System.nanoTime() / 1_000_000;
        }
        hs.detach();
        // Minimum gaps are 400 × 1.5^(i−1) minus 50 ms of slack: 350, 550 and 850 ms for i = 1, 2,
        // 3.
        for (int i = 1; i < 4; i++) assertTrue(at[i] - at[i - 1] >= 400 * Math.pow(1.5, i - 1) - 50);

        // 服务端返回失败码：上报后重试，恢复后握手、登录成功
        mStub.answer(HANDSHAKE, 500);
        channel(true);
        assertEquals(500, ((HandshakeResultEvent) await(e -> e instanceof HandshakeResultEvent)).rescode.intValue());
        mStub.answer(HANDSHAKE, 0);
        loggedIn();
    }

    @Test
    public void silentServerAndBadKeyBody() throws Exception {
        // The stub never answers the handshake, so the configured 800 ms timeout fires.
        mStub.answer(HANDSHAKE, LongConnStubServer.SILENT);
        channel(true);
        assertEquals(800, ((HandshakeTimeoutEvent) await(e -> e instanceof HandshakeTimeoutEvent)).timeout);

        mStub.answer(HANDSHAKE, 0);
        // With true the handshake reply must produce a HandshakeErrorEvent for the "tcp" type.
        mStub.expireRsaKey(true);
        channel(true);
        assertEquals("tcp", ((HandshakeErrorEvent) await(e -> e instanceof HandshakeErrorEvent)).type);
    }

    @Test
    public void serverAsksForNewHandshake() throws Exception {
        // RSA 公钥过期：保存新公钥后重新握手
        mStub.expireRsaKey(false);
        channel(true).getId();
        loggedIn();
        // The new key is stored as public id 2, and the stub saw two handshakes.
        assertEquals(2, ConfigurationManager.getConfig().getRsaManager().getPublicKey().publicId);
        assertEquals(2, mStub.received(HANDSHAKE).size());

        for (UInt16 code : Arrays.asList(ResCode.RE_HANDSHAKE, ResCode.RC4_KEY_EXPIRED)) {
            mStub.received.clear();
            mStub.answer(LOGIN, code.intValue());
            channel(true);
            // The predicate checks stub state, not the event, so any event after the second
            // handshake ends the wait.
            await(e -> mStub.received(HANDSHAKE).size() >= 2);
            // Login is answered normally again so the channel can log in after re-handshaking.
            mStub.answer(LOGIN, 0);
            loggedIn();
        }
    }
}
