/*
 * Exercises the nvwa_serviceinfo channel end to end against a local stub HTTP server, with the
 * saved refresh interval set to 30 so refreshes come quickly. init fetches the table from baseUrl,
 * and getUrl answers per key, with an empty string for an unknown or missing key. Server changes
 * are picked up while startRefresh is on, and no further requests arrive after stopRefresh. The
 * channel also reports the platform version and answers not implemented for unknown methods, and
 * init without baseUrl clears the base URL.
 */
package com.obronix.common.nvwa_serviceinfo

import android.os.Build
import com.quavatro.ingkee.serviceinfo.ServiceInfoManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubHttpServer

@RunWith(RobolectricTestRunner::class)
class NvwaServiceinfoPluginTest {
    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, then asserts once more so that a timeout
     * fails with the condition false.
     */
    private fun await(c: () -> Boolean) {
        for (i in 0 until 500) if (c()) break else Thread.sleep(10)
        assertTrue(c())
    }

    @Test
    fun serviceInfoChannel() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(ServiceInfoManager.PREFS, 0).edit()
            .putLong(ServiceInfoManager.KEY_REFRESH_INTERVAL_MS, 30).commit()
        StubHttpServer().use { server ->
            server.respond("/si", """{"A":"http://a/1"}""")
            val engine = FlutterEngine(app, null, false, false)
            engine.plugins.add(NvwaServiceinfoPlugin())
            val dart = DartSide(engine.dartExecutor)
            // Local helpers: call returns only the result of a channel call, and a reads the URL
            // for key A.
            fun call(m: String, args: Any? = null) = dart.call("nvwa_serviceinfo", m, args).result
            fun a() = call("getUrl", mapOf("key" to "A"))
            // init answers with an empty string at once; the fetch completes later, hence the
            // await.
            assertEquals("", call("init", mapOf("baseUrl" to server.url("/si"))))
            await { a() == "http://a/1" }
            assertEquals("", call("getUrl", mapOf("key" to "B")))
            assertEquals("", call("getUrl"))
            assertEquals(server.url("/si"), call("getBaseUrl"))
            // 刷新打开时服务端的变化才生效
            server.respond("/si", """{"A":"http://a/2"}""")
            assertEquals("", call("startRefresh"))
            await { a() == "http://a/2" }
            assertEquals("", call("stopRefresh"))
            // A 100 ms pause lets any in-flight refresh finish before the request count is taken.
            // The next 150 ms, five 30 ms intervals, must add no requests and leave A at its old
            // value.
            Thread.sleep(100)
            val n = server.requests().size
            server.respond("/si", """{"A":"http://a/3"}""")
            Thread.sleep(150)
            assertEquals(n, server.requests().size)
            assertEquals("http://a/2", a())
            assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
            // Unknown method names fall through to not implemented.
            assertTrue(dart.call("nvwa_serviceinfo", "nope", null).notImplemented)
            assertEquals("", call("init"))
            assertEquals("", call("getBaseUrl"))
        }
    }
}
