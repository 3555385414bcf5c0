/*
 * Starts the app's SDKs and services once the user has accepted the privacy policy. onAppCreate
 * always initialises the environment first, because isTest reads it. Only when PrivacyUtils
 * reports agreement does it run the rest in a fixed order: preload the Flutter engine, start the
 * launcher, turn off device identifiers, then set up crash reporting, networking, messaging and
 * analytics. isTest switches each step between its test and release settings. getChannel gives one
 * fixed channel string, shared by crash reporting and analytics.
 */
package com.lanletro.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.core.msgcenter.MsgObserver;
import com.wellara.luban.launcher.LBLauncher;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.base.utils.GlobalContext;
import com.quavatro.ingkee.ikenv.IKEnv;
import com.quavatro.ingkee.ikenv.environment.IKEnvironment;
import com.quavatro.ingkee.logger.IKLog;
import com.lanletro.app.flutter.FlutterEngineManager;
import com.lanletro.app.message.QdyGlobalFloatCtrlMessage;
import com.lanletro.app.message.QdyPrivateCtrlMessage;
import com.lanletro.app.message.QdyPrivateCtrlMessagePersisted;
import com.lanletro.app.message.QdyPrivateCtrlMessagePersistedCounted;
import com.lanletro.app.message.QdyRoomCtrlMessage;
import com.lanletro.app.message.QdySystemCtrlMessage;
import com.lanletro.app.utils.PrivacyUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugins.UserInfoPlugin;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.MessageContent;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class LanleTroLauncher {
    private static final String TAG = "LanleTroLauncher";

    /**
     * app创建时候调用
     */
    public static void onAppCreate() {
        try {
            // Runs outside the agreement check, so the environment is set up even before consent,
            // and before any later step calls isTest.
            IKEnv.init(GlobalContext.getAppContext());
            // If the user has not agreed yet, nothing else starts here; LauncherActivity calls
            // this method again right after consent is recorded.
            if (PrivacyUtils.isAgreed()) {
                try {
                    // These steps run in order. The first exception skips all remaining ones and
                    // is logged with its stack trace.
                    FlutterEngineManager.getInstance().preloadFlutterEngine(GlobalContext.getAppContext());

                    //initialize Luban launcher
                    LBLauncher.getInstance().initBeforeAppCreated(GlobalContext.getAppContext());
                    //register receive message listener
                    LuBanComm.getInstance().addMsgListener(new MsgObserver() {
                        @Override
                        public void onNewMsg(JSONObject recvMsg) {
                        }
                    });
                    // Runs after the launcher start and before the other SDKs, so identifier
                    // collection is already off when they initialise.
                    disableAtomManagerIMEI();
                    initBugly(GlobalContext.getAppContext());
                    initNetWork(GlobalContext.getAppContext());
                    initRongCloud(GlobalContext.getAppContext());
                    // The pre-init runs before the full init, and both use the same key and
                    // channel.
                    preInitUmeng(GlobalContext.getAppContext());
                    initUmeng(GlobalContext.getAppContext());
                } catch (Exception e) {
                    Log.e(TAG, "应用插件初始化失败", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //禁用Atom相关的IMEI等暴露隐私设备的SDK功能
    private static void disableAtomManagerIMEI() {
        AtomManager.getInstance().setImeiEnable(false);
        AtomManager.getInstance().setImsiEnable(false);
    }

    /**
     * Counts a missing environment as a test build, so null or QA gives true and any other
     * environment gives false.
     */
    public static boolean isTest() {
        IKEnvironment env = IKEnv.getCurrentEnv();
        IKLog.i("isTest======" + (env == null ? null : env.getName()));
        return env == null || env == IKEnvironment.QA;
    }

    private static void initRongCloud(Context context) {
        // The key is picked per call from isTest, so the test and release builds connect with
        // different app keys.
        String key = isTest() ? "YOUR_RONG_TEST_APP_KEY" : "YOUR_RONG_APP_KEY";
        RongCoreClient.init(context.getApplicationContext(), key);
        try {
            // Registers six custom message classes; a failure is printed, and the client
            // initialised above stays in place.
            List<Class<? extends MessageContent>> messageList = new ArrayList<>();
            messageList.add(QdyRoomCtrlMessage.class);
            messageList.add(QdyPrivateCtrlMessage.class);
            messageList.add(QdyPrivateCtrlMessagePersisted.class);
            messageList.add(QdyPrivateCtrlMessagePersistedCounted.class);
            messageList.add(QdySystemCtrlMessage.class);
            messageList.add(QdyGlobalFloatCtrlMessage.class);
            RongCoreClient.registerMessageType(messageList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proxying is allowed only in a test environment or when network debugging is on. In a release
     * build with debugging off, isTest false and isDebug false give isProxy false, and the shared
     * client is rebuilt to bypass any system proxy.
     */
    private static void initNetWork(Context context) {
        boolean isDebug = UserInfoPlugin.isNetworkDebugEnable(context);
        boolean isTest = isTest();
        boolean isProxy = false;
        if (isTest || isDebug) {
            isProxy = true;
        }
        IKLog.e("isTest====" + isTest + "=====isNetworkDebugEnable===" + isDebug + "====isProxy===" + isProxy);
        OkHttpClient ok = IKNetworkManager.getInstance().getClient();
        // A null client means there is nothing to rebuild, so the network manager keeps whatever
        // state it already has.
        if (ok != null && !isProxy) {
            OkHttpClient.Builder builder = ok.newBuilder();
            builder.proxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Every URI gets a direct connection, so any proxy set on the device is
                    // ignored.
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

                }
            });

            // Passes the rebuilt client back to the network manager; the proxy choice is the only
            // setting changed on it.
            IKNetworkManager.getInstance().init(builder.build());
        }
    }

    private static void initBugly(Context context) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage,
                                                          String errorStack) {
                // Writes the crash type, message and stack to the app's own log between two banner
                // lines, then flushes so the record is saved before the process goes down.
                IKLog.e("Bugly_Crash_Report", "#+++++++++++++Record By Bugly+++++++++++++#");
                IKLog.e("Bugly_Crash_Report", String.format("%s: %s\n%s", errorType, errorMessage, errorStack));
                IKLog.e("Bugly_Crash_Report", "#+++++++++++++++++++++++++++++++++++++++++#");
                IKLog.flush();
                // Returning null adds no extra key-value data to the crash report.
                return null;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                return null;
            }
        });
        Bugly.init(context, "YOUR_BUGLY_APP_ID", false, strategy);
        Bugly.setAppChannel(context, getChannel());
    }

    private static void preInitUmeng(Context mContext) {
        UMConfigure.preInit(mContext, "YOUR_UMENG_APP_KEY", getChannel());
    }

    private static void initUmeng(Context mContext) {
        //设置日志开关
        UMConfigure.setLogEnabled(isTest());
        UMConfigure.init(mContext, "YOUR_UMENG_APP_KEY"
                , getChannel(), UMConfigure.DEVICE_TYPE_PHONE, null);
        //设置页面采集模式-自动采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        //获取设备测试信息
        if (isTest()) {
            String[] deviceInfo = UMConfigure.getTestDeviceInfo(mContext);
            if (deviceInfo != null) {
                Log.d("Umeng", TextUtils.join(",", deviceInfo));
            }
        }
    }

    /**
     * A fixed channel string, used by both Bugly and Umeng, so every build reports the same
     * channel.
     */
    private static String getChannel() {
        return "TG000099564";
    }
}
