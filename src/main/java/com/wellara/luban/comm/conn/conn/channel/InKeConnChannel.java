/*
 * A single TCP channel to one address for one uid. open blocks until the socket connects, starts a
 * read loop on an IO pool thread, reports success, then starts the handshake; a successful
 * handshake triggers login automatically. Each inbound packet goes first to the handshake, then to
 * the pending request with the same seq, and otherwise is treated as a push: QoS-tagged pushes are
 * acked per level, then dispatched as user events. Writes encode with the current RC4 manager and
 * are serialized on the output stream. close runs once, stopping acks, closing the socket, failing
 * pending requests and notifying observers.
 */
package com.wellara.luban.comm.conn.conn.channel;

import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.channel.InKeChannelInterface;
import com.wellara.luban.comm.conn.channel.msg.callback.InKeChannelResponseCallback;
import com.wellara.luban.comm.conn.channel.msg.callback.InKeChannelSendCallback;
import com.wellara.luban.comm.conn.channel.status.InKeChannelStatusObserver;
import com.wellara.luban.comm.conn.channel.status.event.InKeChannelCloseEvent;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.Handshake;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeResultEvent;
import com.wellara.luban.comm.conn.conn.channel.action.login.event.LoginResultEvent;
import com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.ack.QosMsgAck;
import com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.conn.channel.status.InKeConnChannelStatusObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.crypto.Rc4Manager;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * TCP 长连接通道：打开即连接 socket，随后握手（RC4 会话密钥）并用 uid 登录；
 * 入站包先交给握手观察，再匹配等待应答的请求
 */
public class InKeConnChannel implements InKeChannelInterface {

    private static final String TAG = "InKeConnChannel";
    /**
     * Both the channel type and the prefix of every channel id.
     */
    public static final String TYPE_TCP = "tcp";
    /**
     * Upper bound on how long open blocks in socket connect.
     */
    private static final int CONNECT_TIMEOUT_IN_MILLS = 10_000;
    /**
     * Shared across all channels in the process, so ids run tcp-1, tcp-2 and so on.
     */
    private static final AtomicInteger sIdGen = new AtomicInteger();
    /** 发送失败码（握手把它当作 rescode 上报，须为非负 16 位数） */
    private static final int ERROR_NOT_ACTIVE = 2001;
    /**
     * Reported when writing to the socket throws; the channel then closes.
     */
    private static final int ERROR_WRITE = 2003;

    private final ConnectionConfiguration mConfig;
    private final ConnSocketAddress mAddress;
    private final UInt64 mUid;
    private final int mProtocolVersion;
    private final Supplier<UInt32> mSeqSupplier;
    private final String mId;
    private final List<InKeChannelStatusObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * Requests awaiting a response, keyed by seq; an entry leaves on a response, a timeout, a
     * write failure or close.
     */
    private final Map<Long, InKeChannelResponseCallback> mPending = new ConcurrentHashMap<>();
    // 每个 QoS 级别一个 ack
    private final Map<Long, QosMsgAck> mQosAcks = new ConcurrentHashMap<>();
    /**
     * One socket per channel; once closed, it can't be reconnected, so a new connection needs a
     * new channel.
     */
    private final Socket mSocket = new Socket();
    /**
     * Stays null until connect succeeds; isActive and write both rely on that.
     */
    private volatile OutputStream mOut;
    private volatile Handshake mHandshake;
    /**
     * Null until the handshake sets it, and cleared when a new handshake starts; encode and read
     * receive whatever it holds at the time.
     */
    private volatile Rc4Manager mRc4Manager;
    /**
     * Set once by close and never reset.
     */
    private volatile boolean isClosed = false;
    private volatile boolean isLogin = false;

    public InKeConnChannel(ConnectionConfiguration config, ConnSocketAddress address, UInt64 me,
                           int protocolVersion, Supplier<UInt32> seqSupplier) {
        mConfig = config;
        mAddress = address;
        mUid = me;
        mProtocolVersion = protocolVersion;
        mSeqSupplier = seqSupplier;
        mId = TYPE_TCP + "-" + sIdGen.incrementAndGet();
    }

