/*
 * Traces AutoTrackManager's app-level events through a TrackCollector that receives tracker
 * uploads. Each AutoTrackManager built by reflection counts as a process start: it sends app_start
 * with first_start 1 and mod 0, then a heartbeat carrying user_agent and is64bit. Going to the
 * background sends app_end and a heartbeat. Returning sends app_start with first_start 0 and mod
 * 1, plus another heartbeat. After two config refreshes, a later instance sends first_start 0 with
 * mod 0, and exactly one heartbeat in the run lacks user_agent.
 */
package com.quavatro.ingkee.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;
import com.wellara.inke_data_analytics.TrackerConfigWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import stubserver.TrackCollector;

@RunWith(RobolectricTestRunner.class)
public class AutoTrackManagerTest {

    // 每次新建实例 = 一次进程启动
    private static AutoTrackManager launch(Application app) throws Exception {
        // The constructor is private, so reflection opens it; initAutoTrack then runs on the new
        // instance as a start would.
        Constructor<AutoTrackManager> k = AutoTrackManager.class.getDeclaredConstructor();
        k.setAccessible(true);
        AutoTrackManager m = k.newInstance();
        m.initAutoTrack(app);
        return m;
    }

    /**
     * Reads a string from the event's einfo object, or null when the key is absent, so a missing
     * key can be told apart from an empty value.
     */
    private static String einfo(JsonObject e, String key) {
        JsonObject info = e.getAsJsonObject("einfo");
        return info.has(key) ? info.get(key).getAsString() : null;
    }

    @Test
    public void startEndHeartbeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both ActivityHelper classes, from the tracker and autotrack packages, are initialised
        // and the autotrack foreground count is reset, so page start and stop are seen as
        // foreground changes.
        ActivityHelper.getInstance().init(app);
        com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper.foregroundCount = 0;
        com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper.getInstance().init(app);
        TrackCollector c = new TrackCollector();
        Trackers.getInstance().setEnable(true);
        Trackers.getInstance().init(app, new TrackerConfigWrapper(c.url()));
        // The page is already resumed when the manager starts, so the app counts as being in the
        // foreground.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();

        AutoTrackManager m = launch(app);
        JsonObject start = c.await("app_start", 1, 5000).get(0);
        assertEquals("1", einfo(start, "first_start"));
        assertEquals("0", einfo(start, "mod"));
        assertEquals("lanletro", start.get("biz_id").getAsString());
        JsonObject beat = c.await("app_heartbeat", 1, 5000).get(0);
        assertEquals("true", einfo(beat, "is_auto"));
        // is64bit must be exactly 0 or 1.
        assertTrue(einfo(beat, "user_agent") != null && einfo(beat, "is64bit").matches("[01]"));

        // Stopping and then restarting the page gives one background move and one foreground move.
        page.pause().stop();
        page.start().resume();
        List<JsonObject> starts = c.await("app_start", 2, 5000);
        assertEquals("0", einfo(starts.get(1), "first_start"));
        assertEquals("1", einfo(starts.get(1), "mod"));
        assertEquals(3, c.await("app_heartbeat", 3, 5000).size());
        // The first six event ids, in arrival order, fix the sequence across both moves.
        List<String> eids = new ArrayList<>();
        for (JsonObject e : c.events(null)) eids.add(e.get("eid").getAsString());
        assertEquals(List.of("app_start", "app_heartbeat", "app_end", "app_heartbeat", "app_start", "app_heartbeat"),
                eids.subList(0, 6));

        AtomManager.getInstance().getAtomBuilder().setUidSid("u" + System.nanoTime(), "s").build();
        m.refreshAutoTrackConfig();
        m.refreshAutoTrackConfig();
        // A second instance counts as a later process start here: neither a first start nor a
        // return from the background.
        launch(app);
        start = c.await("app_start", 3, 5000).get(2);
        assertEquals("0", einfo(start, "first_start"));
        assertEquals("0", einfo(start, "mod"));
        int refreshBeats = 0;
        // Across the whole run, exactly one heartbeat has no user_agent.
        for (JsonObject e : c.events("app_heartbeat")) if (einfo(e, "user_agent") == null) refreshBeats++;
        assertEquals(1, refreshBeats);
    }
}
