/*
 * Keeps a Connection's channels alive by watching them and reconnecting the ones that drop. watch
 * registers one shared observer on the channel pool and on each current channel, starts a check
 * that runs every second on the given scheduler, and hooks foreground transitions; stop undoes all
 * four. A channel close, the timer tick and a return to the foreground all lead into
 * checkChannelActive, which reconnects either the whole connection or single channel types.
 * Timeout and handshake-error events instead close the affected channel and reconnect its type.
 * Two string sets record which pools and channel ids already carry observers, so the same one is
 * not registered twice.
 */
package com.wellara.luban.comm.conn.conn.action.keepalive;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.inf.utils.iklifecycle.ForeBackgroundListener;
import com.inf.utils.iklifecycle.IKLifecycleMonitor;
import com.wellara.luban.comm.conn.channel.status.InKeChannelStatusObserver;
import com.wellara.luban.comm.conn.channel.status.event.InKeChannelCloseEvent;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeErrorEvent;
import com.wellara.luban.comm.conn.conn.channel.factory.InKeConnChannelFactoryLoader;
import com.wellara.luban.comm.conn.conn.channel.pool.InKeConnChannelPool;
import com.wellara.luban.comm.conn.conn.channel.status.InKeConnChannelStatusObserver;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.time.TimeoutEvent;
import com.wellara.luban.comm.facade.config.IpManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 观察连接通道情况，当有远程连接通道断开后立即重连。
 */
public class KeepConnectionActive implements KeepActive {

    private static final String TAG = "KeepConnectionActive";

    @NonNull
    private final ScheduledExecutorService mScheduler;

    /**
     * The connection currently watched, or null when idle; watch, stop and checkChannelActive read
     * and change it under the object's own lock.
     */
    @Nullable
    private Connection mConnection;

    /**
     * Handle of the once-per-second check task, used to cancel it on stop or before rescheduling.
     */
    @Nullable
    private ScheduledFuture<?> mLiveCheckFuture;
    /**
     * Guards only mLiveCheckFuture, separate from the object's monitor that guards mConnection.
     */
    private final Object mLiveCheckFutureLock = new Object();

    // 已监听的连接通道列表
    private final Set<String> mObserveChannels = new HashSet<>();

    // 已监听的连接通道池列表
    private final Set<String> mObserveChannelPools = new HashSet<>();

    // 前台和后台转换的监听
    private final ForeBackgroundListener mForeBackgroundObserver;

    // 连接通道的监听
    private final InKeConnChannelStatusObserver mStatusObserver;

    // 连接通道池的监听
    private final InKeConnChannelPool.InKeConnChannelPoolObserver mChannelPoolObserver;

    /**
     * The three listeners are built once, so the instance later passed to unregister or
     * removeObserver is the same one that was registered.
     */
    public KeepConnectionActive(@NonNull ScheduledExecutorService scheduler) {
        mScheduler = scheduler;
        mForeBackgroundObserver = genForeBackgroundObserver();
        mStatusObserver = genChannelStatusObserver();
        mChannelPoolObserver = genChannelPoolObserver();
    }

    @Override
    public synchronized void watch(@NonNull Connection conn) {
        // Watching the same instance again is a no-op, so repeated calls don't restart the timer
        // or re-register listeners.
        if (mConnection == conn) {
            return;
        }

        // 清扫旧的
        if (mConnection != null) {
            // The old connection is torn down first, so its pool and channels stop feeding events
            // into this instance and the channel id set is emptied before the new ids are added.
            stop(mConnection);
        }
        mConnection = conn;

        final InKeConnChannelPool pool = conn.getChannelPool();
        final Collection<InKeConnChannel> channels = pool.getAll().values();

        // The pool observer is added before the channel loop, so channels added to the pool later
        // are picked up through onChannelAdded.
        observeChannelPool(pool);
        observeChannels(channels);
        observeChannelActivePeriodically();
        observeChannelActiveWhenOnForeground();
    }

    @Override
    public synchronized void stop() {
        if (mConnection == null) {
            return;
        }

        // The field is cleared before teardown, so a check that runs afterwards finds no
        // connection and returns.
        final Connection conn = mConnection;
        mConnection = null;

        stop(conn);
    }

