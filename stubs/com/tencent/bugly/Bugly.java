/*
 * Stand-in for Tencent Bugly (crash reporting; ships as AAR + native libraries, no jar that runs on
 * the JVM). Its one local job: on an uncaught exception it hands the crash to the app's callback,
 * then to the handler that was installed before. It sends nothing anywhere.
 */
package com.tencent.bugly;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Bugly {
    private static volatile String sChannel;

    public static synchronized void init(Context context, String appId, boolean isDebug,
                                         CrashReport.UserStrategy strategy) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        final CrashReport.CrashHandleCallback callback = strategy == null ? null : strategy.getCrashHandleCallback();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (callback != null) {
                StringWriter stack = new StringWriter();
                e.printStackTrace(new PrintWriter(stack));
                String type = e.getClass().getName();
                int crashType = CrashReport.CrashHandleCallback.CRASHTYPE_JAVA_CRASH;
                try {
                    callback.onCrashHandleStart(crashType, type, e.getMessage(), stack.toString());
                    callback.onCrashHandleStart2GetExtraDatas(crashType, type, e.getMessage(), stack.toString());
                } catch (Throwable ignored) {
                    // 回调出错不能挡住后面的异常处理
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public static void setAppChannel(Context context, String channel) {
        sChannel = channel;
    }

    public static String getAppChannel() {
        return sChannel;
    }
}
