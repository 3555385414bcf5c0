/*
 * Holds one process-wide Context, volatile so a value set on the main thread is seen by other
 * threads.
 */
package com.quavatro.ingkee.base.utils;

import android.content.Context;

/**
 * 全局 Application Context，由 Application 在启动时设置
 */
public final class GlobalContext {
    private static volatile Context sAppContext;

    private GlobalContext() {
    }

    public static void setAppContext(Context context) {
        // Stores the application context rather than the one passed, so a passed Activity is not
        // kept alive; null clears it.
        sAppContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
