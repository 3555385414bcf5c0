/*
 * Stand-in for Flutter's MethodChannel (the Flutter engine is served by no registry this machine
 * reaches): the handler is kept by the messenger for the Dart side to call; invokeMethod records
 * the call on the messenger for the Dart side to read.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger mMessenger;
    private final String mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setMessageHandler(mName, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        mMessenger.sentToDart(mName).add(new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