    /**
     * Shared teardown used by stop() and by watch when swapping connections; it leaves mConnection
     * unchanged.
     */
    private void stop(@NonNull Connection conn) {
        final InKeConnChannelPool pool = conn.getChannelPool();
        final Collection<InKeConnChannel> channels = pool.getAll().values();

        stopChannelPoolObserving(pool);
        stopChannelsObserving(channels);
        stopChannelActivePeriodicallyObserving();
        stopChannelActiveObservingWhenOnForeground();
    }

    /**
     * Check all channels' connectivity, reconnect channel if need.
     */
    private synchronized void checkChannelActive() {
        if (mConnection == null) {
            return;
        }

        final Connection conn = mConnection;

        if (conn.isShutdown()) {
            return;
        }

        // When no channel is active, the whole connection is reconnected with its uid; without a
        // uid nothing is attempted, and in both cases the per-channel loop is skipped.
        if (!conn.isActive()) {
            UInt64 uid = conn.getUid();
            if (uid != null) {
                ConnLog.d(TAG, "all channels are inactive, now try to reconnect");
                conn.connect(uid);
            }
            return;
        }

        Map<String, InKeConnChannel> connChannels = conn.getChannelPool()
                .getAll();

        // Walks every channel type the factory loader knows, not only those in the pool, so a
        // missing type counts as inactive. Example: if the loader lists "quic" and the pool has no
        // "quic" entry, channel is null and reconnect("quic") is called unless
        // IpManager.isEmpty("quic") is true.
        for (String key : InKeConnChannelFactoryLoader.find().keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            InKeConnChannel channel = connChannels.get(key);
            if (channel == null || !channel.isActive()) {

                // Types for which IpManager.isEmpty returns true are left alone even when
                // inactive.
                if (IpManager.isEmpty(key)) {
                    continue;
                }

                // inactive, try reconnect
                ConnLog.d(TAG, String.format("%s channel is inactive, now reconnect", key));
                conn.reconnect(key);
            }
        }
    }

    /**
     * 订阅连接通道池。
     */
    private void observeChannelPool(@NonNull InKeConnChannelPool pool) {
        // Pools are keyed by their hashCode as a string; the check-and-add runs under the set's
        // lock while addObserver runs outside it.
        final String poolKey = String.valueOf(pool.hashCode());

        synchronized (mObserveChannelPools) {
            if (mObserveChannelPools.contains(poolKey)) {
                return;
            }

            mObserveChannelPools.add(poolKey);
        }

        pool.addObserver(mChannelPoolObserver);
    }

    private void observeChannels(@NonNull Collection<InKeConnChannel> channels) {
        for (InKeConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            observeChannel(channel);
        }
    }

    /**
     * Channel ids play the same role for channels: only the first call for an id registers the
     * status observer.
     */
    private void observeChannel(@NonNull InKeConnChannel channel) {
        final String id = channel.getId();

        synchronized (mObserveChannels) {
            if (mObserveChannels.contains(id)) {
                return;
            }
            mObserveChannels.add(id);
        }

        channel.registerStatusObserver(mStatusObserver);
    }

    private void observeChannelActivePeriodically() {
        synchronized (mLiveCheckFutureLock) {
            // Any earlier task is cancelled first, so repeated watch calls keep one periodic
            // check; the first run comes one second after scheduling, then one each second, and a
            // slow run delays the next instead of overlapping it.
            ConnUtils.cancelFuture(mLiveCheckFuture);
            // 每秒检查一次连接通道状态
            mLiveCheckFuture = mScheduler.scheduleAtFixedRate(this::checkChannelActive, 1, 1, TimeUnit.SECONDS);
        }
    }

    private void observeChannelActiveWhenOnForeground() {
        IKLifecycleMonitor.getInstance()
                .registerForeBackgroundListener(mForeBackgroundObserver);
    }

    private void stopChannelActiveObservingWhenOnForeground() {
        IKLifecycleMonitor.getInstance()
                .unregisterForeBackgroundListener(mForeBackgroundObserver);
    }

