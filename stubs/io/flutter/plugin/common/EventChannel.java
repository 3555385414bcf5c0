/*
 * Stand-in for Flutter's EventChannel (the Flutter engine is served by no registry this machine
 * reaches): the stream handler is kept by the messenger; the Dart side listens and cancels on it.
 */
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger mMessenger;
    private final String mName;

    public EventChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        mMessenger.setMessageHandler(mName, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
