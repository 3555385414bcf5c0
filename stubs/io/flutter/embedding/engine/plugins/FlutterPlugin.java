/*
 * Stand-in for Flutter's FlutterPlugin (the Flutter engine is served by no registry this machine
 * reaches): the binding hands a plug-in the application context, the messenger and the engine.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context mApplicationContext;
        private final FlutterEngine mFlutterEngine;
        private final BinaryMessenger mBinaryMessenger;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine, BinaryMessenger binaryMessenger) {
            mApplicationContext = applicationContext;
            mFlutterEngine = flutterEngine;
            mBinaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return mApplicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return mBinaryMessenger;
        }

        public FlutterEngine getFlutterEngine() {
            return mFlutterEngine;
        }
    }
}
