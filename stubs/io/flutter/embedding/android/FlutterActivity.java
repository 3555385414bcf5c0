/*
 * Stand-in for Flutter's embedding FlutterActivity (the engine is served by no registry this
 * machine reaches): hosts an engine without a renderer. The first frame is reported once, after
 * start; a new intent's "route" extra is pushed on "flutter/navigation"; permission and activity
 * results go to the listeners plug-ins added through their ActivityPluginBinding.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

public class FlutterActivity extends Activity {
    private FlutterEngine mFlutterEngine;
    private PlatformPlugin mPlatformPlugin;
    private boolean mOwnsEngine;
    private boolean mUiDisplayedReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlutterEngine = provideFlutterEngine(this);
        if (mFlutterEngine == null) {
            mFlutterEngine = new FlutterEngine(this, null, false, false);
            mOwnsEngine = true;
        }
        configureFlutterEngine(mFlutterEngine);
        mPlatformPlugin = providePlatformPlugin(this, mFlutterEngine);
        mFlutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DartExecutor executor = mFlutterEngine.getDartExecutor();
        if (!executor.isExecutingDart()) {
            executor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
        if (!mUiDisplayedReported) {
            mUiDisplayedReported = true;
            // There is no renderer, so onFlutterUiDisplayed is posted once after the first
            // onStart. Flutter's own activity calls it only when its view has rendered the first
            // frame.
            new Handler(Looper.getMainLooper()).post(this::onFlutterUiDisplayed);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String route = intent.getStringExtra("route");
        if (!TextUtils.isEmpty(route)) {
            new MethodChannel(mFlutterEngine.getDartExecutor(), "flutter/navigation").invokeMethod("pushRoute", route);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFlutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFlutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFlutterEngine.getPlugins().detachFromActivity(this);
        if (shouldDestroyEngineWithHost()) {
            mFlutterEngine.destroy();
        }
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /**
     * Empty here, while Flutter's activity by default registers the app's generated plug-ins on
     * the engine, so with this stub plug-ins attach only if a subclass adds them.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        return new PlatformPlugin(activity, flutterEngine.getPlatformChannel());
    }

    /** True when this activity made its own engine. */
    public boolean shouldDestroyEngineWithHost() {
        return mOwnsEngine;
    }

    public void onFlutterUiDisplayed() {
    }
}
