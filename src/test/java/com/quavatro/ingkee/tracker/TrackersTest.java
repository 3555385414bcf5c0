package com.quavatro.ingkee.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.wellara.inke_data_analytics.TrackerConfigWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.TrackCollector;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    @Test
    public void retryPriorityAndSwitch() throws Exception {
        TrackCollector c = new TrackCollector();
        Trackers t = Trackers.getInstance();
        TrackerConfig config = new TrackerConfigWrapper(c.url());
        config.setBatchIntervalMs(50);
        t.setEnable(true);
        t.init(RuntimeEnvironment.getApplication(), config);

        // 上传失败的实时埋点留在队列里，收集端恢复后随下一批上传
        c.status = 500;
        t.sendTrackData(new HashMap(), "r1", "e", true);
        assertTrue(c.await("r1", 1, 300).isEmpty());
        c.status = 200;
        assertEquals(1, c.await("r1", 1, 5000).size());

        // 攒够一批时按优先级上传
        config.setBatchIntervalMs(60_000);
        config.setBatchSize(3);
        t.sendTrackData(new HashMap(), "n1", "e", false, TrackerPriority.Normal, false);
        t.sendTrackData(new HashMap(), "i1", "e", false, TrackerPriority.Important, false);
        t.sendTrackData(new HashMap(), "c1", "e", false, TrackerPriority.Core, false);
        c.await("n1", 1, 5000);
        List<String> eids = new ArrayList<>();
        for (JsonObject e : c.events(null)) eids.add(e.get("eid").getAsString());
        assertEquals(List.of("c1", "i1", "n1"), eids.subList(eids.indexOf("c1"), eids.indexOf("c1") + 3));

        // 关闭期间的埋点丢弃
        t.setEnable(false);
        t.sendTrackData(new HashMap(), "off", "e", true);
        t.setEnable(true);
        t.sendTrackData(new HashMap(), "on", "e", true);
        c.await("on", 1, 5000);
        assertTrue(c.events("off").isEmpty());
        c.stop();
    }
}
