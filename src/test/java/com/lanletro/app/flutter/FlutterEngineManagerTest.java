/*
 * Checks FlutterEngineManager's engine setup. preloadFlutterEngine, called twice, must leave one
 * engine in FlutterEngineCache under cache_engine, the same one getFlutterEngine returns. That
 * engine must hold HostLifeCyclePlugin and a handler on each of ten named channels, with nothing
 * logged under PluginRegistry. Host foreground and background moves then reach Dart on the
 * host_lifecycle channel. Running setupDartRuntime twice on one engine starts Dart and leaves one
 * DartExecutor log entry.
 */
package com.lanletro.app.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.HostLifeCyclePlugin;

import java.lang.reflect.Field;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlutterEngineManagerTest {
    @Test
    public void preloadCachesOneEngineWithEveryPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngineManager manager = FlutterEngineManager.getInstance();
        // The second preload must not add another engine or register plugins again; no log under
        // PluginRegistry is expected from either call.
        manager.preloadFlutterEngine(app);
        manager.preloadFlutterEngine(app);
        FlutterEngine engine = FlutterEngineCache.getInstance().get("cache_engine");
        assertSame(engine, manager.getFlutterEngine());
        assertTrue(engine.getPlugins().has(HostLifeCyclePlugin.class));
        for (String channel : ("com.talrivan.cupid/account plugins.yitaorelian.com/webview inke_aop_data_analytics inke_atom"
                + " inke_data_analytics nvwa_serviceinfo com.talrivan.cupid/badge com.talrivan.cupid/beauty wt_funcation wtutils").split(" ")) {
            assertNotNull(channel, engine.getDartExecutor().getMessageHandler(channel));
        }
        assertTrue(ShadowLog.getLogsForTag("PluginRegistry").isEmpty());

        // 宿主前后台切换经 HostLifeCyclePlugin 告知 Dart（监听由 Application 启动，这里补上）
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).create();
        // ActivityHelper is initialised only if it has not already picked up the new page as
        // current.
        if (ActivityHelper.getInstance().getCurrentActivity() != page.get()) {
            ActivityHelper.getInstance().init(app);
        }
        // The foreground count is reset so this page's start counts as entering the foreground and
        // its stop as leaving it.
        ActivityHelper.foregroundCount = 0;
        page.start().resume().pause().stop();
        List<MethodCall> calls = new DartSide(engine.getDartExecutor()).invocations("com.lanletro.app/host_lifecycle");
        // Start and resume, then pause and stop, give exactly one onForeground followed by one
        // onBackground.
        assertEquals(2, calls.size());
        assertEquals("onForeground", calls.get(0).method);
        assertEquals("onBackground", calls.get(1).method);
        // 每次预加载的 WebviewPlugin 都订阅默认 EventBus：换一个新的，免得影响后面的测试
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void setupDartRuntimeStartsDefaultEntrypointOnce() {
        // A fresh engine with no plugins, separate from the cached one.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false);
        FlutterEngineManager.getInstance().setupDartRuntime(engine);
        FlutterEngineManager.getInstance().setupDartRuntime(engine);
        assertTrue(engine.getDartExecutor().isExecutingDart());
        // The second call must not start Dart again, so there is exactly one DartExecutor log
        // entry.
        assertEquals(1, ShadowLog.getLogsForTag("DartExecutor").size());
    }
}
