/*
 * Sets up the shared Trackers singleton against a local TrackCollector, registers the AOP
 * analytics plugin and checks that init, getPrefix and the three manual app lifecycle calls work.
 * Each lifecycle event id must reach the collector at least once with einfo.is_auto false.
 */
package com.wellara.inke_aop_data_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.quavatro.ingkee.tracker.Trackers;
import com.wellara.inke_data_analytics.TrackerConfigWrapper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import stubserver.TrackCollector;

@RunWith(RobolectricTestRunner.class)
public class InkeAopDataAnalyticsPluginTest {
    private static final String CH = "inke_aop_data_analytics";

    @Test
    public void initPrefixAndManualEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackCollector c = new TrackCollector();
        // Tracking is enabled before init so the events below are not dropped.
        Trackers.getInstance().setEnable(true);
        Trackers.getInstance().init(app, new TrackerConfigWrapper(c.url()));
        FlutterEngine engine = new FlutterEngine(app, null, false, false);
        engine.getPlugins().add(new InkeAopDataAnalyticsPlugin());
        DartSide dart = new DartSide(engine.getDartExecutor());

        assertEquals(true, dart.call(CH, "init", null).result);
        assertEquals("lanletro", dart.call(CH, "getPrefix", null).result);
        for (String m : new String[]{"trackAppStart", "trackAppEnd", "trackAppHeartbeat"}) {
            assertTrue(dart.call(CH, m, null).success);
        }
        // A real-time "mark" event is sent last and awaited for up to 5000 ms, giving the
        // lifecycle events sent earlier time to reach the collector.
        Trackers.getInstance().sendTrackData(new HashMap(), "mark", "e", true);
        c.await("mark", 1, 5000);
        for (String eid : new String[]{"app_start", "app_end", "app_heartbeat"}) {
            boolean manual = false;
            for (JsonObject e : c.events(eid)) {
                // |= makes one manual event per id enough, since the collector may hold several
                // events with the same eid.
                manual |= !e.getAsJsonObject("einfo").get("is_auto").getAsBoolean();
            }
            assertTrue(eid, manual);
        }
    }
}
