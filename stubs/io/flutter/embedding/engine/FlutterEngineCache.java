/*
 * Stand-in for Flutter's FlutterEngineCache (the Flutter engine is served by no registry this
 * machine reaches): process-wide engines by id.
 */
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngineCache {
    private static final FlutterEngineCache sInstance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> mEngines = new ConcurrentHashMap<>();

    public static FlutterEngineCache getInstance() {
        return sInstance;
    }

    public void put(String engineId, FlutterEngine engine) {
        if (engine == null) {
            mEngines.remove(engineId);
        } else {
            mEngines.put(engineId, engine);
        }
    }

    public FlutterEngine get(String engineId) {
        return mEngines.get(engineId);
    }
}
