/*
 * Runs a task on the main thread, synchronously when already there and otherwise posted for later,
 * so callers cannot rely on it having run when the call returns.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {
    /** 已在主线程时直接执行，否则投递到主线程 */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
