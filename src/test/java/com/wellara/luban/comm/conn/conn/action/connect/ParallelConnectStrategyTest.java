/*
 * Runs ParallelConnectStrategy against a local long-connection stub with one live address and two
 * addresses whose ports were free when probed. The connection listener puts each outcome into
 * mResults, a success as Object[]{result, earlier failures}, a failure or cancel as a list, and
 * counts connect-start events, optionally cancelling the strategy from inside that event.
 * connect() installs the addresses for "tcp" in IpManager, builds a strategy that reads them back,
 * starts connectAllType for uid 7 and waits up to five seconds for the first outcome.
 */
package com.wellara.luban.comm.conn.conn.action.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.action.connect.event.*;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.*;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.facade.config.IpManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.LongConnStubServer;

@RunWith(RobolectricTestRunner.class)
public class ParallelConnectStrategyTest {
    /**
     * Outcomes of different kinds share this queue; tests tell them apart by type.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
    private final AtomicInteger mStarts = new AtomicInteger();
    private volatile boolean mCancelOnStart;
    /**
     * volatile because the listener may read these from another thread.
     */
    private volatile ParallelConnectStrategy mStrategy;
    private LongConnStubServer mStub;
    private ConnSocketAddress mLive, mDead, mDead2;
    private final Connection mConn = new Connection(new Connection.ConnectionListener() {
        public void onConnectSuccess(ConnectSuccessResult s, List<ConnectFailResult> f) { mResults.add(new Object[]{s, f}); }
        public void onConnectFailed(List<ConnectFailResult> f) { mResults.add(f); }
        public void onConnectCanceled(List<ConnectCancelResult> c) { mResults.add(c); }
        public void onUserEvent(Object e) {
            if (!(e instanceof ChannelConnectStartEvent)) return;
            mStarts.incrementAndGet();
            if (mCancelOnStart) mStrategy.cancel();
        }
    });

    @Before
    public void setUp() throws Exception {
        ConfigurationManager.setAppContext(RuntimeEnvironment.getApplication());
        mStub = new LongConnStubServer();
        // The client must use the stub's RSA public key for the handshake to succeed.
        ConfigurationManager.getConfig().getRsaManager().setPublicKey(mStub.rsaKey());
        mLive = new ConnSocketAddressV4(mStub.host(), mStub.port(), 0);
        mDead = new ConnSocketAddressV4(mStub.host(), freePort(), 0);
        mDead2 = new ConnSocketAddressV4(mStub.host(), freePort(), 0);
    }

    @After
    public void tearDown() {
        mConn.shutdown();
        mStub.close();
    }

    /**
     * Binds an ephemeral port and closes it again, leaving a port with no listener so connecting
     * to it fails.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private Object connect(ConnSocketAddress... addresses) throws Exception {
        IpManager.updateUaRemoteHost("tcp", Arrays.asList(addresses));
        // The supplier ignores max and returns whatever IpManager holds for the type.
        mStrategy = new ParallelConnectStrategy((type, max) -> IpManager.address(type));
        mStrategy.connectAllType(mConn, UInt64.of(7));
        return mResults.poll(5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void liveAddressWinsOverDeadOne() throws Exception {
        // The dead address is listed first, yet the live one must still win.
        Object[] r = (Object[]) connect(mDead, mLive);
        assertSame(mLive, ((ConnectSuccessResult) r[0]).address);
        InKeConnChannel channel = mConn.getChannelPool().find("tcp");
        // Identity check: the pooled channel holds the same address object that was configured.
        assertTrue(channel.isActive() && channel.getAddress() == mLive);
        // 先于成功到达的失败记录随成功一起回调
        for (ConnectFailResult f : (List<ConnectFailResult>) r[1]) assertSame(mDead, f.address);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void failsWithDeadEmptyOrNoNetwork() throws Exception {
        List<ConnectFailResult> failed = (List<ConnectFailResult>) connect(mDead, mDead2);
        assertEquals(2, failed.size());

        // No addresses gives a single failure with the message "empty addresses".
        failed = (List<ConnectFailResult>) connect();
        assertEquals("empty addresses", failed.get(0).exception.getMessage());

        Context app = RuntimeEnvironment.getApplication();
        // With no active network every address fails with NoNetWorkException, and the stub must
        // see no client at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        failed = (List<ConnectFailResult>) connect(mDead, mLive);
        assertEquals(2, failed.size());
        for (ConnectFailResult f : failed) assertTrue(f.exception instanceof InkeConnException.NoNetWorkException);
        assertTrue(mStub.clients.isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void cancelledOrRepeatedConnectsDoNothing() throws Exception {
        // 开始后取消：迟到的成功被关闭并记为取消，之后不再连接
        mCancelOnStart = true;
        // Cancelling inside the start event means the later success is closed and reported as a
        // cancel, so no tcp channel stays in the pool.
        List<ConnectCancelResult> cancelled = (List<ConnectCancelResult>) connect(mLive);
        assertEquals(mLive, cancelled.get(0).address);
        assertNull(mConn.getChannelPool().find("tcp"));
        mStrategy.connectAllType(mConn, UInt64.of(7));
        // The cancelled strategy starts no new attempt, so the start count stays at 1.
        assertEquals(1, mStarts.get());

        // 同类型正在连接或已有活跃通道时跳过
        mCancelOnStart = false;
        mStrategy = new ParallelConnectStrategy((type, max) -> IpManager.address(type));
        mStrategy.connect(mConn, UInt64.of(7), "tcp");
        // The second call for the same type is skipped while the first is still connecting, so
        // only one success arrives.
        mStrategy.connect(mConn, UInt64.of(7), "tcp");
        assertTrue(mResults.poll(5, TimeUnit.SECONDS) instanceof Object[]);
        // Skipped again because an active tcp channel exists, so starts total 2: one per part of
        // this test.
        mStrategy.connect(mConn, UInt64.of(7), "tcp");
        assertEquals(2, mStarts.get());
        mStrategy.connectAllType(mConn, UInt64.of(7));
        // With every type already active, connectAllType finishes at once.
        assertFalse(mStrategy.isConnectingAll());
    }
}
