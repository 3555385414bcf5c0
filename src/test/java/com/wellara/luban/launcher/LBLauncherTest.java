package com.wellara.luban.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;

import com.lanletro.app.LanleTroLauncher;
import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.utils.PrivacyUtils;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.facade.config.IpManager;

import io.flutter.embedding.engine.dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.LongConnStubServer;

@RunWith(RobolectricTestRunner.class)
public class LBLauncherTest {

    @Test
    public void uidSetOnDartSideConnectsAppConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LongConnStubServer stub = new LongConnStubServer()) {
            // 设置：服务端公钥与地址
            ConfigurationManager.setAppContext(app);
            ConfigurationManager.getConfig().getRsaManager().setPublicKey(stub.rsaKey());
            IpManager.updateUaRemoteHost("tcp", Collections.singletonList(new ConnSocketAddressV4(stub.host(), stub.port(), 0)));
            // 用户同意隐私政策后，应用自己完成初始化
            PrivacyUtils.setAgreed();
            LanleTroLauncher.onAppCreate();

            long uid = System.currentTimeMillis();
            Map<String, String> args = new HashMap<>();
            args.put("uid", String.valueOf(uid));
            args.put("sid", "s1");
            new DartSide(FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor()).call("inke_atom", "setUidSid", args);
            idleMainLooper();

            long end = System.currentTimeMillis() + 5000;
            while (stub.clients.isEmpty() || stub.clients.get(0).loginUid != uid) {
                assertTrue("not logged in", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }
}
