/*
 * Runs a Runnable on the main thread, directly when the caller is already on it and otherwise by
 * posting it to a shared Handler on the main looper.
 */
package com.wellara.inke_atom;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行：已在主线程时立即执行，否则投递到主线程
 */
public final class ThreadUtils {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
