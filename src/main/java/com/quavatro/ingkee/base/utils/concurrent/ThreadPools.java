/*
 * Exposes one shared executor for blocking IO work through a Supplier that always returns the same
 * instance, created when ThreadPools is first loaded; its threads are named ik-io-N.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import java.util.function.Supplier;

/**
 * 公共线程池
 */
public final class ThreadPools {

    private static final InkeThreadPoolExecutor IO = new InkeThreadPoolExecutor("ik-io");

    /** IO 线程池：网络连接、读写等阻塞任务 */
    public static final Supplier<InkeThreadPoolExecutor> IO_THREAD_POOL = () -> IO;

    private ThreadPools() {
    }
}
