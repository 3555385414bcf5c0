/*
 * Logs one line per call: method, URL, milliseconds since callStart, and "ok" or the failure.
 * FACTORY creates a listener per call, so mStart belongs to exactly one call.
 */
package com.quavatro.ingkee.network.quality;

import android.os.SystemClock;

import com.quavatro.ingkee.logger.IKLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * 网络质量：记录每个请求的耗时与结果
 */
public class HttpEventListener extends EventListener {
    private static final String TAG = "HttpQuality";
    public static final EventListener.Factory FACTORY = call -> new HttpEventListener();

    private long mStart;

    @Override
    public void callStart(Call call) {
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the duration.
        mStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(Call call) {
        report(call, null);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        report(call, ioe);
    }

    private void report(Call call, IOException ioe) {
        IKLog.i(TAG, "%s %s %dms %s", call.request().method(), call.request().url(),
                SystemClock.elapsedRealtime() - mStart, ioe == null ? "ok" : "failed: " + ioe);
    }
}
