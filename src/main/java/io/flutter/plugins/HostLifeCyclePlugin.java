/*
 * Flutter plugin that tells Dart when the host app moves between background and foreground. On
 * attach it opens the method channel and registers an activity callback under its tag. Only start
 * and stop are used, and each sends its event only when ActivityHelper.foregroundCount is at or
 * below zero. Detach removes the callback by the same tag.
 */
package io.flutter.plugins;

import android.app.Activity;

import com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * 宿主 App 前后台切换时通知 Dart：进入后台调用 onBackground，回到前台调用 onForeground
 */
public class HostLifeCyclePlugin implements FlutterPlugin {
    private static final String NAME = "com.lanletro.app/host_lifecycle";
    private static final String TAG = "HostLifeCyclePlugin";
    /**
     * Replaced on each attach. The callbacks read this field at call time, so they use whichever
     * channel was set last.
     */
    private MethodChannel mChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mChannel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        ActivityHelper.getInstance().registerLifeCallback(TAG, new ActivityHelper.ActivityLifeCallback() {
            @Override
            public void onActivityStart(Activity activity) {
                // ActivityHelper 在回调后才计数，<=0 说明从后台切回
                if (ActivityHelper.foregroundCount <= 0) {
                    // Sent with no arguments and no result callback, so any reply or error from
                    // Dart is ignored.
                    mChannel.invokeMethod("onForeground", null);
                }
            }

            @Override
            public void onActivityStop(Activity activity) {
                // ActivityHelper 在回调前已减计数，<=0 说明最后一个页面停止，切到后台
                if (ActivityHelper.foregroundCount <= 0) {
                    // Sent with no arguments and no result callback, so any reply or error from
                    // Dart is ignored.
                    mChannel.invokeMethod("onBackground", null);
                }
            }

            @Override
            public void onActivityCreate(Activity activity) {
            }

            @Override
            public void onActivityResume(Activity activity) {
            }

            @Override
            public void onActivityPause(Activity activity) {
            }

            @Override
            public void onActivityDestroy(Activity activity) {
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Uses the same TAG as the register call, so it removes the callback added on attach.
        ActivityHelper.getInstance().unRegisterLifeCallback(TAG);
    }
}
