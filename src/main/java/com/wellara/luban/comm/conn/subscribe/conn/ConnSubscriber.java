/*
 * Subscribes one subscribe id on the channels of a Connection by sending a SUBSCRIBE packet per
 * channel and reading the SUBSCRIBE reply, and unsubscribes it the same way. The public subscribe
 * stores the connection in mConnection and registers a pool observer that resubscribes channels
 * added later. It then fans out to the active channels, reporting success once one channel
 * succeeds, and failure when the last counted channel finishes with none succeeding. A channel not
 * yet logged in waits for its login or close event before sending. unsubscribe clears mConnection
 * and removes the observer first, then needs every pool channel to succeed.
 */
package com.wellara.luban.comm.conn.subscribe.conn;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.channel.msg.callback.InKeChannelResponseCallback;
import com.wellara.luban.comm.conn.channel.status.event.InKeChannelCloseEvent;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.action.login.event.LoginResultEvent;
import com.wellara.luban.comm.conn.conn.channel.pool.InKeConnChannelPool;
import com.wellara.luban.comm.conn.conn.channel.status.InKeConnChannelStatusObserver;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.subscribe.ISubscriber;
import com.wellara.luban.comm.conn.subscribe.SubscribeRequest;
import com.wellara.luban.comm.conn.subscribe.event.StartSubscribeEvent;
import com.wellara.luban.comm.conn.subscribe.event.StartUnSubscribeEvent;
import com.wellara.luban.comm.conn.subscribe.event.SubscribeResultEvent;
import com.wellara.luban.comm.conn.subscribe.event.SubscribeTimeoutEvent;
import com.wellara.luban.comm.conn.subscribe.event.UnsubscribeTimeoutEvent;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ConnSubscriber extends ISubscriber {

    private static final String TAG = "ConnSubscriber";

    /**
     * Set by subscribe and cleared by unsubscribe. While it is null, pending login waits and
     * channel-added resubscribes fail with -1 instead of sending. It is volatile because those
     * paths read it outside the synchronized methods.
     */
    private volatile Connection mConnection;

    public ConnSubscriber(String subscribeId) {
        super(subscribeId);
    }

    /**
     * The pool observer is added before the check for active channels. Even when this returns 2002
     * for no active channel, channels added afterwards are still subscribed, with a null callback.
     */
    @Override
    public synchronized void subscribe(Connection connection, Callback callback) {
        mConnection = connection;
        final InKeConnChannelPool pool = connection.getChannelPool();
        pool.addObserver(mSubscribeWhenChannelAdded);
        final Collection<InKeConnChannel> actives = pool.getAllActive().values();
        final int count = actives.size();
        if (count == 0) {
            Callback.callFailed(callback, 2002,
                    new InkeConnException("no active channel now, retry later..."), null);
            return;
        }

        // success records that the caller was told of success. currentCounter counts finished
        // channels against count, and failedMsg gathers one line per distinct failure for the
        // final error.
        final AtomicBoolean success = new AtomicBoolean(false);
        final AtomicInteger currentCounter = new AtomicInteger(0);
        final CopyOnWriteArraySet<String> failedMsg = new CopyOnWriteArraySet<>();

        for (final InKeConnChannel channel:actives) {
            if (channel == null) continue;
            subscribe(channel, SubscribeRequest.ACTION_SUBSCRIBE, new Callback() {
                @Override
                public void onFail(int code, Throwable t, JSONObject data) {
                    failedMsg.add(String.format("code=%s, cause=%s, rsp=%s", code, t, data));
                    // Only the completion that brings the counter to count can report. With three
                    // channels all failing, the third failure reports all three messages with code
                    // -1.
                    if (currentCounter.incrementAndGet() == count && !success.get()) {
                        Callback.callFailed(callback, -1, new InkeConnException(
                                failedMsg +", retry later..." ), null);
                    }
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // compareAndSet lets only the first succeeding channel call back, however many
                    // channels succeed.
                    if (success.compareAndSet(false, true)) {
                        Callback.callSuccess(callback, null);
                    }
                    // Counted after the flag is set, so the failure that completes the count sees it.
                    currentCounter.incrementAndGet();
                }
            });
        }
    }

    /**
     * Takes the connection from mConnection instead of a parameter. A resubscribe triggered after
     * unsubscribe therefore fails with -1 rather than sending, and a shut-down connection fails
     * with 2002.
     */
    private void subscribe(final InKeConnChannel channel,
                           final UInt16 action, final Callback callback) {
        final Connection connection = mConnection;
        if (connection == null) {
            Callback.callFailed(callback, -1,
                    new InkeConnException(
                            "no connection obj, has been unsubscribed?"), null);
            return;
        }

        if (connection.isShutdown()) {
            Callback.callFailed(callback,
                    2002,
                    new InkeConnException("this connection has been shutdown"), null);
            return;
        }

        // 已登陆则直接订阅，否则等待登陆成功后再订阅，频道关闭则回调失败
        if (channel.isLoginSuccess()) {
            subscribeOnLoginState(connection, channel, action, callback);
        } else {
            // isFuncCalled lets exactly one of the close event, the login event or the re-check
            // below go ahead, since more than one of them can fire.
            final AtomicBoolean isFuncCalled = new AtomicBoolean(false);
            InKeConnChannelStatusObserver observer = new InKeConnChannelStatusObserver() {

                @Override
                public void onChannelClose(InKeChannelCloseEvent event) {
                    // Unregisters before the guard, so the observer is dropped even if another
                    // path already went ahead.
                    channel.unregisterStatusObserver(this);
                    if (isFuncCalled.compareAndSet(false, true)) {
                        Callback.callFailed(callback, -1,
                                new InkeConnException("subscribe is failed, because channel is closed"), null);
                    }
                }

                @Override
                public void onLoginSuccess(LoginResultEvent event) {
                    channel.unregisterStatusObserver(this);
                    if (isFuncCalled.compareAndSet(false, true)) {
                        // Reads mConnection again, because unsubscribe may have cleared it, or the
                        // connection may have shut down, while this channel was still logging in.
                        final Connection realConnection = mConnection;
                        if (realConnection == null || realConnection.isShutdown()) {
                            Callback.callFailed(callback, -1,
                                    new InkeConnException("subscribe is canceled, because unsubscribe called"), null);
                            return;
                        }
                        subscribeOnLoginState(realConnection, channel, action, callback);
                    }
                }

            };
            channel.registerStatusObserver(observer);
            // 注册监听前已登陆成功，登陆事件可能已错过，直接订阅
            if (channel.isLoginSuccess() && isFuncCalled.compareAndSet(false, true)) {
                channel.unregisterStatusObserver(observer);
                subscribeOnLoginState(connection, channel, action, callback);
            }
        }
    }

    private void subscribeOnLoginState(
            final Connection connection,
            final InKeConnChannel channel,
            final UInt16 action,
            final Callback callback
    ) {
        // startTime measures the elapsed time reported in SubscribeResultEvent. The timeout is
        // read from configuration on each send.
        final long startTime = ConnUtils.nowInMills();
        final long timeoutInMills = getSubscribeTimeoutMills();

        final InKeConnPacket msg = buildSubscribeMsg(connection, mSubscribeId, action);
        ConnLog.i(TAG, String.format("subscribe start: subscribeID = %s, action = %s", mSubscribeId, action));
        channel.sendWithResponse(msg, timeoutInMills, new InKeChannelResponseCallback() {
            @Override
            public void onFailed(int code, String msg) {
                Callback.callFailed(callback, code, new InkeConnException(msg), null);
            }

            @Override
            public void onSendSuccess() {
                ConnLog.d(TAG, String.format(Locale.US, "subscribe outbound success, subscribeID = %s, action = %s", mSubscribeId, action));
            }

            @Override
            public void onResponse(InKeConnPacket rsp) {
                // Replies with any other cmd are ignored, so such a reply neither completes the
                // callback nor fires a result event.
                if (Cmd.SUBSCRIBE.equals(rsp.cmd)) {
                    boolean success = ConnUtils.isSuccess(rsp);
                    if (success) {
                        Callback.callSuccess(callback, null);
                        ConnLog.i(TAG, String.format("subscribe success (action = %s), prepared for business. Oh Ye!, subscribeID = %s", action, mSubscribeId));
                    } else {
                        // A non-success reply reports code 3002, with the reply rescode appended
                        // to the message.
                        Callback.callFailed(callback, 3002,
                                new InkeConnException("\u670d\u52a1\u7aef\u9519\u8bef:" + rsp.rescode), null);
                        ConnLog.e(TAG, String.format(Locale.US, "subscribe fail, back msg = %s", rsp));
                    }

                    ConnSocketAddress addr = channel.getAddress();
                    // The result event fires for both outcomes, after the callback. It carries the
                    // elapsed milliseconds plus the channel type, ip and port.
                    connection.fireUserEvent(new SubscribeResultEvent(
                            action,
                            success,
                            rsp.rescode,
                            ConnUtils.nowInMills() - startTime,
                            mSubscribeId,
                            channel.getType(),
                            addr.ip,
                            String.valueOf(addr.port)
                    ));
                }
            }

            @Override
            public void onResponseTimeout() {
                ConnLog.w(TAG, String.format(Locale.US, "subscribe timeout, subscribeID = %s, action = %s", mSubscribeId, action));
                // A timeout reports code 1001 with an empty JSONObject rather than null, then
                // fires a SubscribeTimeoutEvent with the configured timeout.
                Callback.callFailed(callback, 1001,
                        new InkeConnException("\u8ba2\u9605\u6d88\u606f\u53d1\u9001\u8d85\u65f6"), new JSONObject());
                connection.fireUserEvent(
                        new SubscribeTimeoutEvent(timeoutInMills,
                                channel.getType(),
                                channel.getAddress()));
            }
        });

        // Fired after sendWithResponse returns, so the start event follows the send request.
        connection.fireUserEvent(new StartSubscribeEvent(mSubscribeId, channel.getType()));

    }

    /**
     * A null or shut-down connection fails with -1 and leaves state untouched. Otherwise
     * mConnection is cleared before any packet goes out, which cancels pending login waits and
     * makes later channel-added resubscribes fail.
     */
    @Override
    public synchronized void unsubscribe(final Callback callback) {
        final Connection connection = mConnection;
        if (connection == null) {
            Callback.callFailed(callback, -1, new InkeConnException("no subscribe"), null);
            return;
        }

        if (connection.isShutdown()) {
            Callback.callFailed(callback, -1,
                    new InkeConnException("connection is shutdown"), null);
            return;
        }

        mConnection = null;
        // 移除 频道 变化监控
        final InKeConnChannelPool pool = connection.getChannelPool();
        pool.removeObserver(mSubscribeWhenChannelAdded);

        // Iterates every channel in the pool, not only the active ones that subscribe uses.
        final Collection<InKeConnChannel> all = pool.getAll().values();
        final int allCount = all.size();
        // An empty pool counts as success at once.
        if (allCount == 0) {
            Callback.callSuccess(callback, null);
            return;
        }

        final AtomicInteger completeCount = new AtomicInteger(0);
        final AtomicBoolean failFlag = new AtomicBoolean(false);

        for (InKeConnChannel channel:all) {
            if (channel == null) continue;
            unsubscribeOnConnectionUsable(connection, channel, new Callback() {
                @Override
                public void onFail(int errorCode, Throwable cause, JSONObject data) {
                    // The first failure reports -1 at once and sets failFlag, so no later success
                    // can report success. With three channels and one failing, the caller gets
                    // only that failure.
                    completeCount.incrementAndGet();
                    if (failFlag.compareAndSet(false, true)) {
                        Callback.callFailed(callback, -1,
                                new InkeConnException("has channel unsubscribe failed, retry later..."), null);
                    }
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // Success is reported only by the completion that reaches allCount, and only
                    // if no failure came first.
                    boolean call = completeCount.incrementAndGet() == allCount;
                    if (call && !failFlag.get()) {
                        Callback.callSuccess(callback, null);
                    }
                }
            });
        }
    }

    private void unsubscribeOnConnectionUsable(final Connection connection,
                                               final InKeConnChannel channel,
                                               final Callback callback) {
        // A channel that has not logged in fails with 2004 at once instead of waiting, and that
        // single failure fails the whole unsubscribe.
        if (!channel.isLoginSuccess()) {
            // channel 尚未登陆成功，直接回调失败
            Callback.callFailed(
                    callback,
                    2004,
                    new InkeConnException("this channel has not logged in"),
                    null);
            return;
        }
        final long startTime = ConnUtils.nowInMills();
        long timeoutInMills = getSubscribeTimeoutMills();
        InKeConnPacket msg = buildSubscribeMsg(connection, mSubscribeId, SubscribeRequest.ACTION_UN_SUBSCRIBE);
        ConnLog.d(TAG, String.format(Locale.US, "unSubscribe outbound send, subscribeID = %s", mSubscribeId));
        channel.sendWithResponse(msg, timeoutInMills, new InKeChannelResponseCallback() {
            @Override
            public void onFailed(int code, String msg) {
                ConnLog.e(TAG, String.format(Locale.US, "unSubscribe send fail, subscribeID = %s, msg = %s", mSubscribeId, msg));
                Callback.callFailed(callback, code, new InkeConnException(msg), null);
            }

            @Override
            public void onSendSuccess() {
                ConnLog.d(TAG, String.format(Locale.US, "unSubscribe outbound success, subscribeID = %s", mSubscribeId));
            }

            @Override
            public void onResponse(InKeConnPacket rsp) {

                // Unlike subscribe, the result event fires before the callback. The callback is
                // called directly, since it is always the counting wrapper built in unsubscribe.
                if (Cmd.SUBSCRIBE.equals(rsp.cmd)) {
                    boolean success = ConnUtils.isSuccess(rsp);


                    // 发送埋点
                    ConnSocketAddress addr = channel.getAddress();
                    connection.fireUserEvent(new SubscribeResultEvent(
                            SubscribeRequest.ACTION_UN_SUBSCRIBE,
                            success,
                            rsp.rescode,
                            ConnUtils.nowInMills() - startTime,
                            mSubscribeId,
                            channel.getType(),
                            addr.ip,
                            String.valueOf(addr.port)
                    ));

                    if (success) {
                        callback.onSuccess(null);
                    } else {
                        // A non-success reply reports code 3004, with the rescode appended.
                        callback.onFail(3004,
                                new InkeConnException("\u670d\u52a1\u7aef\u9519\u8bef:" + rsp.rescode), null);
                    }
                }
            }

            @Override
            public void onResponseTimeout() {
                ConnLog.w(TAG, String.format(Locale.US, "unSubscribe timeout, subscribeID = %s", mSubscribeId));
                // A timeout reports 1001, as in the subscribe path, then fires an
                // UnsubscribeTimeoutEvent.
                Callback.callFailed(callback, 1001,
                        new InkeConnException("\u8ba2\u9605\u6d88\u606f\u53d1\u9001\u8d85\u65f6"), new JSONObject());
                // 埋个点
                connection.fireUserEvent(new UnsubscribeTimeoutEvent(timeoutInMills,
                        channel.getType(),
                        channel.getAddress()));
            }
        });

        connection.fireUserEvent(new StartUnSubscribeEvent(mSubscribeId, channel.getType()));
    }

    /**
     * Subscribe, resubscribe and unsubscribe packets are all built through SubscribeRequest and
     * differ only in the action passed.
     */
    private InKeConnPacket buildSubscribeMsg(Connection connection, String subscribeId, UInt16 action) {
        return SubscribeRequest.build(subscribeId).buildSubscribeMsg(connection, action);
    }

    /** 新增频道时重新订阅 */
    private final InKeConnChannelPool.InKeConnChannelPoolObserver mSubscribeWhenChannelAdded
            = new InKeConnChannelPool.InKeConnChannelPoolObserver() {
        @Override
        public void onChannelAdded(InKeConnChannel channel) {
            // Each added channel is subscribed with ACTION_RESUBSCRIBE and a null callback. The
            // send still fires start and result events.
            subscribe(channel, SubscribeRequest.ACTION_RESUBSCRIBE, null);
        }
    };

    /**
     * Read from ConfigurationManager on every request, so a configuration change applies to the
     * next subscribe or unsubscribe.
     */
    private long getSubscribeTimeoutMills() {
        return ConfigurationManager.getConfig().getSubscribeTimeoutInMills();
    }
}
