/*
 * Stand-in for Flutter's FlutterEngine (the engine is served by no registry this machine reaches):
 * a host without Dart VM or renderer; it owns the messenger, the platform channel and the plug-ins.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class FlutterEngine {
    private final DartExecutor mDartExecutor = new DartExecutor();
    private final PlatformChannel mPlatformChannel = new PlatformChannel(mDartExecutor);
    private final PluginRegistry mPlugins;

    /** dartVmArgs and waitForRestorationData have nothing to act on without a VM; plug-ins are registered by the host. */
    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins,
                         boolean waitForRestorationData) {
        mPlugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, mDartExecutor));
    }

    public PluginRegistry getPlugins() {
        return mPlugins;
    }

    public DartExecutor getDartExecutor() {
        return mDartExecutor;
    }

    public PlatformChannel getPlatformChannel() {
        return mPlatformChannel;
    }

    public void destroy() {
        mPlugins.removeAll();
    }
}