    /**
     * 阻塞连接 socket；成功后开始读包并握手
     */
    @Override
    public void open(ConnectCallback callback) {
        final long start = ConnUtils.nowInMills();
        try {
            // Blocks the calling thread for up to CONNECT_TIMEOUT_IN_MILLS; a close from another
            // thread closes the socket and makes this throw.
            mSocket.connect(new InetSocketAddress(mAddress.ip, mAddress.port), CONNECT_TIMEOUT_IN_MILLS);
            mSocket.setTcpNoDelay(true);
            mOut = mSocket.getOutputStream();
        } catch (IOException e) {
            // Read before close(), which sets the flag; reading it afterwards would always be true
            // and would report every failure as a cancel.
            final boolean canceled = isClosed;
            // Releases the socket and notifies observers on failure as well.
            close();
            if (canceled) {
                callback.onCancel(ConnUtils.nowInMills() - start, "closed while connecting");
            } else {
                callback.onFailed(ConnUtils.nowInMills() - start, e);
            }
            return;
        }
        // Attached before the read loop starts, so the first inbound packet already reaches the
        // handshake.
        final Handshake handshake = Handshake.attach(this);
        mHandshake = handshake;
        ThreadPools.IO_THREAD_POOL.get().execute(this::readLoop);
        // Success here means only that TCP connected; the handshake and login results come later
        // as user events or through onLoginSuccess.
        callback.onSuccess(ConnUtils.nowInMills() - start);
        // Skips the handshake if the channel closed during the success callback.
        if (!isClosed) {
            handshake.handshake();
        }
    }

    @Override
    public void close() {
        // The check and the set happen under the lock, so only the first caller proceeds; the
        // callbacks run outside the lock.
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        isLogin = false;
        final Handshake handshake = mHandshake;
        if (handshake != null) {
            handshake.detach();
        }
        for (QosMsgAck ack : mQosAcks.values()) {
            ack.stop();
        }
        mQosAcks.clear();
        try {
            // Closing the socket ends a blocked read, and the read loop's own close call then
            // returns at the guard.
            mSocket.close();
        } catch (IOException ignored) {
            // 关闭失败无需处理
        }
        for (Long seq : mPending.keySet()) {
            // remove can return null when a response or timeout took the entry first; that request
            // is then already finished and isn't failed twice.
            final InKeChannelResponseCallback callback = mPending.remove(seq);
            if (callback != null) {
                callback.onFailed(-1, "channel closed");
            }
        }
        ConnLog.i(TAG, String.format("[%s] closed", mId));
        final InKeChannelCloseEvent event = new InKeChannelCloseEvent(mId, TYPE_TCP);
        // Observers are told last, after pending requests have failed with code -1.
        for (InKeChannelStatusObserver observer : mObservers) {
            observer.onChannelClose(event);
        }
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return TYPE_TCP;
    }

    public ConnSocketAddress getAddress() {
        return mAddress;
    }

    public UInt64 getUid() {
        return mUid;
    }

    public long getRawUid() {
        return mUid.rawValue;
    }

    /**
     * True only between a successful connect and close.
     */
    public boolean isActive() {
        return !isClosed && mOut != null;
    }

    /**
     * Set by a successful login; cleared when a new handshake starts or the channel closes.
     */
    public boolean isLoginSuccess() {
        return isLogin;
    }

    public void send(UInt16 cmd, byte[] body, JSONObject headers, InKeChannelSendCallback callback) {
        // Each send takes a new seq from the supplier and carries this channel's uid with a
        // success rescode.
        write(new InKeConnPacket(cmd, ResCode.SUCCESS, mUid, mSeqSupplier.get(), headers, body), callback);
    }

    public void send(UInt16 cmd, JSONObject body, JSONObject headers, InKeChannelSendCallback callback) {
        // Sends the JSON body as UTF-8 bytes of its text form.
        send(cmd, body.toString().getBytes(StandardCharsets.UTF_8), headers, callback);
    }

