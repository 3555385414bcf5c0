/*
 * Drives the beauty plugin's method channel from a simulated Dart side inside a Robolectric
 * Flutter engine and checks each call by what the filter logs. The helpers read the last
 * "applyParams" message logged under the VideoFilterGLTex2D tag and parse the JSON object that
 * starts at its first brace, so every check sees only the most recent parameter set. The single
 * test runs in a fixed order: enable reshape, set each key, bulk set, disable reshape, reset, load
 * a sticker, switch camera, then an unknown method.
 */
package com.talrivan.beauty;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.talrivan.beauty.filter.BeautyManager;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalrivanBeautyPluginTest {
    private static final String CH = TalrivanBeautyPlugin.NAME;
    /**
     * Order matters: the first five keys map to setBeauty* methods and the rest to setReshape*,
     * and assertApplied pairs values with keys by this same index.
     */
    private static final String[] KEYS = {"base", "smooth", "white", "pink", "redden", "faceThin", "eyeEnlarge",
            "foreHead", "noseThin", "mouth", "faceLittle", "chin", "faceNarrow", "cheek", "jaw"};

    /**
     * reduce((a, b) -> b) keeps the last matching message, so earlier applyParams lines are
     * ignored; with no match the result is the empty string.
     */
    private static String applied() {
        return ShadowLog.getLogsForTag("VideoFilterGLTex2D").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("applyParams")).reduce((a, b) -> b).orElse("");
    }

    private static double param(String key) throws Exception {
        // Parses from the first '{' so any text before the JSON object in the log line is skipped.
        return new JSONObject(applied().substring(applied().indexOf('{'))).getDouble(key);
    }

    private static void assertApplied(double[] values) throws Exception {
        // A delta of 0 demands exact equality, which works because every expected value is a
        // multiple of 1/32 and so exact in binary.
        for (int i = 0; i < KEYS.length; i++) assertEquals(KEYS[i], values[i], param(KEYS[i]), 0);
    }

    @Test
    public void beautyChannelReachesFilter() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false);
        engine.getPlugins().add(new TalrivanBeautyPlugin());
        DartSide dart = new DartSide(engine.getDartExecutor());
        assertTrue(dart.call(CH, "setFaceReshapeEnable", singletonMap("enable", true)).success);
        HashMap<String, Object> full = new HashMap<>();
        double[] one = new double[15], half = new double[15];
        for (int i = 0; i < KEYS.length; i++) {
            String k = KEYS[i];
            // Builds the channel method name, for example i=0 "base" gives "setBeautyBase" and i=5
            // "faceThin" gives "setReshapeFaceThin".
            String method = "set" + (i < 5 ? "Beauty" : "Reshape") + Character.toUpperCase(k.charAt(0)) + k.substring(1);
            // Sends (i + 1) / 16, so "base" gets 0.0625 and "jaw" (i=14) gets 0.9375, and records
            // it in one for the later full check.
            DartSide.Reply r = dart.call(CH, method, singletonMap("value", one[i] = (i + 1) / 16.0));
            assertTrue(method, r.success && r.result == null && param(k) == one[i]);
            // Half of each single value, for example 0.03125 for "base", so the bulk call visibly
            // changes every key.
            full.put(k, half[i] = (i + 1) / 32.0);
        }
        assertApplied(one);
        assertNull(dart.call(CH, "setFullBeautyParams", singletonMap("beautyParams", full)).result);
        assertApplied(half);
        dart.call(CH, "setFaceReshapeEnable", singletonMap("enable", false));
        // With reshape disabled the beauty values keep their bulk-set values while reshape keys
        // read 0.
        assertTrue(param("base") == half[0] && param("faceThin") == 0 && param("jaw") == 0);
        assertTrue(dart.call(CH, "resetBeautyParams", null).success);
        // After reset all fifteen keys must read 0.
        assertApplied(new double[15]);
        assertEquals("/s.zip", dart.call(CH, "loadSticker", singletonMap("stickerZipPath", "/s.zip")).result);
        assertTrue(applied().contains("type = 5003, enable = true, params = /s.zip"));
        assertEquals(true, dart.call(CH, "setUseFrontCamera", singletonMap("useFrontCamera", true)).result);
        assertTrue(BeautyManager.getInstance().isUseFrontCamera());
        // An unknown method name must be answered as not implemented.
        assertTrue(dart.call(CH, "setBeautyMagic", null).notImplemented);
    }
}
