/*
 * Creates a FlutterEngine ahead of time, stores it in FlutterEngineCache under ENGINE_ID and
 * registers plugins on it; starting Dart is left to a separate setupDartRuntime call. Callers run
 * preloadFlutterEngine, then getFlutterEngine to fetch the cached engine, which is null until a
 * preload has run.
 */
package com.lanletro.app.flutter;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.HostLifeCyclePlugin;
import io.flutter.plugins.UserInfoPlugin;
import io.flutter.plugins.WebviewPlugin;

/**
 * FlutterEngine 管理类
 */
public class FlutterEngineManager {
    public static final String ENGINE_ID = "cache_engine";
    private static final String TAG = "FlutterEngineManager";

    private FlutterEngineManager() {
    }

    public static FlutterEngineManager getInstance() {
        return Singleton.sFlutterEngineManager;
    }

    private static class Singleton {
        /**
         * The holder class delays creating the instance until getInstance is first called, and
         * class initialization makes that creation happen once.
         */
        private static final FlutterEngineManager sFlutterEngineManager = new FlutterEngineManager();
    }

    public void preloadFlutterEngine(Context context) {
        // 不自动注册插件，由loadFlutterPlugin统一注册
        FlutterEngine flutterEngine = new FlutterEngine(context, null, false, false);
        // Putting the engine in the cache replaces any engine stored under the same id, so a
        // second preload leaves the earlier engine out of the cache.
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine);
        loadFlutterPlugin(flutterEngine);
    }

    /**
     * 初始化好dart运行时，使用默认入口启动
     */
    public void setupDartRuntime(FlutterEngine flutterEngine) {
        // A Dart entrypoint can run only once per engine, so the early return makes repeated calls
        // harmless.
        if (flutterEngine.getDartExecutor().isExecutingDart()) {
            return;
        }
        // DartEntrypoint 控制从哪个入口启动flutterEngine
        DartExecutor.DartEntrypoint dartEntrypoint = DartExecutor.DartEntrypoint.createDefault();
        flutterEngine.getDartExecutor().executeDartEntrypoint(dartEntrypoint);
    }

    /**
     * 注册Flutter插件
     */
    private void loadFlutterPlugin(FlutterEngine flutterEngine) {
        // HostLifeCyclePlugin acts as the marker for the three custom plugins, which are always
        // added together; the generated registrant below runs on every call.
        if (!flutterEngine.getPlugins().has(HostLifeCyclePlugin.class)) {
            flutterEngine.getPlugins().add(new HostLifeCyclePlugin());
            flutterEngine.getPlugins().add(new UserInfoPlugin());
            flutterEngine.getPlugins().add(new WebviewPlugin());
        }
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return FlutterEngineCache.getInstance().get(ENGINE_ID);
    }
}
