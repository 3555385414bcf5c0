/*
 * Part of the Flutter engine stand-in (the engine is served by no registry this machine reaches):
 * plays the Dart side for runs and tests. It calls the platform's channel handlers, listens on
 * event channels and reads what the platform sent to Dart, all in memory through one messenger.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartSide {
    private final BinaryMessenger mMessenger;
    private final Map<String, Sink> mSinks = new HashMap<>();

    public DartSide(BinaryMessenger messenger) {
        mMessenger = messenger;
    }

    /** Calls the channel's MethodCallHandler; a channel without one answers notImplemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Object handler = mMessenger.getMessageHandler(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            reply.notImplemented();
            return reply;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // 与引擎一致：处理者抛出的异常作为 error 回给 Dart
            if (!reply.done) {
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
        return reply;
    }

    public List<MethodCall> invocations(String channel) {
        return mMessenger.sentToDart(channel);
    }

    /** Starts listening; returns the live list of events (an error event is recorded as a Reply). */
    public List<Object> listen(String channel, Object arguments) {
        Object handler = mMessenger.getMessageHandler(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        // A second listen on the same channel first cancels the earlier one, so the handler gets
        // onCancel before the new onListen and the old event list stops growing.
        if (mSinks.containsKey(channel)) {
            cancel(channel);
        }
        Sink sink = new Sink();
        mSinks.put(channel, sink);
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return sink.events;
    }

    public void cancel(String channel) {
        Sink sink = mSinks.remove(channel);
        Object handler = mMessenger.getMessageHandler(channel);
        // Cancelling a channel that nobody is listening to does nothing, so onCancel runs at most
        // once for each listen.
        if (sink != null) {
            sink.ended = true;
            if (handler instanceof EventChannel.StreamHandler) {
                ((EventChannel.StreamHandler) handler).onCancel(null);
            }
        }
    }

    public Reply platformMessage(String method, Object arguments) {
        return call("flutter/platform", method, arguments);
    }

    public String pushedRoute() {
        List<MethodCall> calls = invocations("flutter/navigation");
        // Scans from the newest call, so the latest pushRoute wins; null when no pushRoute was
        // sent.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if ("pushRoute".equals(calls.get(i).method)) {
                return (String) calls.get(i).arguments;
            }
        }
        return null;
    }

    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public boolean success, error, notImplemented;
        public Object result;
        public String errorCode, errorMessage;
        public Object errorDetails;

        private void answer() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public synchronized void success(Object result) {
            answer();
            this.result = result;
            success = true;
            done = true;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            error = true;
            done = true;
        }

        @Override
        public synchronized void notImplemented() {
            answer();
            notImplemented = true;
            done = true;
        }
    }

    private static class Sink implements EventChannel.EventSink {
        final List<Object> events = new CopyOnWriteArrayList<>();
        volatile boolean ended;

        @Override
        public void success(Object event) {
            if (!ended) {
                events.add(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended) {
                Reply reply = new Reply();
                reply.error(errorCode, errorMessage, errorDetails);
                events.add(reply);
            }
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