    /**
     * Called when the pool reports a removed channel; it drops only that id, so the channel can be
     * observed again if it is re-added.
     */
    private void stopChannelObserving(@NonNull InKeConnChannel channel) {
        final String id = channel.getId();

        channel.unregisterStatusObserver(mStatusObserver);

        synchronized (mObserveChannels) {
            mObserveChannels.remove(id);
        }
    }

    /**
     * Unregisters from each given channel, then empties the whole id set, including ids of
     * channels no longer in the pool.
     */
    private void stopChannelsObserving(@NonNull Collection<InKeConnChannel> channels) {
        for (InKeConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            channel.unregisterStatusObserver(mStatusObserver);
        }

        synchronized (mObserveChannels) {
            mObserveChannels.clear();
        }
    }

    private void stopChannelPoolObserving(@NonNull InKeConnChannelPool pool) {
        final String poolKey = String.valueOf(pool.hashCode());

        pool.removeObserver(mChannelPoolObserver);

        synchronized (mObserveChannelPools) {
            mObserveChannelPools.remove(poolKey);
        }
    }

    private void stopChannelActivePeriodicallyObserving() {
        synchronized (mLiveCheckFutureLock) {
            ConnUtils.cancelFuture(mLiveCheckFuture);
        }
    }

    @NonNull
    private InKeConnChannelStatusObserver genChannelStatusObserver() {
        return new InKeConnChannelStatusObserver() {
            @Override
            public void onChannelClose(InKeChannelCloseEvent event) {
                checkChannelActive();
            }
            @Override
            public void onUserEvent(@NonNull final Object event) {

                final boolean isTimeout = event instanceof TimeoutEvent;


                // Only timeout and handshake-error events are acted on; both carry a type string
                // that is used as the pool key of the affected channel.
                if (isTimeout | event instanceof HandshakeErrorEvent) {
                    String type = null;
                    if (isTimeout) {
                        type = ((TimeoutEvent) event).type;
                    } else {
                        type = ((HandshakeErrorEvent) event).type;
                    }
                    // The field is read once into a local, so the null and shutdown checks and the
                    // later calls all use the same connection.
                    final Connection conn = mConnection;
                    if (conn==null){
                        return;
                    }
                    if (conn.isShutdown()){
                        return;
                    }

                    ConnLog.w(TAG,String.format("❗️❗️ watch event: %s, close and try reconnect %s ...", event,type));

                    // The channel is taken out of the pool before closing, so the per-second check
                    // sees its type as missing; if it was already gone or inactive, nothing more
                    // happens here and the periodic check takes over.
                    final InKeConnChannel channel = conn.getChannelPool().remove(type);

                    if (channel == null || !channel.isActive()) {
                        return;
                    }

                    // For quic the reconnect waits for the close callback of a one-off observer,
                    // so the new channel starts only after the old one has closed; other types
                    // reconnect right after close() returns.
                    if ("quic".equalsIgnoreCase(type)) {
                       final String channelType = type;
                        channel.registerStatusObserver(new InKeChannelStatusObserver() {
                            @Override
                            public void onChannelClose(InKeChannelCloseEvent event) {
                                conn.reconnect(channelType);
                            }
                        });
                        channel.close();
                    } else {
                        channel.close();
                        conn.reconnect(type);
                    }
                }
            }
        };
    }

    @NonNull
    private ForeBackgroundListener genForeBackgroundObserver() {
        return new ForeBackgroundListener() {
            // Returning to the foreground runs the check at once instead of waiting for the next
            // tick; going to the background does nothing.
            public void onForeground() {
                checkChannelActive();
            }

            public void onBackground() {
            }
        };
    }

    @NonNull
    private InKeConnChannelPool.InKeConnChannelPoolObserver genChannelPoolObserver() {
        return new InKeConnChannelPool.InKeConnChannelPoolObserver() {
            @Override
            public void onChannelAdded(@NonNull InKeConnChannel channel) {
                // Channels added to the pool after watch get the status observer here, so
                // subscriptions follow the pool's contents.
                observeChannel(channel);
            }

            @Override
            public void onChannelRemoved(@NonNull InKeConnChannel channel) {
                // A channel leaving the pool loses the status observer and its id, keeping the id
                // set in step with the pool.
                stopChannelObserving(channel);
            }
        };
    }
}
