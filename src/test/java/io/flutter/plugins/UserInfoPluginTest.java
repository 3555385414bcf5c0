/*
 * Exercises UserInfoPlugin's account channel through DartSide. It covers a check that content is
 * made only of Chinese characters, switching console logging for both IKLog and Xlog, the reply to
 * an unknown method, and the network-debug flag read from Flutter's shared preferences.
 */
package io.flutter.plugins;

import static org.junit.Assert.*;

import android.app.Application;

import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mars.xlog.Xlog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoPluginTest {
    private static final String CH = "com.talrivan.cupid/account";

    @Test
    public void accountChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 静态缓存的 SharedPreferences 属于上一个测试的 Application
        Field prefs = UserInfoPlugin.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        // Setting the static field to null makes the plugin fetch preferences again from this
        // test's Application.
        prefs.set(null, null);
        FlutterEngine engine = new FlutterEngine(app, null, false, false);
        engine.getPlugins().add(new UserInfoPlugin());
        DartSide dart = new DartSide(engine.getDartExecutor());
        assertEquals(true, dart.call(CH, "checkIsChineseCharacter", Map.of("content", "中文")).result);
        // A single Latin letter makes the check false.
        assertEquals(false, dart.call(CH, "checkIsChineseCharacter", Map.of("content", "中a")).result);
        // Empty content is false, not vacuously true.
        assertEquals(false, dart.call(CH, "checkIsChineseCharacter", Map.of("content", "")).result);

        DartSide.Reply off = dart.call(CH, "setLogEnable", Map.of("enableLog", false));
        // Disabling turns off both loggers' console output in one call.
        assertTrue(off.success && !IKLog.getLoggerConfig().showLog && !Xlog.isConsoleLogOpen());
        dart.call(CH, "setLogEnable", Map.of("enableLog", true));
        assertTrue(IKLog.getLoggerConfig().showLog && Xlog.isConsoleLogOpen());
        DartSide.Reply other = dart.call(CH, "whatever", null);
        // An unknown method is answered with success and a null result, not with not implemented.
        assertTrue(other.success && other.result == null);

        assertFalse(UserInfoPlugin.isNetworkDebugEnable(app));
        // Flutter's shared_preferences stores values in FlutterSharedPreferences with a flutter.
        // prefix; commit writes synchronously, so the next read sees the flag.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.key_enable_network_debug", true).commit();
        assertTrue(UserInfoPlugin.isNetworkDebugEnable(app));
    }
}
