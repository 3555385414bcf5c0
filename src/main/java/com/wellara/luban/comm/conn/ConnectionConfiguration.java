/*
 * Runtime settings for the long connection: the QoS ack interval, the handshake and subscribe
 * timeouts in milliseconds, an RSA manager, and a two-thread scheduler shared by the code that
 * receives this config.
 */
package com.wellara.luban.comm.conn;

import com.wellara.luban.comm.conn.core.crypto.RsaManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 长连接配置：超时、QoS ack 间隔、RSA 公钥和定时任务线程
 */
public class ConnectionConfiguration {

    /** QoS 消息 ack 的间隔（秒） */
    public volatile long qosMsgAckIntervalInSecond = 5;

    /**
     * Volatile, so a timeout changed on one thread applies to the next request started on any
     * thread; InKeConnChannel also uses this value as the login response timeout.
     */
    private volatile long mHandshakeTimeoutInMills = 10_000;
    private volatile long mSubscribeTimeoutInMills = 10_000;
    private final RsaManager mRsaManager = new RsaManager();
    /**
     * Two daemon threads run the timers, such as response timeouts and keep-alive checks, and
     * don't keep the process alive on their own.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(2, r -> {
        final Thread t = new Thread(r, "luban-conn-scheduler");
        t.setDaemon(true);
        return t;
    });

    public ScheduledExecutorService executorService() {
        return mExecutor;
    }

    /** 握手与登录的超时 */
    public long getHandshakeTimeoutInMills() {
        return mHandshakeTimeoutInMills;
    }

    public void setHandshakeTimeoutInMills(long timeout) {
        mHandshakeTimeoutInMills = timeout;
    }

    public long getSubscribeTimeoutInMills() {
        return mSubscribeTimeoutInMills;
    }

    public void setSubscribeTimeoutInMills(long timeout) {
        mSubscribeTimeoutInMills = timeout;
    }

    public RsaManager getRsaManager() {
        return mRsaManager;
    }
}
