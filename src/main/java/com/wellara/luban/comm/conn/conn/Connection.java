/*
 * Manages one user's channels. When the uid changes, connect(uid) installs a fresh
 * ParallelConnectStrategy and asks it to connect every type, with addresses capped by an
 * IpManager-backed provider. Each channel added to mChannelPool gets mChannelEvents registered, so
 * its user events reach the single ConnectionListener; the dispatch methods forward connect start,
 * success and failure events the same way. connect, reconnect and shutdown share the object lock,
 * and after shutdown both connect methods return early. A keep-alive watcher on the shared
 * scheduler starts in the constructor and is stopped first in shutdown.
 */
package com.wellara.luban.comm.conn.conn;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.action.connect.ConnectStrategy;
import com.wellara.luban.comm.conn.conn.action.connect.ParallelConnectStrategy;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectFailedEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectStartEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectSuccessEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectCancelResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectFailResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectSuccessResult;
import com.wellara.luban.comm.conn.conn.action.keepalive.KeepActive;
import com.wellara.luban.comm.conn.conn.action.keepalive.KeepConnectionActive;
import com.wellara.luban.comm.conn.conn.address.ConnAddressProvider;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.pool.InKeConnChannelPool;
import com.wellara.luban.comm.conn.conn.channel.status.InKeConnChannelStatusObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.facade.config.IpManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个用户的长连接：用 IpManager 中的地址并行连接各类型通道，结果告诉监听者
 */
public class Connection {

    private static final String TAG = "Connection";
    /**
     * Sent to the server as the login body's ver field.
     */
    private static final int PROTOCOL_VERSION = 1;

    /** 地址取自 IpManager，最多 max 个 */
    private static final ConnAddressProvider ADDRESS_PROVIDER = (type, max) -> {
        final List<ConnSocketAddress> all = IpManager.address(type);
        // Takes a prefix, e.g. five addresses with max 3 gives the first three, and fewer than max
        // gives all of them; copying detaches the result from the subList view.
        return new ArrayList<>(all.subList(0, Math.min(max, all.size())));
    };

    private final InKeConnChannelPool mChannelPool = new InKeConnChannelPool();
    /**
     * Starts at 0, so the first sequence number is 1; one counter is shared by everything that
     * asks this connection for a sequence number.
     */
    private final AtomicLong mSeq = new AtomicLong();
    private final ConnectionListener mListener;
    private volatile ConnectStrategy mStrategy;
    /**
     * Null until the first connect; it changes only inside the locked connect.
     */
    private volatile UInt64 mUid;
    private volatile boolean isShutdown = false;
    private final KeepActive mKeepActive = new KeepConnectionActive(ConfigurationManager.getConfig().executorService());
    // 通道的用户事件（握手结果、超时、服务端推送）转给监听者
    private final InKeConnChannelStatusObserver mChannelEvents = new InKeConnChannelStatusObserver() {
        @Override
        public void onUserEvent(Object event) {
            fireUserEvent(event);
        }
    };

    public Connection(ConnectionListener listener) {
        mListener = listener;
        // Every channel put into the pool gets the event forwarder registered, and
        // registerStatusObserver skips duplicates, so each channel forwards its events once.
        mChannelPool.addObserver(channel -> channel.registerStatusObserver(mChannelEvents));
        // Watching starts at construction, before any connect.
        mKeepActive.watch(this);
    }

    public InKeConnChannelPool getChannelPool() {
        return mChannelPool;
    }

    public int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public UInt32 genMsgSeq() {
        // Masked to 32 bits, so the count wraps: after 4294967295 the next increment gives 2^32,
        // and masking turns it into 0.
        return UInt32.of(mSeq.incrementAndGet() & UInt32.UINT32_MAX);
    }

    public UInt64 getUid() {
        return mUid;
    }

    /**
     * 用 uid 连接所有类型；uid 变化时取消旧的连接任务并关闭旧用户的通道
     */
    public synchronized void connect(UInt64 uid) {
        // A null uid, or any call after shutdown, is ignored.
        if (isShutdown || uid == null) {
            return;
        }
        // A new uid tears down the old strategy and channels before switching; a repeat call with
        // the same uid reuses the current strategy.
        if (!uid.equals(mUid)) {
            ConnLog.i(TAG, String.format("connect with uid %s (was %s)", uid.rawValue, mUid));
            closeAll();
            mUid = uid;
            mStrategy = new ParallelConnectStrategy(ADDRESS_PROVIDER);
        }
        // Runs even when the uid is unchanged, letting the strategy decide what still needs
        // connecting.
        mStrategy.connectAllType(this, uid);
    }

    public synchronized void reconnect(String type) {
        // Before the first connect there is no strategy, so reconnect does nothing; afterwards it
        // reconnects the current uid.
        if (!isShutdown && mStrategy != null) {
            mStrategy.connect(this, mUid, type);
        }
    }

    /**
     * True when at least one pooled channel reports active.
     */
    public boolean isActive() {
        return !mChannelPool.getAllActive().isEmpty();
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    /**
     * 关闭连接：取消连接任务、关闭所有通道，之后不再连接
     */
    public void shutdown() {
        // 先停保活（其检查会等本连接的锁），再关闭
        mKeepActive.stop();
        // The lock keeps shutdown from interleaving with connect or reconnect; once the flag is
        // set, both of them return early.
        synchronized (this) {
            isShutdown = true;
            closeAll();
        }
    }

    /**
     * Runs under the object lock from connect or shutdown.
     */
    private void closeAll() {
        if (mStrategy != null) {
            mStrategy.cancel();
        }
        for (InKeConnChannel channel : mChannelPool.getAll().values()) {
            // Each channel leaves the pool before its close runs, so close callbacks see the pool
            // without it.
            mChannelPool.remove(channel.getType());
            channel.close();
        }
    }

    /**
     * Runs on the caller's thread, e.g. a channel's read thread for pushed packets.
     */
    public void fireUserEvent(Object event) {
        mListener.onUserEvent(event);
    }

    public void dispatchChannelConnectStart(ChannelConnectStartEvent event) {
        fireUserEvent(event);
    }

    public void dispatchChannelConnectFailed(ChannelConnectFailedEvent event) {
        fireUserEvent(event);
    }

    public void dispatchChannelConnectSuccess(ChannelConnectSuccessEvent event) {
        fireUserEvent(event);
    }

    public void onConnectSuccess(ConnectSuccessResult success, List<ConnectFailResult> failedRecords) {
        mListener.onConnectSuccess(success, failedRecords);
    }

    public void onConnectFailed(List<ConnectFailResult> failedRecords) {
        mListener.onConnectFailed(failedRecords);
    }

    public void onConnectCanceled(List<ConnectCancelResult> cancelRecords) {
        mListener.onConnectCanceled(cancelRecords);
    }

    /**
     * 连接的结果与事件
     */
    public interface ConnectionListener {
        /**
         * Empty defaults let a listener override only the callbacks it needs.
         */
        default void onConnectSuccess(ConnectSuccessResult success, List<ConnectFailResult> failedRecords) {
        }

        default void onConnectFailed(List<ConnectFailResult> failedRecords) {
        }

        default void onConnectCanceled(List<ConnectCancelResult> cancelRecords) {
        }

        default void onUserEvent(Object event) {
        }
    }
}
