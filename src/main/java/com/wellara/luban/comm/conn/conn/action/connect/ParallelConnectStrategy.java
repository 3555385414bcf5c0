/*
 * Connects a Connection over one or more channel types by starting, for each type, one attempt per
 * address from the address provider on the IO thread pool, and keeping the first attempt that
 * succeeds. connectAllType stores the batch of types in mConnectingAll, and each type removes
 * itself from that set through runWhenConnectAllFinished when it ends. The first success clears
 * the whole batch. The batch-level failure or cancel callback fires only after every type has
 * ended without success. Failure and cancel results collect in the shared record lists only while
 * a batch is set, and they are handed to the Connection and then cleared; batch state and the
 * record lists are changed under the instance lock, which the channel callbacks also take.
 */
package com.wellara.luban.comm.conn.conn.action.connect;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.channel.InKeChannelInterface;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectFailedEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectStartEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ChannelConnectSuccessEvent;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectCancelResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectFailResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectSuccessResult;
import com.wellara.luban.comm.conn.conn.address.ConnAddressProvider;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.factory.InKeConnChannelFactory;
import com.wellara.luban.comm.conn.conn.channel.factory.InKeConnChannelFactoryLoader;
import com.wellara.luban.comm.conn.conn.channel.pool.InKeConnChannelPool;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.quavatro.ingkee.base.utils.concurrent.InkeThreadPoolExecutor;
import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 所有任务并行连接和发布事件
 *
 */
public class ParallelConnectStrategy implements ConnectStrategy {

    private static final String TAG = "ParallelConnectStrategy";

    /**
     * 单个任务各类型最大并行连接数
     */
    private static final int MAX_PARALLEL_CONNECT_COUNT_PER_TYPE = 4;

    /**
     * 获取所有正在执行的连接任务, 用于批次执行, 批次回调等
     */
    private volatile Set<String> mConnectingAll = null;

    /**
     * 正在连接的类型
     */
    final ConcurrentHashMap<String, Boolean> mConnectingStatus = new ConcurrentHashMap<>();

    /**
     * 取消标志位
     */
    private final AtomicBoolean isCancelAll = new AtomicBoolean(false);

    /**
     * Failure results for every type of the current batch. Entries are added only while
     * mConnectingAll is set, and the list is cleared when the batch wins or when its failures are
     * reported.
     */
    final CopyOnWriteArrayList<ConnectFailResult> mFailedRecords = new CopyOnWriteArrayList<>();
    /**
     * Cancel results, kept under the same rule. A failed or successful attempt is recorded here
     * instead of in the failure list once cancel() has been called.
     */
    final CopyOnWriteArrayList<ConnectCancelResult> mCancelRecords = new CopyOnWriteArrayList<>();

    private final ConnAddressProvider mIpProvider;

    public ParallelConnectStrategy(final ConnAddressProvider ipProvider) {
        mIpProvider = ipProvider;
    }

    /**
     * Passes MAX_PARALLEL_CONNECT_COUNT_PER_TYPE to the provider as the count. connect starts
     * exactly one attempt per returned address, so the size of this list decides how many attempts
     * run in parallel for the type.
     */
    private List<ConnSocketAddress> selectAddresses(String type) {
        return mIpProvider.get(type, MAX_PARALLEL_CONNECT_COUNT_PER_TYPE);
    }

    /**
     * 按默认渠道顺序连接
     */
    @Override
    public synchronized void connectAllType(final Connection connection, final UInt64 me) {
        if (isCancelled()) {
            return;
        }

        // A batch that is already underway is not restarted, so calling again while any of its
        // types is pending does nothing.
        if (isConnectingAll()) {
            return;
        }

        final Set<String> types = InKeConnChannelFactoryLoader.find().keySet();
        if (types.isEmpty()) {
            return;
        }
        ConnLog.d(TAG, String.format("connect all: %s", types));

        // Each type later removes itself from this copy when it ends, and the batch result fires
        // when the copy is empty. Example: for types A and B, A failing leaves {B}; B failing then
        // empties the set and reports the batch failure.
        mConnectingAll = new HashSet<>(types);
        for (final String type : types) {
            connect(connection, me, type);
        }
    }

