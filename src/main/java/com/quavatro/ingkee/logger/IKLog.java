/*
 * Sends each line to xlog and, while LoggerConfig.showLog is true, also to the Android log at the
 * same level. The format variants call String.format with the default locale only when arguments
 * are given. flush asks xlog to write out its buffer.
 */
package com.quavatro.ingkee.logger;

import android.util.Log;

import com.tencent.mars.xlog.Xlog;

import java.util.Locale;

/**
 * 应用日志：写入 xlog，showLog 打开时同时输出到控制台
 */
public final class IKLog {
    private static final String DEFAULT_TAG = "IKLog";
    private static final LoggerConfig sConfig = new LoggerConfig();

    private IKLog() {
    }

    public static class LoggerConfig {
        /**
         * Volatile and shared through getLoggerConfig, so a change from any thread applies to the
         * next write.
         */
        public volatile boolean showLog = true;
    }

    public static LoggerConfig getLoggerConfig() {
        return sConfig;
    }

    public static void i(String msg) {
        write(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void e(String msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format(format, args));
    }

    public static void flush() {
        Xlog.appenderFlush(true);
    }

    private static String format(String format, Object... args) {
        // 无参数时原样输出，避免消息里的 % 被当作格式符
        return args == null || args.length == 0 ? format : String.format(Locale.getDefault(), format, args);
    }

    private static void write(int level, String tag, String msg) {
        Xlog.log(level, tag, msg);
        if (sConfig.showLog) {
            // String.valueOf lets a null message print as "null".
            Log.println(level, tag, String.valueOf(msg));
        }
    }
}
