/*
 * Tests the atom plugin over the "inke_atom" method channel with a fresh engine per test; tearDown
 * removes the plugin so no observer stays on the shared AtomManager singleton. The call helper
 * idles the main looper after each call so replies posted there complete, then asserts a reply
 * arrived. Event channels collect what native code pushes for smid generation and uid changes.
 * Because atom state is shared across tests, tests use nanoTime-based uids or check only keys they
 * set themselves.
 */
package com.wellara.inke_atom;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import com.quavatro.ingkee.atom.AtomManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InkeAtomPluginTest {
    private FlutterEngine mEngine;
    private DartSide mDart;

    @Before
    public void setUp() {
        mEngine = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false);
        mEngine.getPlugins().add(new InkeAtomPlugin());
        mDart = new DartSide(mEngine.getDartExecutor());
    }

    @After
    public void tearDown() {
        mEngine.getPlugins().removeAll();
    }

    private DartSide.Reply call(String method, Object args) {
        DartSide.Reply r = mDart.call("inke_atom", method, args);
        // Replies may be posted to the main looper, so it is drained before checking that the
        // reply is done.
        idleMainLooper();
        assertTrue(r.done);
        return r;
    }

    private Map<?, ?> atom() {
        return (Map<?, ?>) call("getAtomMap", null).result;
    }

    /**
     * Builds a map from alternating keys and values, for example args("uid", "u1", "sid", "s1")
     * gives {uid=u1, sid=s1}; an odd count throws on the missing value.
     */
    private static Map<String, String> args(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void initCollectsDeviceAndSendsSmidToLaterListenerOnlyNext() {
        assertEquals(true, call("init", null).result);
        Map<?, ?> atom = atom();
        assertNotNull(atom.get("model"));
        assertNotNull(atom.get("osversion"));
        String smid = (String) atom.get("smid");
        assertFalse(smid.isEmpty());
        assertNotNull(atom.get("oaid"));
        // 订阅之前的 smid 不补发，之后的 init 再次送达（保存过的同一个 smid）
        List<Object> smids = mDart.listen("inke_atom_channel_smid_generate", null);
        idleMainLooper();
        assertTrue(smids.isEmpty());
        call("init", null);
        assertEquals(List.of(smid), smids);
    }

    @Test
    public void settersStoreStringsAndNullChangesNothing() {
        // Pairs of setter method and the atom key it writes, for example setLocaleCountry writes
        // lca_coun.
        String[] methods = {"setLc", "lc", "setCc", "cc", "setCv", "cv", "setDevi", "devi", "setVv", "vv",
                "setLogId", "logid", "setCpu", "cpu", "setRam", "ram", "setNdid", "ndid",
                "setSourceInfo", "source_info", "setProto", "proto", "setLocaleLanguage", "lca_lang",
                "setLocaleCountry", "lca_coun"};
        for (int i = 0; i < methods.length; i += 2) {
            // Passes the Integer i + 7 and expects its string form stored, so setCc at i=2 stores
            // "9"; a null argument returns false and must leave that value in place.
            assertEquals(true, call(methods[i], i + 7).result);
            assertEquals(false, call(methods[i], null).result);
            assertEquals(methods[i], String.valueOf(i + 7), atom().get(methods[i + 1]));
        }
    }

    @Test
    public void setUidSidSendsChangedUidOnly() {
        List<Object> uids = mDart.listen("inke_atom_channel_userid_change", null);
        // A nanoTime-based uid cannot match a uid left over from another test, so the first call
        // is a real change.
        String uid = "u" + System.nanoTime();
        assertEquals(true, call("setUidSid", args("uid", uid, "sid", "s1")).result);
        // Same uid with a new sid updates only sid and must not send a second uid event.
        call("setUidSid", args("uid", uid, "sid", "s2"));
        assertEquals("s2", atom().get("sid"));
        assertEquals(uid, atom().get("uid"));
        // 同一 uid、空 uid 与缺少的 uid（清空）都不发给 Dart
        call("setUidSid", args("uid", ""));
        call("setUidSid", args("sid", "s3"));
        assertNull(atom().get("uid"));
        // Null arguments are rejected with false.
        assertEquals(false, call("setUidSid", null).result);
        assertEquals(List.of(uid), uids);
    }

    @Test
    public void locationAndExtraNeedBothKeys() {
        // Each key alone must fail and store nothing; only both together are accepted.
        assertEquals(false, call("setLatitudeAndLongitude", args("latitude", "1.5")).result);
        assertEquals(false, call("setLatitudeAndLongitude", args("longitude", "2.5")).result);
        assertEquals(false, call("setExtra", args("name", "ex1")).result);
        assertEquals(false, call("setExtra", args("value", "v")).result);
        Map<?, ?> atom = atom();
        assertFalse(atom.containsKey("latitude") || atom.containsKey("longitude") || atom.containsKey("ex1"));
        assertEquals(true, call("setLatitudeAndLongitude", args("latitude", "1.5", "longitude", "2.5")).result);
        assertEquals(true, call("setExtra", args("name", "ex1", "value", "v 1")).result);
        atom = atom();
        assertEquals("1.5", atom.get("latitude"));
        assertEquals("2.5", atom.get("longitude"));
        assertEquals("v 1", atom.get("ex1"));
    }

    @Test
    public void gettersReplyWhatWasSet() {
        // Name and value contain '&' and '=' so the query string encoding can be checked.
        call("setExtra", args("name", "k&", "value", "a=b"));
        assertEquals("lanletro", call("getAppId", null).result);
        assertEquals(atom(), call("getOriginalAtomMap", null).result);
        String query = (String) call("getAtomString", null).result;
        // '&' must appear as %26 and '=' as %3D, with the pair followed by the '&' separator.
        assertTrue(query, query.contains("appid=lanletro") && query.contains("k%26=a%3Db&"));
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void detachRemovesObserver() {
        List<Object> uids = mDart.listen("inke_atom_channel_userid_change", null);
        List<Object> smids = mDart.listen("inke_atom_channel_smid_generate", null);
        // Detaching before the native changes below means neither event channel may receive
        // anything.
        mEngine.getPlugins().removeAll();
        // A fresh uid guarantees a real uid change, and initAtom triggers an smid, both of which
        // would be sent if an observer were still attached.
        AtomManager.getInstance().getAtomBuilder().setUidSid("d" + System.nanoTime(), null).build();
        AtomManager.getInstance().initAtom(RuntimeEnvironment.getApplication());
        idleMainLooper();
        assertTrue(uids.isEmpty() && smids.isEmpty());
    }
}
