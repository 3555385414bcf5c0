/*
 * Stand-in for Flutter's PlatformChannel (the Flutter engine is served by no registry this machine
 * reaches): the "flutter/platform" method channel, decoded into calls on a PlatformMessageHandler.
 */
package io.flutter.embedding.engine.systemchannels;

import android.content.pm.ActivityInfo;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;

/**
 * Routes "flutter/platform" calls to the registered PlatformMessageHandler. This stub answers only
 * SystemNavigator.pop and SystemChrome.setPreferredOrientations and gives notImplemented for every
 * other method, whereas Flutter's channel also serves clipboard, haptic, sound and system UI
 * calls.
 */
public class PlatformChannel {
    private static final List<String> ORIENTATIONS = Arrays.asList("DeviceOrientation.portraitUp",
            "DeviceOrientation.landscapeLeft", "DeviceOrientation.portraitDown", "DeviceOrientation.landscapeRight");
    private static final int[] SINGLE = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
    private volatile PlatformMessageHandler mPlatformMessageHandler;

    public PlatformChannel(DartExecutor dartExecutor) {
        new MethodChannel(dartExecutor, "flutter/platform").setMethodCallHandler(this::onMethodCall);
    }

    public void setPlatformMessageHandler(PlatformMessageHandler platformMessageHandler) {
        mPlatformMessageHandler = platformMessageHandler;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        PlatformMessageHandler handler = mPlatformMessageHandler;
        if (handler == null) {
            // 没有宿主处理时不回复，与引擎一致
            return;
        }
        switch (call.method) {
            case "SystemNavigator.pop":
                handler.popSystemNavigator();
                result.success(null);
                break;
            case "SystemChrome.setPreferredOrientations":
                handler.setPreferredOrientations(decodeOrientations((List<?>) call.arguments));
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private static int decodeOrientations(List<?> names) {
        int mask = 0;
        int first = -1;
        for (Object name : names) {
            int i = ORIENTATIONS.indexOf(name);
            if (i < 0) {
                // Here an unknown name throws out of onMethodCall with no reply, whereas Flutter
                // answers the call with an error result.
                throw new IllegalArgumentException("Unknown orientation " + name);
            }
            first = first < 0 ? i : first;
            mask |= 1 << i;
        }
        switch (mask) {
            case 0:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            case 5:
                return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            case 10:
                return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            case 11:
                return ActivityInfo.SCREEN_ORIENTATION_USER;
            case 15:
                return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
            default:
                return SINGLE[first];
        }
    }

    public interface PlatformMessageHandler {
        void popSystemNavigator();

        void setPreferredOrientations(int androidOrientation);
    }
}
