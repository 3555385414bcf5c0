/*
 * Stand-in for Flutter's DartExecutor (the Flutter engine is served by no registry this machine
 * reaches): there is no Dart VM, so executing an entrypoint only marks the executor as running.
 * It is the engine's BinaryMessenger: channel handlers and the calls sent to Dart live here.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final Map<String, Object> mHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> mSentToDart = new ConcurrentHashMap<>();
    private volatile boolean mExecutingDart;

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            mHandlers.remove(channel);
        } else {
            mHandlers.put(channel, handler);
        }
    }

    @Override
    public Object getMessageHandler(String channel) {
        return mHandlers.get(channel);
    }

    @Override
    public List<MethodCall> sentToDart(String channel) {
        return mSentToDart.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
    }

    public boolean isExecutingDart() {
        return mExecutingDart;
    }

    public synchronized void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (mExecutingDart) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.i(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName);
        mExecutingDart = true;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}
