/*
 * Checks that ServiceInfoManager keeps its last good URL table. With the saved refresh interval at
 * 20, a first init loads A=one. A second init against a body that is not JSON keeps serving the
 * saved table through at least two more requests. Pointing at an unknown path empties the table,
 * and init with a null URL clears the base URL.
 */
package com.quavatro.ingkee.serviceinfo;

import static org.junit.Assert.*;

import android.app.Application;

import com.wellara.core.network.IKNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoManagerTest {

    /**
     * Polls up to 500 times at 10 ms, then asserts the condition once more so a timeout fails.
     */
    private static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void keepsSavedTableWhenFetchFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServiceInfoManager.PREFS, 0).edit()
                .putLong(ServiceInfoManager.KEY_REFRESH_INTERVAL_MS, 20).commit();
        IKNetworkManager.getInstance().init(null);
        ServiceInfoManager m = ServiceInfoManager.getInstance();
        try (StubHttpServer server = new StubHttpServer()) {
            String url = server.url("/si");
            server.respond("/si", "{\"A\":\"one\"}");
            m.init(app, url, null);
            await(() -> m.getUrl("A").equals("one"));
            // 重启后先用保存的表，坏文档不覆盖它；未知地址（404）时表为空
            server.respond("/si", "not json");
            m.init(app, url, null);
            // Right after the re-init, A is still served before any new fetch has finished.
            assertEquals("one", m.getUrl("A"));
            int n = server.requests().size();
            // Waiting for two further requests ensures the bad body was fetched at least once more
            // without replacing the table.
            await(() -> server.requests().size() >= n + 2);
            assertEquals("one", m.getUrl("A"));
            // An unknown key gives an empty string, not null.
            assertEquals("", m.getUrl("B"));
            m.init(app, server.url("/none"), null);
            await(() -> server.requests("/none").size() >= 2);
            // After the unknown path has been requested twice, A is gone.
            assertEquals("", m.getUrl("A"));
            m.init(app, null, null);
            assertEquals("", m.getBaseUrl());
        }
    }
}
