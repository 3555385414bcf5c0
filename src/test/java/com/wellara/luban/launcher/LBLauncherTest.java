/*
 * End-to-end launcher test. The app starts as it would after privacy consent, the Dart side of the
 * Flutter engine sets the user id, and the long connection must log in to the stub server and
 * deliver pushes to LuBanComm listeners. An HTTP stub serves the service-info table, whose
 * CONNECT_CONFIG_REFRESH entry points at a DNS table mapping svc.invalid to the stub host. Whether
 * a request to svc.invalid resolves therefore shows whether the post-login network setup has run.
 */
package com.wellara.luban.launcher;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;

import com.lanletro.app.LanleTroLauncher;
import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.utils.PrivacyUtils;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.serviceinfo.ServiceInfoManager;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.facade.config.IpManager;
import com.wellara.luban.launcher.libs.ikbasenetwork.IKBaseNetworkSetupHelper;

import io.flutter.embedding.engine.dart.DartSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.Response;

import stubserver.LongConnStubServer;
import stubserver.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class LBLauncherTest {
    private DartSide mDart;

    private void setUid(String uid) {
        Map<String, String> args = new HashMap<>();
        args.put("uid", uid);
        args.put("sid", "s1");
        mDart.call("inke_atom", "setUidSid", args);
        // Idling the Robolectric main looper runs the work posted there by the channel call before
        // the next step reads any state.
        idleMainLooper();
    }

    /**
     * Polls every 20 ms for up to five seconds and fails with the given message once the deadline
     * passes.
     */
    private static void await(String what, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String get(Request request) throws Exception {
        // Uses the shared client from IKNetworkManager, so the request goes through the DNS and
        // interceptors set up by the launcher; try-with-resources closes the response.
        try (Response r = IKNetworkManager.getInstance().getClient().newCall(request).execute()) {
            return r.body().string();
        }
    }

    @Test
    public void uidSetOnDartSideConnectsAppConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LongConnStubServer stub = new LongConnStubServer(); StubHttpServer http = new StubHttpServer()) {
            // 设置：服务端公钥与地址；服务信息表给出 DNS 表，表里的域名只解析到桩服务器
            ConfigurationManager.setAppContext(app);
            // The RSA public key must match the stub's, and the tcp address list holds only the
            // stub, so the connection can reach nothing else.
            ConfigurationManager.getConfig().getRsaManager().setPublicKey(stub.rsaKey());
            IpManager.updateUaRemoteHost("tcp", Collections.singletonList(new ConnSocketAddressV4(stub.host(), stub.port(), 0)));
            http.respond("/si", "{\"CONNECT_CONFIG_REFRESH\":\"" + http.url("/dns") + "\"}");
            http.respond("/dns", "{\"svc.invalid\":\"" + http.host() + "\"}");
            http.respond("/api", "ok");
            // 同一 JVM 里先前的测试可能留下 uid 与登录后的网络状态：回到刚启动时
            AtomManager.getInstance().getAtomBuilder().setUidSid("", null).build();
            IKBaseNetworkSetupHelper.initLibBeforeAuth(app);
            // 用户同意隐私政策后，应用自己完成初始化
            PrivacyUtils.setAgreed();
            LanleTroLauncher.onAppCreate();
            // Dart calls go through the engine that FlutterEngineManager holds after onAppCreate.
            mDart = new DartSide(FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor());
            mDart.call("nvwa_serviceinfo", "init", Collections.singletonMap("baseUrl", http.url("/si")));
            // Waits until the service info has loaded, so the URL of the DNS table is known before
            // any lookup.
            await("no service info", () -> !ServiceInfoManager.getInstance().getUrl("CONNECT_CONFIG_REFRESH").isEmpty());
            BlockingQueue<JSONObject> msgs = new LinkedBlockingQueue<>();
            // Every pushed message reaching LuBanComm listeners lands in this queue.
            LuBanComm.getInstance().addMsgListener(msgs::add);

            // 登录前（uid 不是正整数也一样）：只有 DNS 表知道的域名解析不到
            Request api = new Request.Builder().url("http://svc.invalid:" + http.port() + "/api").build();
            // null skips setUid entirely; "abc" is set but is not a positive integer, and neither
            // case may resolve svc.invalid.
            for (String uid : new String[]{null, "abc"}) {
                if (uid != null) setUid(uid);
                try {
                    get(api);
                    fail("resolved before sign-in");
                } catch (UnknownHostException expected) {
                }
            }

            // 登录后立刻几次切换用户：最后一个用户连上，观察者只收到真正的推送，没有旧的登录应答
            for (long uid = 20240001; uid <= 20240003; uid++) setUid(String.valueOf(uid));
            await("not logged in", () -> stub.clients.size() == 1 && stub.clients.get(0).loginUid == 20240003);
            // After login, svc.invalid resolves through the DNS table to the HTTP stub, which
            // answers ok.
            assertEquals("ok", get(api));
            stub.push(null, "{\"text\":\"hi\"}");
            // poll waits up to five seconds for the pushed body to reach the listener.
            assertEquals("hi", msgs.poll(5, TimeUnit.SECONDS).optString("text"));
        }
    }
}