    /**
     * Runs one type's attempts. A cancelled strategy, a type already connecting, a type that
     * already has an active channel, or a type with no factory stops here. The last two of these
     * still count as the type's end for the batch.
     */
    @Override
    public synchronized void connect(final Connection connection, final UInt64 me, final String type) {
        if (isCancelled()) {
            ConnLog.d(TAG, String.format("connect %s is cancelled", type));
            return;
        }

        if (isConnecting(type)) {
            ConnLog.d(TAG, String.format("connect %s is connecting, so cancel", type));
            return;
        }

        // An active channel of this type ends the type without new attempts. If it was the last
        // pending type, the batch reports what the other types collected.
        if (hasActiveChannel(connection, type)) {
            ConnLog.d(TAG, String.format("has %s type channel, so cancel this connecting", type));
            runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection));
            return;
        }

        final InKeConnChannelFactory factory = InKeConnChannelFactoryLoader.find(type);
        if (null == factory) {
            ConnLog.e(TAG, String.format("no channel factory, connect %s failed", type));
            runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection));
            return;
        }

        // A lone call outside a batch becomes a one-type batch only when this type is the sole
        // supported type, so that the record lists and the batch callbacks apply to it. Otherwise
        // only the per-type events are dispatched.
        if (null == mConnectingAll) {
            // 只支持这一种类型时, 单独连接也按批量连接处理
            final Set<String> supportTypes = InKeConnChannelFactoryLoader.supportTypes();
            if (supportTypes.contains(type) && supportTypes.size() == 1) {
                final CopyOnWriteArraySet<String> connectingAll = new CopyOnWriteArraySet<>();
                connectingAll.add(type);
                mConnectingAll = connectingAll;
            }
        }

        final ConnectionConfiguration configuration = ConfigurationManager.getConfig();
        final List<ConnSocketAddress> addresses = selectAddresses(type);
        // The start event goes out before the network check, so listeners see a start even when
        // every attempt fails at once.
        dispatchChannelConnectStartEvent(connection, type, addresses);

        // With no network, each address gets a failure result and no channel is opened. An empty
        // address list still produces one failure on the empty address, so the type's failure
        // event is never empty.
        if (!ConnUtils.isNetworkConnected(ConfigurationManager.getAppContext())) {
            ConnLog.i(TAG, String.format("网络未连接, connect %s failed", type));
            // 没有网络时快速失败
            if (addresses.isEmpty()) {
                final ConnectFailResult failed = new ConnectFailResult(type, ConnSocketAddress.emptyAddress,
                        new InkeConnException.NoNetWorkException(), 0);
                dispatchChannelConnectFailedEvent(connection, type, failed);
                // Recorded only while this type still belongs to the current batch.
                runWhenConnectingAll(type, () -> mFailedRecords.add(failed));
            } else {
                final List<ConnectFailResult> failedAll = new ArrayList<>();
                for (final ConnSocketAddress address : addresses) {
                    final ConnectFailResult failed = new ConnectFailResult(type, address,
                            new InkeConnException.NoNetWorkException(), 0);
                    failedAll.add(failed);
                    runWhenConnectingAll(type, () -> mFailedRecords.add(failed));
                }
                dispatchChannelConnectFailedEvent(connection, type, failedAll);
            }
            runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection));
            return;
        }

        // The network is up but the provider returned nothing, so the type fails with a single
        // invalid-address result.
        if (addresses.isEmpty()) {
            ConnLog.i(TAG, String.format("empty addresses, connect %s failed", type));
            final ConnectFailResult failed = new ConnectFailResult(type, ConnSocketAddress.emptyAddress,
                    new InkeConnException.InvalidConnAddressException("empty addresses"), 0);
            dispatchChannelConnectFailedEvent(connection, type, failed);
            runWhenConnectingAll(type, () -> mFailedRecords.add(failed));
            runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection));
            return;
        }

        // countdown holds the number of attempts not yet counted; success marks that one attempt
        // has won. Only this type's callbacks share the two values.
        final AtomicInteger countdown = new AtomicInteger(addresses.size());
        final AtomicBoolean success = new AtomicBoolean(false);
        final InkeThreadPoolExecutor executor = ThreadPools.IO_THREAD_POOL.get();
        ConnLog.i(TAG, String.format("[%s] ready to connect -> %s", type, addresses));
        // The flag is set before any task is submitted, so a repeated connect for this type stops
        // at the isConnecting guard until a final callback clears it.
        mConnectingStatus.put(type, true);
        for (final ConnSocketAddress address : addresses) {
            executor.submit(() -> {
                // Each task builds its own channel. The Connection supplies the protocol version
                // and the sequence generator.
                final InKeConnChannel channel = factory.createChannel(configuration, address, me,
                        connection.getProtocolVersion(), connection::genMsgSeq);
                ConnLog.i(TAG, String.format("[%s] start to connect -> %s", channel.getId(), address));
                channel.open(new InKeChannelInterface.ConnectCallback() {

                        @Override
                        public void onSuccess(final long costTime) {
                            ConnLog.i(TAG, String.format("[%s] connect success -> %s", channel.getId(), address));
                            // The first success wins through the compare-and-set and
                            // short-circuits, so the winner never decrements. Later successes
                            // decrement instead, and because the winner's slot is never counted,
                            // they stay above zero as long as each attempt reports once. Example:
                            // with three addresses, one failure takes the count to 2, the first
                            // success wins and leaves it at 2, and a second success takes it to 1
                            // and is closed.
                            final boolean finalOne = success.compareAndSet(false, true)
                                    || countdown.decrementAndGet() <= 0;
                            synchronized (ParallelConnectStrategy.this) {
                                // When cancel() came before this success, the channel is closed
                                // and a cancel record is kept. If this was the winner, the batch
                                // ends as aborted, which reports only cancel records.
                                if (ParallelConnectStrategy.this.isCancelled()) {
                                    channel.close();
                                    runWhenConnectingAll(() -> mCancelRecords.add(new ConnectCancelResult(type, address,
                                            "user cancel: close channel", costTime)));
                                    if (finalOne) {
                                        runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection, true));
                                    }
                                    return;
                                }

                                // The success event and onConnectOneSuccess run before
                                // closeConnectingAll, because both read mFailedRecords and
                                // mConnectingAll, which closeConnectingAll then clears.
                                if (finalOne) {
                                    final ConnectSuccessResult successRecord = new ConnectSuccessResult(type, address, costTime);
                                    dispatchChannelConnectSuccess(connection, type, successRecord, mFailedRecords);
                                    onConnectOneSuccess(connection, channel, successRecord);
                                    closeConnectingAll();
                                    // Clearing the flag lets a later connect call for this type
                                    // run again.
                                    mConnectingStatus.put(type, false);
                                } else {
                                    // This attempt connected after the winner, so its channel is
                                    // dropped.
                                    channel.close();
                                    ConnLog.i(TAG, String.format("[%s] connection canceled: because already has faster one -> %s",
                                            channel.getId(), address));
                                }
                            }
                        }

                        @Override
                        public void onFailed(final long costTime, final Exception cause) {
                            ConnLog.i(TAG, String.format("[%s] connect failed -> %s", channel.getId(), address));
                            // Once an attempt has won, failures return without counting down, so
                            // they add no records and cannot trigger the failure report.
                            if (success.get()) {
                                return;
                            }
                            // The cancel flag is read once, before the lock. It decides which list
                            // gets the record and whether the batch end is reported as aborted.
                            final boolean isCanceled = ParallelConnectStrategy.this.isCancelled();
                            synchronized (ParallelConnectStrategy.this) {
                                // Counted down under the lock, so the final attempt reports only
                                // after every earlier record has landed.
                                final boolean finalOne = countdown.decrementAndGet() <= 0;
                                if (isCanceled) {
                                    runWhenConnectingAll(() -> mCancelRecords.add(new ConnectCancelResult(type, address,
                                            "user cancel: original exp=" + cause, costTime)));
                                } else {
                                    runWhenConnectingAll(() -> mFailedRecords.add(new ConnectFailResult(type, address,
                                            new InkeConnException(cause), costTime)));
                                }
                                if (finalOne) {
                                    // The event is built from the shared list filtered to this
                                    // type, so failures that other batch types collected earlier
                                    // are left out.
                                    dispatchChannelConnectFailedEvent(connection, type, mFailedRecords);
                                    runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection, isCanceled));
                                    mConnectingStatus.put(type, false);
                                }
                            }
                        }

                        @Override
                        public void onCancel(final long costTime, final String cause) {
                            ConnLog.i(TAG, String.format("[%s] connect cancel -> %s", channel.getId(), address));
                            // This is the same early return as in onFailed: after a win, cancels
                            // are ignored and not counted.
                            if (success.get()) {
                                return;
                            }
                            synchronized (ParallelConnectStrategy.this) {
                                final boolean finalOne = countdown.decrementAndGet() <= 0;
                                runWhenConnectingAll(() -> mCancelRecords.add(new ConnectCancelResult(type, address,
                                        cause, costTime)));
                                if (finalOne) {
                                    // The cancel flag is read again here, so a cancel() that
                                    // arrived while the attempts ran makes the batch report only
                                    // its cancel records.
                                    runWhenConnectAllFinished(type, () -> onConnectNoSuccess(connection, ParallelConnectStrategy.this.isCancelled()));
                                    mConnectingStatus.put(type, false);
                                }
                            }
                        }
                    });
            });
        }
    }

    /**
     * 连接开始事件
     */
    private void dispatchChannelConnectStartEvent(final Connection connection, final String type,
                                                  final List<ConnSocketAddress> addresses) {
        final ChannelConnectStartEvent event = new ChannelConnectStartEvent();
        event.addresses = addresses;
        event.channelType = type;
        connection.dispatchChannelConnectStart(event);
    }

    /**
     * 连接失败事件
     */
    private synchronized void dispatchChannelConnectFailedEvent(final Connection connection, final String type,
                                                                final ConnectFailResult... failedRecords) {
        // This form takes single results built inside connect. The list overload below applies the
        // same filtering.
        final ChannelConnectFailedEvent event = new ChannelConnectFailedEvent();
        event.channelType = type;
        event.failedRecords = new ArrayList<>();

        for (final ConnectFailResult record : failedRecords) {
            if (null == record || !type.equals(record.type)) {
                // 只保留某个类型的失败记录
                continue;
            }
            event.failedRecords.add(record);
        }
        connection.dispatchChannelConnectFailed(event);
    }

    /**
     * This form takes the per-address no-network list and the shared mFailedRecords, which can
     * hold results of several types.
     */
    private synchronized void dispatchChannelConnectFailedEvent(final Connection connection, final String type,
                                                                final List<ConnectFailResult> failedRecords) {
        final ChannelConnectFailedEvent event = new ChannelConnectFailedEvent();
        event.channelType = type;
        event.failedRecords = new ArrayList<>();

        for (final ConnectFailResult record : failedRecords) {
            if (null == record || !type.equals(record.type)) {
                // 只保留某个类型的失败记录
                continue;
            }
            event.failedRecords.add(record);
        }
        connection.dispatchChannelConnectFailed(event);
    }

    /**
     * 连接成功事件
     */
    final synchronized void dispatchChannelConnectSuccess(final Connection connection, final String type, final ConnectSuccessResult successRecord,
                                                          final List<ConnectFailResult> connectFailResultList) {
        final ChannelConnectSuccessEvent event = new ChannelConnectSuccessEvent();
        event.channelType = type;
        event.successRecord = successRecord;
        // Failures of this type gathered before the win travel with the success event.
        event.failedRecords = new ArrayList<>();

        for (final ConnectFailResult record : connectFailResultList) {
            if (null == record || !type.equals(record.type)) {
                // 只保留某个类型的失败记录
                continue;
            }
            event.failedRecords.add(record);
        }
        connection.dispatchChannelConnectSuccess(event);
    }

    /**
     * 清理状态
     */
    final synchronized void closeConnectingAll() {
        // Called after a win. It drops every remaining record, including those of other types, and
        // nulls mConnectingAll, so later type endings in runWhenConnectAllFinished do nothing.
        mConnectingAll = null;
        mFailedRecords.clear();
        mCancelRecords.clear();
    }

    /**
     * 批量连接进行中时执行
     */
    final synchronized void runWhenConnectingAll(final Runnable runnable) {
        // Unlike the overload below, this one does not check whether a type is in the batch; the
        // channel callbacks use it.
        if (null != mConnectingAll) {
            runnable.run();
        }
    }

    private synchronized void runWhenConnectingAll(final String type, final Runnable runnable) {
        if (null != mConnectingAll
                && mConnectingAll.contains(type)) {
            runnable.run();
        }
    }

    /**
     * 某种类型连接结束且批量连接的所有类型都已结束时执行
     */
    final synchronized void runWhenConnectAllFinished(final String type, final Runnable runnable) {
        if (null == mConnectingAll) {
            return;
        }
        // remove returns false when the type is not in the set, so a type that ends twice, or one
        // outside the batch, never fires the callback. Example: for batch {A, B}, A ending leaves
        // {B} and returns; B ending empties the set, clears mConnectingAll and runs the callback
        // once.
        final boolean finish = mConnectingAll.remove(type) && mConnectingAll.isEmpty();
        if (finish) {
            // The batch is cleared before the runnable runs, so anything it triggers sees no batch
            // in progress.
            mConnectingAll = null;
        }
        if (finish) {
            runnable.run();
        }
    }

    /**
     * 实现单连接成功处理
     */
    final synchronized void onConnectOneSuccess(final Connection connection, final InKeConnChannel channel, final ConnectSuccessResult successRecord) {
        final InKeConnChannelPool pool = connection.getChannelPool();
        final String type = channel.getType();

        // 主动判断是否有同类型活跃连接, 有则关闭当前连接
        final InKeConnChannel activeChannel = pool.find(type);
        // An already active channel of the type takes precedence. The new channel is closed, and
        // Connection.onConnectSuccess is skipped even though the success event was already
        // dispatched.
        if (null != activeChannel && activeChannel.isActive()) {
            channel.close();
            ConnLog.i(TAG, String.format("channel pool has active %s channel, so close newer %s", type, channel.getId()));
            return;
        }

        // 连接池更新
        final InKeConnChannel oldChannel = pool.put(channel);
        // The channel that the new one displaced in the pool is closed if it is still active.
        if (null != oldChannel && oldChannel.isActive()) {
            oldChannel.close();
        }

        // The failures are copied because closeConnectingAll clears the shared list right after
        // this returns. The callback runs only while the winning type is still in the batch.
        runWhenConnectingAll(type, () -> connection.onConnectSuccess(successRecord, new ArrayList<>(mFailedRecords)));
    }

    /**
     * 所有连接失败处理: 中止时只回调取消记录; 否则有失败记录时回调失败, 无失败记录时回调取消
     */
    private synchronized void onConnectNoSuccess(final Connection connection) {
        onConnectNoSuccess(connection, false);
    }

    /**
     * Also ends the batch. With abort set, only cancel records are reported and any failures stay
     * in the list. Otherwise failures take priority over cancels, and nothing is reported when
     * both lists are empty.
     */
    final synchronized void onConnectNoSuccess(final Connection connection, final boolean abort) {
        mConnectingAll = null;
        final CopyOnWriteArrayList<ConnectFailResult> failedRecords = mFailedRecords;
        final CopyOnWriteArrayList<ConnectCancelResult> cancelRecords = mCancelRecords;
        if (abort) {
            if (!cancelRecords.isEmpty()) {
                onConnectAllCanceled(connection, cancelRecords);
            }
        } else {
            if (failedRecords.isEmpty() && !cancelRecords.isEmpty()) {
                onConnectAllCanceled(connection, cancelRecords);
            } else if (!failedRecords.isEmpty()) {
                onConnectAllFailed(connection, failedRecords);
            }
        }
    }

    /**
     * 全部连接任务失败回调并清理状态
     */
    private void onConnectAllFailed(final Connection connection, final List<ConnectFailResult> failedRecords) {
        // failedRecords is the shared mFailedRecords itself. Copying first keeps the Connection's
        // list intact, and clearing empties the shared state for the next batch.
        final ArrayList<ConnectFailResult> records = new ArrayList<>(failedRecords);
        failedRecords.clear();
        connection.onConnectFailed(records);
    }

    /**
     * 全部连接任务取消回调并清理状态
     */
    private void onConnectAllCanceled(final Connection connection, final List<ConnectCancelResult> cancelRecords) {
        final ArrayList<ConnectCancelResult> records = new ArrayList<>(cancelRecords);
        cancelRecords.clear();
        connection.onConnectCanceled(records);
    }

    /**
     * 取消所有连接
     */
    @Override
    public void cancel() {
        // This only sets the flag; running attempts see it in their callbacks. Nothing in this
        // class resets it, so every later connect or connectAllType call returns at once.
        isCancelAll.set(true);
    }

    /**
     * 是否正在执行批量连接任务
     */
    @Override
    public synchronized boolean isConnectingAll() {
        return null != mConnectingAll;
    }

    /**
     * 是否正在执行某个类型的连接任务
     */
    @Override
    public synchronized boolean isConnecting(final String type) {
        // A type that has never been marked counts as not connecting.
        final Boolean status = mConnectingStatus.get(type);
        return null != status && status;
    }

    /**
     * 是否已经取消
     */
    final boolean isCancelled() {
        return this.isCancelAll.get();
    }

    /**
     * 是否有类型相同且未失效的渠道
     */
    private boolean hasActiveChannel(final Connection conn, final String type) {
        // A channel of the type that is no longer active does not count, so connect goes on to
        // open a new one.
        final InKeConnChannel channel = conn.getChannelPool().find(type);
        return null != channel && channel.isActive();
    }

}
