/*
 * Exposes an auto-tracking singleton to Flutter over the "inke_aop_data_analytics" method channel.
 * onAttachedToEngine stores the application context and registers this object as the handler.
 * onMethodCall then dispatches by method name to init, prefix lookup, and start, end and heartbeat
 * events. onDetachedFromEngine removes the handler. "init" and "getPrefix" both read the stored
 * context, so they rely on attachment having happened first.
 */
package com.wellara.inke_aop_data_analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.autotrack.AutoTrackManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class InkeAopDataAnalyticsPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Set at attachment; passed to AutoTrackManager.initAutoTrack and to AppIdMeta.obtainFrom.
   */
  private Context appContext;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    appContext = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_aop_data_analytics");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Putting the constant first means a null call.method causes no exception; it falls through to
    // notImplemented.
    if("init".equals(call.method)) {
      AutoTrackManager.getInstance().initAutoTrack(appContext);
      result.success(true);
    } else if("getPrefix".equals(call.method)) {
      result.success(AppIdMeta.obtainFrom(appContext).eidPrefix);
    } else if("trackAppStart".equals(call.method)) {
      AutoTrackManager.getInstance().sendStartTrack();
      // The three event calls reply with null, while init replies true.
      result.success(null);
    } else if("trackAppEnd".equals(call.method)) {
      AutoTrackManager.getInstance().sendEndTrack();
      result.success(null);
    } else if("trackAppHeartbeat".equals(call.method)) {
      AutoTrackManager.getInstance().sendHeartBeat();
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * Reads a string entry from the application's manifest metadata. It returns "" when the lookup
   * throws, such as a missing package or a null metaData bundle. It returns null when the key is
   * absent, because Bundle.getString returns null then.
   */
  public static String getMetaDataValue(Context context, String name) {
    String value = "";
    PackageManager packageManager = context.getPackageManager();
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      value = applicationInfo.metaData.getString(name);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

}
