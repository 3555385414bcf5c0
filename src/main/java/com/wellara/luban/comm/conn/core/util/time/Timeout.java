/*
 * One-shot deadline timer on a shared executor; the delay is converted to milliseconds once, in
 * the constructor.
 */
package com.wellara.luban.comm.conn.core.util.time;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 超时检查：startCheck 后到时未被 cancel 则执行回调；再次 startCheck 会取消上一次
 */
public class Timeout {
    private final ScheduledExecutorService mExecutor;
    private final long mTimeoutInMills;
    private Future<?> mFuture;

    public Timeout(ScheduledExecutorService executor, long time, TimeUnit unit) {
        mExecutor = executor;
        // E.g. 10 SECONDS is stored as 10000.
        mTimeoutInMills = unit.toMillis(time);
    }

    public synchronized void startCheck(Runnable onTimeout) {
        ConnUtils.cancelFuture(mFuture);
        mFuture = mExecutor.schedule(onTimeout, mTimeoutInMills, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        // A callback that is already running is not interrupted, because the future is cancelled
        // with false.
        ConnUtils.cancelFuture(mFuture);
        mFuture = null;
    }

    public long getTimeoutInMills() {
        return mTimeoutInMills;
    }
}
