/*
 * Hosts the Flutter UI. It reuses the engine that FlutterEngineManager preloaded and keeps that
 * engine alive after the activity is destroyed. A cached PlatformPlugin is also reused: if one
 * exists, it is re-pointed at the new activity and the engine's platform channel; if not, one is
 * created and cached. The window starts fullscreen without system bar backgrounds, and once the
 * first Flutter frame shows it switches to normal status-bar drawing with the screen kept on.
 * Permission results are corrected to the actual grant state before they reach Flutter.
 */
package com.lanletro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavatro.ingkee.logger.IKLog;
import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.flutter.PlatformPluginCache;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends FlutterActivity {
    private final static String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            IKLog.i("MainActivity:onCreate");
            // Errors from logging or window setup are swallowed so they cannot stop the activity
            // from being created.
            hideSystemStatusBar();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent passed to this activity gets the route extra "/index" before the
        // Flutter activity handles it.
        intent.putExtra("route", "/index");
        super.onNewIntent(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        // Returns the shared preloaded engine, so later instances of this activity attach to the
        // same Dart state.
        return FlutterEngineManager.getInstance().getFlutterEngine();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        PlatformPlugin platformPlugin = PlatformPluginCache.getInstance().get();
        if (platformPlugin != null) {
            // A cached plugin still refers to the previous activity and channel, so both are
            // swapped for the current ones before reuse.
            PlatformPluginCache.getInstance().updateActivity(platformPlugin, activity);
            PlatformPluginCache.getInstance().updatePlatformChannel(platformPlugin, flutterEngine.getPlatformChannel());
        } else {
            platformPlugin = super.providePlatformPlugin(activity, flutterEngine);
            PlatformPluginCache.getInstance().put(platformPlugin);
        }
        return platformPlugin;
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // Returning false leaves the shared engine running when the activity is destroyed, so it
        // can be used again.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IKLog.i(TAG, String.format(Locale.getDefault(), "onConfigurationChanged: old orientation = %d, new orientation = %d", newConfig.orientation, Configuration.ORIENTATION_PORTRAIT));
        // Whatever orientation the change reports, the activity asks for portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed();
        // This runs only after Flutter has drawn its first frame, so the fullscreen launch look
        // stays until real content is shown.
        updateWindowAttributes();
    }

    /**
     * 更新窗口属性
     */
    private void updateWindowAttributes() {
        Window window = getWindow();
        // Removing the window background avoids drawing it under the Flutter surface, and
        // keep-screen-on holds while the view is attached.
        window.setBackgroundDrawable(null);
        window.getDecorView().setKeepScreenOn(true);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Clears FLAG_FULLSCREEN, which LauncherActivity-style fullscreen setup uses, and adds
        // system bar background drawing, undoing the flag cleared in hideSystemStatusBar.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attributes);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    private void hideSystemStatusBar() {
        // Cleared at creation and added back in updateWindowAttributes once the Flutter UI is
        // shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置全面屏
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        IKLog.i(TAG, String.format("onRequestPermissionsResult : permissions = %s, grantResults = %s", Arrays.toString(permissions), Arrays.toString(grantResults)));
        // 以实际的权限状态校正授权结果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasException = false;
            // Assumes grantResults has one entry per permission. Each reported result is replaced
            // with the real one; for example, a reported -1 (denied) for a permission that
            // checkSelfPermission returns as 0 (granted) becomes 0.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int actualGrantResult = checkSelfPermission(permission);
                if (actualGrantResult != grantResults[i]) {
                    IKLog.e(TAG, String.format(Locale.getDefault(), "onRequestPermissionsResult: permission = %s, expect result = %d, actual result =%d", permission, grantResults[i], actualGrantResult));
                    grantResults[i] = actualGrantResult;
                    hasException = true;
                }
            }
            if (hasException) {
                Toast.makeText(this, "权限申请异常", Toast.LENGTH_SHORT).show();
            }
        }
        // Flutter receives the corrected array, not the one the system delivered.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