    /**
     * 发送并等待同 seq 的应答
     */
    public void sendWithResponse(InKeConnPacket pkt, long timeoutInMills, InKeChannelResponseCallback callback) {
        final long seq = pkt.seq.longValue();
        // Registered before the timer and the write, so a fast response still finds its entry.
        mPending.put(seq, callback);
        mConfig.executorService().schedule(() -> {
            // The conditional remove does nothing once a response, failure or close has taken the
            // entry; the timer isn't cancelled, it just finds nothing to do.
            if (mPending.remove(seq, callback)) {
                callback.onResponseTimeout();
            }
        }, timeoutInMills, TimeUnit.MILLISECONDS);
        write(pkt, new InKeChannelSendCallback() {
            @Override
            public void onSendSuccess() {
                // Passed through whether or not a response follows.
                callback.onSendSuccess();
            }

            @Override
            public void onFailed(int code, String cause) {
                // Removed first so that close, which also walks the pending map, can't fail the
                // same request again.
                if (mPending.remove(seq, callback)) {
                    callback.onFailed(code, cause);
                }
            }
        });
    }

    public void registerStatusObserver(InKeChannelStatusObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterStatusObserver(InKeChannelStatusObserver observer) {
        mObservers.remove(observer);
    }

    public void dispatchUserEvent(Object event) {
        ConnLog.d(TAG, String.format("[%s] user event: %s", mId, event));
        for (InKeChannelStatusObserver observer : mObservers) {
            // Only observers of the connection-level type receive user events; plain status
            // observers receive only close.
            if (observer instanceof InKeConnChannelStatusObserver) {
                ((InKeConnChannelStatusObserver) observer).onUserEvent(event);
            }
        }
    }

    /**
     * 新的握手开始：旧的会话密钥和登录状态作废
     */
    public void dispatchHandshakeStart(long uid, ConnSocketAddress address) {
        // Packets written or read until setRc4Manager is called use a null manager.
        mRc4Manager = null;
        isLogin = false;
        ConnLog.d(TAG, String.format("[%s] handshake start: uid=%s, address=%s", mId, uid, address));
    }

    public void onHandshakeSuccess(HandshakeResultEvent event) {
        dispatchUserEvent(event);
        // Login starts right after the success event, with no call from outside.
        login();
    }

    public void dispatchHandshakeFailed(HandshakeResultEvent event) {
        dispatchUserEvent(event);
    }

    public void setRc4Manager(Rc4Manager rc4Manager) {
        mRc4Manager = rc4Manager;
    }

    private void login() {
        final JSONObject body = new JSONObject();
        try {
            // Produces a body such as {"uid":123,"ver":1}, where ver is the protocol version given
            // to the constructor.
            body.put("uid", mUid.rawValue);
            body.put("ver", mProtocolVersion);
        } catch (JSONException ignored) {
            // 键值均非空，不会发生
        }
        final long start = ConnUtils.nowInMills();
        // The handshake timeout also bounds how long login waits for its response.
        final long timeout = mConfig.getHandshakeTimeoutInMills();
        final InKeConnPacket pkt = new InKeConnPacket(Cmd.LOGIN, ResCode.SUCCESS, mUid, mSeqSupplier.get(), null,
                body.toString().getBytes(StandardCharsets.UTF_8));
        sendWithResponse(pkt, timeout, new InKeChannelResponseCallback() {
            @Override
            public void onResponse(InKeConnPacket rsp) {
                final boolean success = ConnUtils.isSuccess(rsp);
                final LoginResultEvent event = new LoginResultEvent(success, rsp.rescode,
                        ConnUtils.nowInMills() - start, TYPE_TCP, mUid.rawValue, mAddress);
                ConnLog.i(TAG, String.format("[%s] %s", mId, event));
                // A failed login goes out as a user event; a successful one goes only through
                // onLoginSuccess.
                if (!success) {
                    dispatchUserEvent(event);
                    return;
                }
                // Set before notifying, so observers already see isLoginSuccess return true.
                isLogin = true;
                for (InKeChannelStatusObserver observer : mObservers) {
                    if (observer instanceof InKeConnChannelStatusObserver) {
                        ((InKeConnChannelStatusObserver) observer).onLoginSuccess(event);
                    }
                }
            }

            @Override
            public void onResponseTimeout() {
                // Reports the timeout that was used, with the channel type and address.
                dispatchUserEvent(new TimeoutEvent(timeout, TYPE_TCP, mAddress));
            }

            @Override
            public void onSendSuccess() {
            }

            @Override
            public void onFailed(int code, String cause) {
                // Only logged; if the write itself threw, write has already closed the channel.
                ConnLog.w(TAG, String.format("[%s] login send failed: code=%s, cause=%s", mId, code, cause));
            }
        });
    }

    private void write(InKeConnPacket pkt, InKeChannelSendCallback callback) {
        final OutputStream out = mOut;
        // Fails without touching the socket before connect succeeds or after close.
        if (out == null || isClosed) {
            callback.onFailed(ERROR_NOT_ACTIVE, "channel is not active");
            return;
        }
        try {
            // Encoding happens outside the lock, and only the write and flush are serialized.
            final byte[] bytes = pkt.encode(mRc4Manager);
            // Locking on the stream keeps the bytes of packets from concurrent senders from
            // interleaving.
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            callback.onFailed(ERROR_WRITE, String.valueOf(e));
            // The caller's onFailed runs before close, so a sendWithResponse entry is already
            // removed when close fails the remaining ones.
            close();
            return;
        }
        // Reached only after a full write and flush.
        callback.onSendSuccess();
    }

    private void readLoop() {
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            while (!isClosed) {
                // Each read takes the current RC4 manager, so a key set during the handshake
                // applies from the next packet on.
                onInbound(InKeConnPacket.read(in, mRc4Manager));
            }
        } catch (Exception e) {
            // Errors after close are the expected way the loop ends and aren't logged.
            if (!isClosed) {
                ConnLog.i(TAG, String.format("[%s] read stopped: %s", mId, e));
            }
        } finally {
            // Any end of reading, whether EOF or an error, closes the channel; close ignores
            // repeat calls.
            close();
        }
    }

