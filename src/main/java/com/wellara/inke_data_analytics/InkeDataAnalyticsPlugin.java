/*
 * Exposes the Trackers singleton to Flutter over the "inke_data_analytics" method channel. "init"
 * sets the upload URL, the enable flag and the application on Trackers. "track" and "trackWith"
 * send events built from Dart arguments. "init" should run before "track", because "track" reports
 * the enable flag that only init sets. Detaching removes the handler and clears the stored
 * context, so a later getApplication takes the reflection path.
 */
package com.wellara.inke_data_analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerPriority;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class InkeDataAnalyticsPlugin implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that handles the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    private Context applicationContext;

    private boolean enable; //是否真正上传埋点数据


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        applicationContext = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_data_analytics");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // A missing or empty uploadUrl throws IllegalArgumentException instead of replying
            // through result.
            String uploadUrl = call.argument("uploadUrl");
            if (uploadUrl == null || uploadUrl.isEmpty()) {
                throw new IllegalArgumentException("uploadUrl can not be null or empty!!");
            }
            Boolean needUpload = call.argument("needUpload");
            // needUpload defaults to enabled: absent gives true and an explicit false gives false.
            enable = (needUpload == null || needUpload);
            Trackers.getInstance().setEnable(enable);
            Log.e("InkeDataAnalyticsPlugin", "init===============" + AtomManager.getInstance().getAtomModel() + "=======");
            TrackerConfigWrapper config = new TrackerConfigWrapper(uploadUrl);
            Trackers.getInstance().init(getApplication(), config);
            result.success(true);
        } else if (call.method.equals("track")) {
            // The whole argument map is the event. The four control keys are read, then removed
            // from that same map, so only the remaining entries reach sendTrackData as event data.
            if (call.arguments instanceof Map) {
                Map map = (Map) call.arguments;
                // String.valueOf turns a missing eid or etype into the text "null" instead of
                // rejecting the call.
                String eid = String.valueOf(map.get("eid"));
                Boolean path = (Boolean) map.get("path");
                Boolean realTime = (Boolean) map.get("isRealTime");
                String etype = String.valueOf(map.get("etype"));

                map.remove("eid");
                map.remove("path");
                map.remove("isRealTime");
                map.remove("etype");

                Trackers.getInstance().sendTrackData(map, eid, etype, ((realTime != null) ? realTime.booleanValue() : false));
                // The reply mirrors the enable flag from init, so false means tracking is
                // disabled, not that the send failed.
                if (!enable) {
                    result.success(false);
                } else {
                    result.success(true);
                }

            } else {
                result.error("埋点参数必须为Map类型", "", "");
            }
        } else if (call.method.equals("trackWith")) {
            // eid and etype are required and each missing one gets its own error reply. A missing
            // einfo becomes an empty map, a missing priority becomes Normal, and isRealTime and
            // needPath default to false.
            String eid = call.argument("eid");
            String etype = call.argument("etype");
            Map einfo = call.argument("einfo");
            Boolean realTime = call.argument("isRealTime");
            Integer priority = call.argument("priority");
            Boolean needPath = call.argument("needPath");

            if (eid == null) {
                result.error("", "eid==null, 该参数必须非空", "eid==null, 该参数必须非空");
                return;
            }

            if (etype == null) {
                result.error("", "etype==null, 该参数必须非空", "etype==null, 该参数必须非空");
                return;
            }

            if (einfo == null) {
                einfo = new HashMap();
            }

            TrackerPriority trackerPriority = priority == null ? TrackerPriority.Normal : parsePriority(priority);
            Boolean isRealTime = !(realTime == null) && realTime;
            Boolean isNeedPath = !(needPath == null) && needPath;
            Trackers.getInstance().sendTrackData(einfo, eid, etype, isRealTime, trackerPriority, isNeedPath);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Maps 1 to Core and 2 to Important. 0 and any other value, such as 7, give Normal.
     */
    private TrackerPriority parsePriority(int priority) {
        switch (priority) {
            case 1:
                return TrackerPriority.Core;
            case 2:
                return TrackerPriority.Important;
            case 0:
            default:
                return TrackerPriority.Normal;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        applicationContext = null;
    }

    /**
     * The instanceof check sends both a null and a non-Application context to the reflection
     * fallback. It returns null if ActivityThread.currentApplication throws or yields null.
     */
    private Application getApplication() {
        Context context = applicationContext;
        if (context instanceof Application) {
            return (Application) applicationContext;
        } else {
            // Fall back to the current application obtained from ActivityThread via reflection
            try {
                Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                Application application = (Application) method.invoke(null);
                if (application != null) {
                    return application;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
