/*
 * Checks that Trackers retries a failed upload. With a 50 ms batch interval, an event sent while
 * the TrackCollector answers 500 does not arrive within 300 ms. Once the collector answers 200,
 * the same event arrives within 5 s and is counted once.
 */
package com.quavatro.ingkee.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellara.inke_data_analytics.TrackerConfigWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import stubserver.TrackCollector;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    @Test
    public void failedUploadIsRetried() throws Exception {
        TrackCollector c = new TrackCollector();
        Trackers t = Trackers.getInstance();
        TrackerConfig config = new TrackerConfigWrapper(c.url());
        config.setBatchIntervalMs(50);
        t.setEnable(true);
        t.init(RuntimeEnvironment.getApplication(), config);

        // 上传失败的实时埋点留在队列里，收集端恢复后随下一批上传
        c.status = 500;
        // Empty payload map; r1 is the id the collector is later searched by.
        t.sendTrackData(new HashMap(), "r1", "e", true);
        assertTrue(c.await("r1", 1, 300).isEmpty());
        c.status = 200;
        assertEquals(1, c.await("r1", 1, 5000).size());
    }
}
