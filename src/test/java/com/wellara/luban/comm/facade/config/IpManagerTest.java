package com.wellara.luban.comm.facade.config;

import static org.junit.Assert.*;

import android.content.Context;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.addr.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class IpManagerTest {

    /**
     * Collecting into a set makes the comparison independent of the order load returns.
     */
    private static Set<String> strings(List<ConnSocketAddress> addresses) {
        Set<String> set = new HashSet<>();
        for (ConnSocketAddress a : addresses) set.add(a.toString());
        return set;
    }

    @Test
    public void addressesKeptPerTypeAndCleaned() {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationManager.setAppContext(app);
        IpManager.ConnAddressStore store = new IpManager.ConnAddressStore(app);
        store.save("tcp", Arrays.asList(new ConnSocketAddressV4("127.0.0.1", 4000, 0), new ConnSocketAddressV6("::1", 4001, 9)));
        store.save("quic", Collections.singletonList(new ConnSocketAddressV4("127.0.0.1", 4002, 5)));

        // A new instance holds nothing in memory, so these loads show the lists were persisted and
        // kept apart by type.
        IpManager.ConnAddressStore fresh = new IpManager.ConnAddressStore(app);
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:4000", "::1:4001:9")), strings(fresh.load("tcp")));
        assertEquals(Collections.singleton("127.0.0.1:4002:5"), strings(fresh.load("quic")));
        // 重启后读出的地址原样存回，不丢
        fresh.save("tcp", fresh.load("tcp"));
        // Two entries remain: saving the loaded list back neither drops nor duplicates addresses.
        assertEquals(2, new IpManager.ConnAddressStore(app).load("tcp").size());
        fresh.cleanCache();
        // A third store still sees nothing, so cleanCache removed the persisted data and not just
        // one instance's copy.
        assertTrue(new IpManager.ConnAddressStore(app).load("tcp").isEmpty());

        IpManager.updateUaRemoteHost("tcp", Collections.singletonList(new ConnSocketAddressV4("127.0.0.1", 4000, 0)));
        assertFalse(IpManager.isEmpty("tcp"));
        // Filling tcp leaves quic empty, because emptiness is tracked per type.
        assertTrue(IpManager.isEmpty("quic"));
        IpManager.cleanCache();
        assertTrue(IpManager.isEmpty("tcp"));
    }
}
