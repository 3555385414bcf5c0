/*
 * Thin wrappers over android.util.Log that prefix every tag, e.g. "HandshakeRequest" logs under
 * "LuBanConn.HandshakeRequest", so all library output can be filtered together.
 */
package com.wellara.luban.comm.conn.core.util;

import android.util.Log;

/**
 * 长连接库日志
 */
public final class ConnLog {
    private static final String PREFIX = "LuBanConn.";

    private ConnLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }
}
