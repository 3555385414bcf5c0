/*
 * Schedules retries with growing delays on an executor the caller supplies, with all state guarded
 * by the instance lock.
 */
package com.wellara.luban.comm.conn.core.util.time;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 指数退避重试：每次延迟乘以 factor，最多 max 毫秒；已有待执行的重试时不再安排新的
 */
public class Backoff {
    private final long mInitial;
    private final float mFactor;
    private final long mMax;
    private long mNextDelay;
    private Future<?> mPending;

    public Backoff(long initial, float factor, long max) {
        mInitial = initial;
        mFactor = factor;
        mMax = max;
        mNextDelay = initial;
    }

    public synchronized void retry(ScheduledExecutorService executor, Runnable task) {
        if (mPending != null) {
            return;
        }
        final long delay = mNextDelay;
        // E.g. initial 1000, factor 2 and max 30000 give delays of 1000, 2000, 4000, 8000 and
        // 16000, then 30000 each time after that.
        mNextDelay = Math.min((long) (delay * mFactor), mMax);
        mPending = executor.schedule(() -> {
            synchronized (Backoff.this) {
                // Cleared before the task runs, so the task itself may call retry to schedule the
                // next attempt.
                mPending = null;
            }
            task.run();
        }, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void reset() {
        // Cancels a waiting retry and restarts the sequence from the initial delay.
        ConnUtils.cancelFuture(mPending);
        mPending = null;
        mNextDelay = mInitial;
    }
}
