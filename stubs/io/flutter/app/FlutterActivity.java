/*
 * Stand-in for Flutter's old-embedding io.flutter.app.FlutterActivity (the engine is served by no
 * registry this machine reaches): its view is the activity's own in-memory messenger. Plug-ins of
 * this embedding use their channel name as plug-in key, so a key counts as present when a handler
 * is set on that channel.
 */
package io.flutter.app;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterActivity extends Activity {
    private final DartExecutor mFlutterView = new DartExecutor();

    public BinaryMessenger getFlutterView() {
        return mFlutterView;
    }

    public boolean hasPlugin(String key) {
        return mFlutterView.getMessageHandler(key) != null;
    }
}
