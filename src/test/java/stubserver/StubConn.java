/*
 * Test fixture that starts a LongConnStubServer, points the connection library at it and builds
 * one Connection on top. The app context, the stub's public key and its host and port as the tcp
 * remote host are set before the Connection is made. login() connects with uid 7, then polls the
 * channel pool through await until a tcp channel reports login success. received keeps only this
 * connection's frames, and close shuts the connection down before the stub.
 */
package stubserver;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.facade.config.IpManager;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.util.*;
import java.util.concurrent.*;

/** 测试用：桩服务（地址、公钥已配置）和一个连接；监听者为空时事件记入 events */
public class StubConn implements Closeable {
    public final LongConnStubServer stub = new LongConnStubServer();
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final Connection conn;

    public StubConn(Connection.ConnectionListener listener) throws Exception {
        ConfigurationManager.setAppContext(RuntimeEnvironment.getApplication());
        ConfigurationManager.getConfig().getRsaManager().setPublicKey(stub.rsaKey());
        IpManager.updateUaRemoteHost("tcp", Collections.singletonList(new ConnSocketAddressV4(stub.host(), stub.port(), 0)));
        // With no listener given, user events go into events, a CopyOnWriteArrayList, so a test
        // can read it while the connection is still adding to it.
        conn = new Connection(listener != null ? listener : new Connection.ConnectionListener() {
            public void onUserEvent(Object e) { events.add(e); }
        });
    }

    /** 用 uid 连接并等到 tcp 通道登录 */
    public InKeConnChannel login() throws Exception {
        conn.connect(UInt64.of(7));
        return loggedIn(null);
    }

    /** 等到池中有不同于 old 的 tcp 通道登录（any 时连上即可） */
    public InKeConnChannel loggedIn(InKeConnChannel old, boolean... any) throws Exception {
        return await(() -> {
            InKeConnChannel c = conn.getChannelPool().find("tcp");
            // The identity check skips the channel passed as old, so after a reconnect this waits
            // for the replacement channel. When any is passed, only its length counts, not its
            // values, and an active channel is enough instead of a logged-in one.
            return c != null && c != old && (any.length > 0 ? c.isActive() : c.isLoginSuccess()) ? c : null;
        });
    }

    /** 本连接（uid 7）发来的包；应用的长连接也可能连着桩服务 */
    public List<LongConnStubServer.Frame> received(int cmd) {
        List<LongConnStubServer.Frame> l = stub.received(cmd);
        l.removeIf(f -> f.uid != 7);
        return l;
    }

    /**
     * Calls c up to 100 times with a 50 ms sleep between calls, about 5 s in all, and returns the
     * first result that is neither null nor Boolean.FALSE. A Callable<Boolean> therefore waits for
     * true, and any other non-null object counts as found.
     */
    public static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        throw new AssertionError("timed out");
    }

    @Override
    public void close() {
        conn.shutdown();
        stub.close();
    }
}
