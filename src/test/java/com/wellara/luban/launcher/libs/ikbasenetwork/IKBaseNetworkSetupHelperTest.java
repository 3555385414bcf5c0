/*
 * Verifies how IKBaseNetworkSetupHelper prepares the client shared through IKNetworkManager.
 * initLibBeforeAuth either builds a client itself or completes one passed to init, and a second
 * call must change nothing. setupTwice runs it twice and checks four things: the DNS is the same
 * InKeDns instance, the interceptor classes match the expected order, the HttpEventListener
 * factory is installed, and optimised DNS stays off until initLibAfterAuth. The other tests send a
 * signed POST through a stub HTTP server whose service info leads to a DNS table, and probe the
 * cases where InKeDns falls back.
 */
package com.wellara.luban.launcher.libs.ikbasenetwork;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;

import com.quavatro.ingkee.ikdnsoptimize.adapter.DnsOptimizeAdapter;
import com.quavatro.ingkee.ikdnsoptimize.core.InKeDns;
import com.quavatro.ingkee.iknetworksigner.IKSecureSignInterceptor;
import com.quavatro.ingkee.ikrequestobfuscation.InKeRequestObfuscation;
import com.quavatro.ingkee.network.quality.HttpEventListener;
import com.quavatro.ingkee.serviceinfo.ServiceInfoManager;
import com.wellara.core.network.IKNetworkManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class IKBaseNetworkSetupHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final IKNetworkManager manager = IKNetworkManager.getInstance();

    private OkHttpClient setupTwice(List<Interceptor> expected) {
        IKBaseNetworkSetupHelper.initLibBeforeAuth(app);
        Dns dns = manager.getClient().dns();
        IKBaseNetworkSetupHelper.initLibBeforeAuth(app);
        OkHttpClient c = manager.getClient();
        // The same DNS object after the second call shows that repeating setup does not rebuild
        // the client's resolver.
        assertSame(dns, c.dns());
        assertTrue(dns instanceof InKeDns);
        assertEquals(expected.size(), c.interceptors().size());
        for (int i = 0; i < expected.size(); i++) {
            // Classes are compared instead of instances, because the helper creates its own
            // interceptor objects.
            assertEquals(expected.get(i).getClass(), c.interceptors().get(i).getClass());
        }
        assertSame(HttpEventListener.FACTORY, c.eventListenerFactory());
        // Before auth the optimised lookup is still off, even though InKeDns is already installed.
        assertFalse(DnsOptimizeAdapter.isEnable());
        return c;
    }

    @Test
    public void buildsOrCompletesSharedClient() {
        // init(null) gives the manager no app client, so the helper builds one with its own
        // defaults.
        manager.init(null);
        Interceptor sign = new IKSecureSignInterceptor(app), obf = new InKeRequestObfuscation();
        OkHttpClient c = setupTwice(asList(sign, obf));
        // Default timeouts: 15 s to connect and 20 s each for write and read.
        assertEquals(asList(15000, 20000, 20000), asList(c.connectTimeoutMillis(), c.writeTimeoutMillis(), c.readTimeoutMillis()));
        // 10L << 20 is 10 × 1,048,576 = 10,485,760 bytes of disk cache.
        assertEquals(10L << 20, c.cache().maxSize());
        assertEquals(app.getCacheDir().getAbsoluteFile(), c.cache().directory());

        // 已有 client：保留其设置，补签名与监听，混淆移到最后
        Interceptor own = chain -> chain.proceed(chain.request());
        manager.init(new OkHttpClient.Builder().addInterceptor(obf).addInterceptor(own).connectTimeout(3, TimeUnit.SECONDS).build());
        c = setupTwice(asList(own, sign, obf));
        assertEquals(3000, c.connectTimeoutMillis());
        // The app client had no cache, and none is added.
        assertNull(c.cache());
        IKBaseNetworkSetupHelper.initLibAfterAuth();
        // Only initLibAfterAuth switches the optimised DNS on.
        assertTrue(DnsOptimizeAdapter.isEnable());
    }

    private static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s, then checks once more so a timeout fails the assertion.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void signedRequestThroughOptimisedDns() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            server.respond("/si", "{\"CONNECT_CONFIG_REFRESH\":\"" + server.url("/dns") + "\"}");
            server.respond("/dns", "{\"svc.invalid\":\"" + server.host() + "\"}");
            server.respond("/api", "ok");
            manager.init(null);
            ServiceInfoManager.getInstance().init(app, server.url("/si"), null);
            // InKeDns needs the CONNECT_CONFIG_REFRESH URL to fetch its table, so the service info
            // must have loaded first.
            await(() -> !ServiceInfoManager.getInstance().getUrl("CONNECT_CONFIG_REFRESH").isEmpty());
            IKBaseNetworkSetupHelper.initLibBeforeAuth(app);
            // Enables optimised DNS; without it svc.invalid would not resolve.
            IKBaseNetworkSetupHelper.initLibAfterAuth();
            String url = "http://svc.invalid:" + server.port() + "/api";
            // The body "hi" has no media type; its text is part of the signed string below.
            Request req = new Request.Builder().url(url).post(RequestBody.create("hi", null)).build();
            try (Response r = manager.getClient().newCall(req).execute()) {
                assertEquals("ok", r.body().string());
            }
            StubHttpServer.Request got = server.requests("/api").get(0);
            // Recomputes the signature: HMAC-SHA256 keyed with the package name's bytes over the
            // method, full URL, timestamp header and body, joined by newlines, then hex-encoded;
            // it must equal X-IK-Sign.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(app.getPackageName().getBytes(), "HmacSHA256"));
            byte[] signed = ("POST\n" + url + "\n" + got.header("X-IK-Timestamp") + "\nhi").getBytes();
            assertEquals(ByteString.of(mac.doFinal(signed)).hex(), got.header("X-IK-Sign"));
            // Only the presence of X-IK-Pad is checked, not its value.
            assertNotNull(got.header("X-IK-Pad"));
        }
    }

    @Test
    public void dnsFallsBackWhenOffMissingOrUnloaded() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            server.respond("/dns", "{\"svc.invalid\":\"" + server.host() + "\"}");
            // The fallback resolves nothing, so any non-empty result must come from the DNS table.
            Dns fallback = host -> Collections.emptyList();
            InKeDns dns = new InKeDns(fallback, () -> server.url("/dns"));
            DnsOptimizeAdapter.setEnable(false);
            // When the adapter is disabled, the lookup goes straight to the fallback without
            // fetching the table at all.
            assertTrue(dns.lookup("svc.invalid").isEmpty());
            assertTrue(server.requests().isEmpty());
            DnsOptimizeAdapter.setEnable(true);
            assertEquals(asList(InetAddress.getByName(server.host())), dns.lookup("svc.invalid"));
            // A host missing from the table falls through to the fallback.
            assertTrue(dns.lookup("other.invalid").isEmpty());
            // A table URL with no registered response and an empty URL both end in the fallback's
            // empty result.
            assertTrue(new InKeDns(fallback, () -> server.url("/none")).lookup("svc.invalid").isEmpty());
            assertTrue(new InKeDns(fallback, () -> "").lookup("svc.invalid").isEmpty());
        }
    }
}
