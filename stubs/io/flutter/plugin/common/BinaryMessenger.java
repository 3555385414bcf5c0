/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is served by no registry
 * this machine reaches). No codec: messages stay Java objects and are delivered in memory. The
 * platform side keeps one handler per channel; what it sends to Dart is recorded per channel.
 */
package io.flutter.plugin.common;

import java.util.List;

public interface BinaryMessenger {
    /** Handler of a channel: a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler; null removes it. */
    void setMessageHandler(String channel, Object handler);

    Object getMessageHandler(String channel);

    /** Live record of the calls the platform side sent to Dart on this channel. */
    List<MethodCall> sentToDart(String channel);
}
