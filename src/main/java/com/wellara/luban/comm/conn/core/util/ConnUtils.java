/*
 * Small static helpers for the connection code: argument checks, the current time, network state,
 * future cancellation, packet success tests and byte decoding.
 */
package com.wellara.luban.comm.conn.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.ResCode;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

public final class ConnUtils {

    private ConnUtils() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            // Thrown without a message.
            throw new IllegalArgumentException();
        }
    }

    public static long nowInMills() {
        return System.currentTimeMillis();
    }

    /**
     * A null context, a missing service or no active network all give false.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void cancelFuture(Future<?> future) {
        if (future != null) {
            // Passing false lets a task that has already started run to completion; only pending
            // runs are stopped.
            future.cancel(false);
        }
    }

    public static boolean isSuccess(InKeConnPacket pkt) {
        // A null packet counts as failure.
        return pkt != null && ResCode.SUCCESS.equals(pkt.rescode);
    }

    public static String bytes2Str(byte[] bytes) {
        // Null maps to an empty string; other bytes are decoded as UTF-8.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
