/*
 * Checks MainActivity against a FlutterEngine that setUp places in FlutterEngineCache under
 * FlutterEngineManager.ENGINE_ID, with Probe registered so activity attachment and permission
 * results can be observed. The activity attaches to that engine and starts Dart, and two instances
 * share one PlatformPlugin from PlatformPluginCache. A pop from Dart finishes the second instance
 * and leaves the first running. Other tests check that a new intent pushes /index, that window
 * flags change after the first frame, that portrait is restored after a configuration change, and
 * that permission results are rewritten from the real grant state before plugins see them, with a
 * toast when they differed.
 */
package com.lanletro.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Window;

import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.flutter.PlatformPluginCache;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Registered on each fresh engine; it records the attached activity and the last grant results
     * it was handed.
     */
    private final Probe mProbe = new Probe();
    private FlutterEngine mEngine;
    private DartSide mDart;

    @Before
    public void setUp() {
        // No Dart VM arguments, no automatic plugin registration and no waiting for restoration
        // data, so Probe is the only plugin added.
        mEngine = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false);
        mEngine.getPlugins().add(mProbe);
        // Putting the engine under ENGINE_ID replaces any engine cached by an earlier test, so
        // MainActivity picks up this one.
        FlutterEngineCache.getInstance().put(FlutterEngineManager.ENGINE_ID, mEngine);
        // DartSide wraps this engine's executor so the tests can send platform messages and read
        // pushed routes as the Dart side would.
        mDart = new DartSide(mEngine.getDartExecutor());
    }

    @Test
    public void runsOnCachedEngineAndReusesPlatformPlugin() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Attachment reached Probe through the cached engine, which shows the activity did not
        // build an engine of its own.
        assertSame(first, mProbe.mActivity);
        assertTrue(mEngine.getDartExecutor().isExecutingDart());
        // The PlatformPlugin made for the first activity must be the same object the second
        // activity uses.
        PlatformPlugin platformPlugin = PlatformPluginCache.getInstance().get();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(platformPlugin, PlatformPluginCache.getInstance().get());
        // The pop lands on the second activity, which now holds the engine; the first keeps
        // running.
        assertTrue(mDart.platformMessage("SystemNavigator.pop", null).success);
        assertTrue(second.get().isFinishing());
        assertFalse(first.isFinishing());
        // Destroying the second activity detaches plugins from it, so Probe clears mActivity, but
        // Probe stays registered and the engine outlives the activity.
        second.pause().stop().destroy();
        assertNull(mProbe.mActivity);
        assertTrue(mEngine.getPlugins().has(Probe.class));
    }

    @Test
    public void newIntentPushesIndexRoute() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Despite the /other extra, /index is the route that reaches Dart.
        controller.newIntent(new Intent().putExtra("route", "/other"));
        assertEquals("/index", mDart.pushedRoute());
    }

    @Test
    public void firstFrameRestoresWindowAndConfigChangeKeepsPortrait() {
        // Only create() runs here, so the window can be read before any frame: fullscreen is set
        // and system-bar backgrounds are not.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Window window = controller.get().getWindow();
        assertEquals(FLAG_FULLSCREEN, window.getAttributes().flags & (FLAG_FULLSCREEN | FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        controller.start().resume().visible();
        // Idling the main looper lets first-frame work run. Afterwards fullscreen is cleared, bar
        // backgrounds are drawn and the screen is kept on.
        ShadowLooper.idleMainLooper();
        assertEquals(0, window.getAttributes().flags & FLAG_FULLSCREEN);
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, window.getAttributes().flags & FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        assertTrue(window.getDecorView().getKeepScreenOn());

        // A copy of the current configuration is switched to landscape, and a landscape
        // orientation is requested first, so the change handler has something to undo.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.configurationChange(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
    }

    @Test
    public void permissionResultsCorrectedBeforePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only CAMERA is actually granted, so the reported results can be compared with the real
        // state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Results that match the real state raise no toast.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // CAMERA is reported denied although it is granted. Plugins receive it corrected to
        // granted, RECORD_AUDIO stays denied, and the mismatch raises the toast.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA, RECORD_AUDIO}, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertArrayEquals(new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}, mProbe.mSeen);
        assertEquals("权限申请异常", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Minimal activity-aware plugin. It keeps the attached activity and a copy of the grant
     * results, and returns false so it does not claim a permission result.
     */
    static class Probe implements FlutterPlugin, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
        Activity mActivity;
        int[] mSeen;

        public void onAttachedToEngine(FlutterPluginBinding binding) {
        }

        public void onDetachedFromEngine(FlutterPluginBinding binding) {
        }

        public void onAttachedToActivity(ActivityPluginBinding binding) {
            mActivity = binding.getActivity();
            // Registered here, so permission results reach Probe only after an activity has
            // attached.
            binding.addRequestPermissionsResultListener(this);
        }

        public void onDetachedFromActivityForConfigChanges() {
        }

        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        }

        public void onDetachedFromActivity() {
            mActivity = null;
        }

        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Cloned so that later writes to the caller's array cannot alter what was recorded.
            mSeen = grantResults.clone();
            return false;
        }
    }
}
