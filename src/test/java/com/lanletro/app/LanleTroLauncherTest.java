/*
 * Robolectric tests of LanleTroLauncher.onAppCreate. Before privacy consent it must leave the
 * Flutter engine alone and log nothing under IKLog. After consent each run must redo setup for the
 * stored environment. A production run without network debug must make the network client connect
 * directly. The installed crash handler must still reach both the earlier handler and the log
 * file. Each run first writes the environment and debug flag into shared preferences and clears
 * the log.
 */
package com.lanletro.app;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.utils.PrivacyUtils;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.base.utils.GlobalContext;
import com.quavatro.ingkee.ikenv.IKEnv;
import com.quavatro.ingkee.ikenv.environment.IKEnvironment;
import com.tencent.bugly.Bugly;
import com.umeng.commonsdk.UMConfigure;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.launcher.LBLauncher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.UserInfoPlugin;
import io.rong.imlib.RongCoreClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LanleTroLauncherTest {
    /**
     * Captured when the instance is created and restored in tearDown, so the handler set by the
     * crash test does not carry into later tests.
     */
    private final Thread.UncaughtExceptionHandler mSaved = Thread.getDefaultUncaughtExceptionHandler();
    private Context mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        GlobalContext.setAppContext(mApp);
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(mSaved);
        // 预加载的 WebviewPlugin 订阅了默认 EventBus：换一个新的，免得影响后面的测试
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the field null, EventBus.getDefault builds a new instance the next time it is
        // called.
        bus.set(null, null);
    }

    /**
     * Reads a private field by reflection. A null object reads a static field.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void run(String env, boolean netDebug) throws Exception {
        // commit writes synchronously, so onAppCreate sees the environment and the debug flag at
        // once.
        mApp.getSharedPreferences("ikenv", 0).edit().putString("environment", env).commit();
        mApp.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.key_enable_network_debug", netDebug).commit();
        Field f = UserInfoPlugin.class.getDeclaredField("preferences");
        f.setAccessible(true);
        // Clears the static preferences reference held by UserInfoPlugin, so this run does not
        // reuse the one cached by an earlier run.
        f.set(null, null);
        // Cleared so that the log assertions see only this run's output.
        ShadowLog.clear();
        LanleTroLauncher.onAppCreate();
    }

    @Test
    public void setupRunsEveryStepAfterConsentOnly() throws Exception {
        FlutterEngine engine = FlutterEngineManager.getInstance().getFlutterEngine();
        // Before setAgreed the run must still set the environment, yet log nothing under IKLog and
        // leave the engine instance as it was.
        run("production", false);
        assertEquals(IKEnvironment.PRODUCTION, IKEnv.getCurrentEnv());
        assertTrue(ShadowLog.getLogsForTag("IKLog").isEmpty());
        assertSame(engine, FlutterEngineManager.getInstance().getFlutterEngine());
        PrivacyUtils.setAgreed();
        List<?> observers = (List<?>) field(LuBanComm.class, LuBanComm.getInstance(), "mMsgObservers");
        // Each run must replace the engine, keep a connection, and add exactly one observer. For
        // example, "qa" expects the test app key and debug logging, while "production" expects the
        // other key and no debug log.
        for (String env : new String[]{"qa", "production", "staging"}) {
            int before = observers.size();
            run(env, false);
            boolean test = !env.equals("production");
            assertTrue(ShadowLog.getLogsForTag("LanleTroLauncher").isEmpty());
            // The old engine is read before the assignment, so this compares the previous engine
            // with the new one and keeps the new one for the next pass.
            assertNotSame(engine, engine = FlutterEngineManager.getInstance().getFlutterEngine());
            assertNotNull(field(LBLauncher.class, LBLauncher.getInstance(), "mConnection"));
            assertEquals(before + 1, observers.size());
            assertEquals(false, field(AtomManager.class, AtomManager.getInstance(), "mImeiEnable"));
            assertEquals(false, field(AtomManager.class, AtomManager.getInstance(), "mImsiEnable"));
            assertEquals("TG000099564", Bugly.getAppChannel());
            assertEquals(test ? "YOUR_RONG_TEST_APP_KEY" : "YOUR_RONG_APP_KEY", RongCoreClient.getAppKey());
            assertEquals(6, RongCoreClient.getRegisteredTypes().size());
            assertTrue(UMConfigure.getInitStatus());
            assertEquals(test, UMConfigure.isDebugLog());
        }
        // After the last run, which uses "staging", no current environment is expected.
        assertNull(IKEnv.getCurrentEnv());
    }

    @Test
    public void productionClientGoesDirectUnlessQaOrDebug() throws Exception {
        PrivacyUtils.setAgreed();
        IKNetworkManager net = IKNetworkManager.getInstance();
        run("production", false);
        // A null client stays null through a production run.
        net.init(null);
        run("production", false);
        assertNull(net.getClient());
        OkHttpClient plain = new OkHttpClient();
        net.init(plain);
        run("production", false);
        // After a production run without debug, the client's proxy selector answers direct for any
        // URI.
        assertEquals(Proxy.NO_PROXY, net.getClient().proxySelector().select(URI.create("http://a/")).get(0));
        net.init(plain);
        run("qa", false);
        // A "qa" run, or a production run with network debug on, leaves the supplied client
        // instance as it is.
        assertSame(plain, net.getClient());
        run("production", true);
        assertSame(plain, net.getClient());
    }

    @Test
    public void crashReachesBuglyCallbackAndLog() throws Exception {
        File log = File.createTempFile("xlog", ".log");
        // Points the log output at a temporary file, so the crash line can be read back
        // afterwards.
        System.setProperty("xlog.file", log.getPath());
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        PrivacyUtils.setAgreed();
        run("production", false);
        RuntimeException boom = new RuntimeException("boom");
        // Calls whatever default handler onAppCreate left in place. It must hand the same
        // throwable on to the handler set above and write its trace to the file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, handed[0]);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("java.lang.RuntimeException: boom"));
        System.clearProperty("xlog.file");
    }
}
