/*
 * Follows one H5 page through WebviewPlugin's channel. canLaunch accepts the https URL and rejects
 * ftp, and launch starts InKeH5Activity. evaluateJavascript runs code in the page's WebView, and a
 * script message posted to the JS bridge comes back to Dart. closeWebView finishes the page, and
 * destroying the engine must unregister the plugin from the default EventBus.
 */
package io.flutter.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.lanletro.app.R;
import com.lanletro.app.webview.InKeH5Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Method;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewPluginTest {
    private static final String CH = "plugins.yitaorelian.com/webview";

    @Test
    public void dartOpensDrivesAndClosesTheH5Page() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app, null, false, false);
        WebviewPlugin plugin = new WebviewPlugin();
        engine.getPlugins().add(plugin);
        DartSide dart = new DartSide(engine.getDartExecutor());
        assertEquals(true, dart.call(CH, "canLaunch", Map.of("url", "https://h5.example/a")).result);
        assertEquals(false, dart.call(CH, "canLaunch", Map.of("url", "ftp://h5.example/a")).result);
        assertTrue(dart.call(CH, "nope", null).notImplemented);

        assertEquals(true, dart.call(CH, "launch", Map.of("url", "https://h5.example/a", "title", "活动",
                "needAtom", false, "needShowNativeTitleBar", false, "fitSystemUI", false)).result);
        // Under Robolectric, launch only records the start intent, so the activity is built from
        // that intent.
        InKeH5Activity page = Robolectric.buildActivity(InKeH5Activity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.h5_web_view));
        assertEquals("https://h5.example/a", web.getLastLoadedUrl());
        // needShowNativeTitleBar false hides the native title bar.
        assertEquals(View.GONE, page.findViewById(R.id.h5_title_bar).getVisibility());

        assertTrue(dart.call(CH, "evaluateJavascript", Map.of("jscode", "show(1)")).success);
        assertTrue(dart.call(CH, "evaluateJavascript", Map.of("jscode", "")).success);
        // The empty script still succeeds but never reaches the WebView, so show(1) is still the
        // last evaluated script.
        assertEquals("show(1)", web.getLastEvaluatedJavascript());

        // 页面脚本调用 InKeJsBridge.postMessage
        Object bridge = web.getJavascriptInterface(InKeH5Activity.JS_BRIDGE_NAME);
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the reflective call succeed even if the bridge object's class is not
        // public.
        post.setAccessible(true);
        post.invoke(bridge, "hello");
        // invocations lists the calls that native code made to Dart on this channel; the bridge
        // message is the first.
        MethodCall sent = dart.invocations(CH).get(0);
        assertEquals("javascriptChannelMessage", sent.method);
        assertEquals(Map.of("message", "hello"), sent.arguments);

        // closeWebView replies with an empty string and finishes the page.
        assertEquals("", dart.call(CH, "closeWebView", null).result);
        assertTrue(page.isFinishing());
        engine.destroy();
        assertFalse(EventBus.getDefault().isRegistered(plugin));
    }
}
