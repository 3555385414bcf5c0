/*
 * Exercises the analytics plugin over the "inke_data_analytics" channel against a local
 * TrackCollector that receives uploaded events. JUnit creates a new instance per test, so the
 * constructor gives each test its own collector, engine and Dart side; ActivityHelper is
 * initialised so tracked events can carry the current activity as their path. One test checks
 * upload order, batching and event fields; the other covers argument errors and tracking with
 * upload turned off.
 */
package com.wellara.inke_data_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.TrackCollector;

@RunWith(RobolectricTestRunner.class)
public class InkeDataAnalyticsPluginTest {
    private static final String CH = "inke_data_analytics";
    private final TrackCollector c;
    private final DartSide dart;

    public InkeDataAnalyticsPluginTest() throws Exception {
        c = new TrackCollector();
        Application app = RuntimeEnvironment.getApplication();
        ActivityHelper.getInstance().init(app);
        FlutterEngine engine = new FlutterEngine(app, null, false, false);
        engine.getPlugins().add(new InkeDataAnalyticsPlugin());
        dart = new DartSide(engine.getDartExecutor());
    }

    /**
     * Values are Objects so ints, booleans and nested maps reach the plugin with their own types.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // 之前的实时埋点都已到达收集端后返回
    private void drain() throws Exception {
        // This real-time marker is awaited for up to 5000 ms, giving events sent before it time to
        // arrive.
        Trackers.getInstance().sendTrackData(new HashMap(), "mark", "e", true);
        c.await("mark", 1, 5000);
    }

    @Test
    public void trackAndTrackWith() throws Exception {
        assertEquals(true, dart.call(CH, "init", args("uploadUrl", c.url())).result);
        // Sets a uid so it can be checked in the uploaded atom.
        AtomManager.getInstance().getAtomBuilder().setUidSid("u1", "s1").build();
        // With a batch size of 3, upload only happens once all three test events are queued.
        Trackers.getInstance().getTrackerConfig().setBatchSize(3);
        assertEquals(true, dart.call(CH, "track", args("eid", "t0", "etype", "click", "k", "v")).result);
        // Sent before any activity exists, without needPath.
        assertEquals(true, dart.call(CH, "trackWith", args("eid", "t2", "etype", "show", "priority", 2)).result);
        // An activity is started before t1 so its needPath event records that activity's class
        // name.
        Robolectric.buildActivity(Activity.class).setup();
        dart.call(CH, "trackWith", args("eid", "t1", "etype", "show", "priority", 1, "needPath", true,
                "einfo", args("a", 1)));

        c.await("t0", 1, 5000);
        List<JsonObject> got = new ArrayList<>();
        List<String> eids = new ArrayList<>();
        // events(null) returns every received event; only the "t" ids from this test are kept.
        for (JsonObject e : c.events(null)) {
            if (e.get("eid").getAsString().startsWith("t")) {
                got.add(e);
                eids.add(e.get("eid").getAsString());
            }
        }
        // Sent as t0, t2, t1 but expected as t1, t2, t0: priority 1 first, then priority 2, then
        // the plain track call.
        assertEquals(List.of("t1", "t2", "t0"), eids);
        JsonObject t0 = got.get(2);
        // Keys of a track call other than eid and etype end up in einfo, here just "k".
        assertEquals("{\"k\":\"v\"}", t0.get("einfo").toString());
        assertEquals("click", t0.get("etype").getAsString());
        assertEquals("u1", t0.getAsJsonObject("atom").get("uid").getAsString());
        assertEquals(Activity.class.getName(), got.get(0).get("path").getAsString());
        assertEquals(1, got.get(0).getAsJsonObject("einfo").get("a").getAsInt());
    }

    @Test
    public void errorsAndNoUpload() throws Exception {
        // A missing uploadUrl fails with a message naming it; an empty one fails as well.
        assertTrue(dart.call(CH, "init", args()).errorMessage.contains("uploadUrl"));
        assertTrue(dart.call(CH, "init", args("uploadUrl", "")).error);
        // A non-Map argument fails with this fixed error code.
        assertEquals("埋点参数必须为Map类型", dart.call(CH, "track", "x").errorCode);
        assertTrue(dart.call(CH, "trackWith", args("etype", "e")).errorMessage.startsWith("eid==null"));
        assertTrue(dart.call(CH, "trackWith", args("eid", "e")).errorMessage.startsWith("etype==null"));

        // With needUpload false, track returns false and nothing may be uploaded.
        assertEquals(true, dart.call(CH, "init", args("uploadUrl", c.url(), "needUpload", false)).result);
        assertEquals(false, dart.call(CH, "track", args("eid", "off", "isRealTime", true)).result);
        dart.call(CH, "trackWith", args("eid", "off", "etype", "e", "isRealTime", true));
        // Re-enables upload and drains, so "off" events held back and sent later would still be
        // caught.
        dart.call(CH, "init", args("uploadUrl", c.url()));
        drain();
        assertTrue(c.events("off").isEmpty());
    }
}