    private void onInbound(InKeConnPacket pkt) {
        // 关闭后读到的包（切换用户时仍在路上的应答等）一律丢弃
        if (isClosed) {
            return;
        }
        final Handshake handshake = mHandshake;
        if (handshake != null) {
            // The handshake sees every packet before any other handling.
            handshake.watchResponse(pkt);
        }
        // Handshake packets end here and never match a pending request.
        if (Cmd.HAND_SHAKE_USER_CONNECTION.equals(pkt.cmd)) {
            return;
        }
        // A response consumes its pending entry; any later packet with the same seq is treated as
        // a push.
        final InKeChannelResponseCallback callback = mPending.remove(pkt.seq.longValue());
        if (callback != null) {
            callback.onResponse(pkt);
            return;
        }
        // 服务端推送（非请求的应答）：带 QoS 头的先交给该级别的 ack，再交给观察者
        ConnLog.d(TAG, String.format("[%s] push: %s", mId, pkt));
        // 等待的应答可能刚被 close() 移走：已关闭就不当作推送
        if (!ConnUtils.isSuccess(pkt) || isClosed) {
            return;
        }
        // Returns null when the header carries no QoS fields.
        final QosMsgProtocol qos = QosMsgProtocol.from(pkt.header);
        if (qos != null && !isClosed) {
            // One ack per QoS level, created on first use and stopped in close.
            mQosAcks.computeIfAbsent(qos.getQosLevel(), level -> new QosMsgAck(this, level)).ack(qos);
        }
        // The packet itself becomes the user event; Connection forwards it to its listener, and
        // LuBanComm parses its body as JSON.
        dispatchUserEvent(pkt);
    }
}
