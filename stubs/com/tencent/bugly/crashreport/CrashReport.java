/*
 * Stand-in for Tencent Bugly's CrashReport (AAR + native libraries, no jar that runs on the JVM):
 * the strategy that carries the app's crash callback, and that callback.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.Map;

public class CrashReport {

    public static class UserStrategy {
        private CrashHandleCallback mCallback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            mCallback = callback;
        }

        public CrashHandleCallback getCrashHandleCallback() {
            return mCallback;
        }
    }

    public static class CrashHandleCallback {
        public static final int CRASHTYPE_JAVA_CRASH = 0;

        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage,
                                                      String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage,
                                                       String errorStack) {
            return null;
        }
    }
}
