package io.flutter.embedding.engine.dart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DartSideSanityTest {
    @Test
    public void callsListensAndRecords() {
        DartExecutor messenger = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false, false).getDartExecutor();
        DartSide dart = new DartSide(messenger);
        MethodChannel channel = new MethodChannel(messenger, "c");
        channel.invokeMethod("early", 1);
        channel.setMethodCallHandler((call, r) -> r.success(call.<Integer>argument("n") + 1));
        assertEquals(2, dart.call("c", "m", Collections.singletonMap("n", 1)).result);
        assertTrue(dart.call("c", "m", "no map").error);
        assertTrue(dart.call("none", "m", null).notImplemented);
        assertEquals("early", dart.invocations("c").get(0).method);
        new EventChannel(messenger, "e").setStreamHandler(new EventChannel.StreamHandler() {
            public void onListen(Object arguments, EventChannel.EventSink events) {
                events.success(arguments);
            }

            public void onCancel(Object arguments) {
            }
        });
        assertEquals(Collections.singletonList("x"), dart.listen("e", "x"));
    }
}
