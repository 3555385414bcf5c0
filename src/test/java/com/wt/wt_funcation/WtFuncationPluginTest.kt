package com.wt.wt_funcation

import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WtFuncationPluginTest {
  @Test
  fun platformVersionOnly() {
    val engine = FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false)
    engine.plugins.add(WtFuncationPlugin())
    val dart = DartSide(engine.dartExecutor)
    assertEquals("Android " + Build.VERSION.RELEASE, dart.call("wt_funcation", "getPlatformVersion", null).result)
    assertTrue(dart.call("wt_funcation", "getBatteryLevel", null).notImplemented)
  }
}
