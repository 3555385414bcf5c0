/*
 * A pool with no core threads and a hand-off queue: each task goes straight to an idle thread or
 * to a new one, so tasks never wait in a queue, and idle threads end after 60 seconds.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按需建线程的线程池，空闲 60 秒回收，线程以 name-N 命名、为守护线程
 */
public class InkeThreadPoolExecutor extends ThreadPoolExecutor {

    public InkeThreadPoolExecutor(final String name) {
        // With a SynchronousQueue and an Integer.MAX_VALUE maximum, a burst of 100 blocking tasks
        // can create up to 100 threads.
        super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), new Namer(name));
    }

    private static final class Namer implements java.util.concurrent.ThreadFactory {
        private final String mName;
        private final AtomicInteger mCount = new AtomicInteger();

        Namer(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbering starts at 1 per factory, giving names such as ik-io-1 and ik-io-2.
            final Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
            // Daemon threads do not keep the JVM alive on their own.
            t.setDaemon(true);
            return t;
        }
    }
}
