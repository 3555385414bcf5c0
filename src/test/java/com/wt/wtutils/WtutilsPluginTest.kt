/*
 * Registers WtutilsPlugin and WtFuncationPlugin on a Flutter engine and calls their channels
 * through DartSide. Replies are checked before an Activity is attached, while it is attached,
 * after it is detached, and after all plugins are removed. forbidShot returns false while there is
 * no activity. With an activity it sets FLAG_SECURE on the window and returns true, and allowShot
 * clears the flag again.
 */
package com.wt.wtutils

import android.app.Activity
import android.os.Build
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.wt.wt_funcation.WtFuncationPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WtutilsPluginTest {
  @Test
  fun wtChannels() {
    val engine = FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false)
    engine.plugins.add(WtutilsPlugin())
    engine.plugins.add(WtFuncationPlugin())
    val dart = DartSide(engine.dartExecutor)
    assertEquals("Android " + Build.VERSION.RELEASE, dart.call("wt_funcation", "getPlatformVersion", null).result)
    // getBatteryLevel is answered as not implemented, not as an error.
    assertTrue(dart.call("wt_funcation", "getBatteryLevel", null).notImplemented)
    // Device info comes back as a map with model and sdkInt taken from Build.
    val info = dart.call("wt_ext_device", "getDeviceInfo", null).result as Map<*, *>
    assertEquals(Build.MODEL, info["model"])
    assertEquals(Build.VERSION.SDK_INT, info["sdkInt"])
    // Unlike the calls above, this call on the wtutils channel is expected not to complete.
    assertFalse(dart.call("wtutils", "anything", null).done)
    assertEquals(false, dart.call("wt_forbid_shot", "forbidShot", null).result)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    engine.plugins.attachToActivity(activity)
    assertEquals(true, dart.call("wt_forbid_shot", "forbidShot", null).result)
    // Kotlin's infix and binds tighter than !=, so this reads as (flags and FLAG_SECURE) != 0.
    assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
    dart.call("wt_forbid_shot", "allowShot", null)
    assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)

    engine.plugins.detachFromActivity(activity)
    // After detach there is no window to secure, so forbidShot reports false again.
    assertEquals(false, dart.call("wt_forbid_shot", "forbidShot", null).result)
    engine.plugins.removeAll()
    // removeAll unregisters the handlers, so both channels now answer not implemented.
    assertTrue(dart.call("wt_forbid_shot", "forbidShot", null).notImplemented)
    assertTrue(dart.call("wt_ext_device", "getDeviceInfo", null).notImplemented)
  }
}
