/*
 * Flutter plugin on the channel "wt_ext_device". It answers getDeviceInfo with a map of
 * android.os.Build fields, and any other method gets notImplemented.
 */
package com.wt.wtutils

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** Channel "wt_ext_device": getDeviceInfo answers the device's brand, model and system version. */
class WTExtDevicePlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wt_ext_device")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getDeviceInfo") {
      // Five keys: brand, manufacturer, model and systemVersion are strings, while sdkInt is an
      // int, for example 33 on Android 13.
      result.success(mapOf(
        "brand" to Build.BRAND,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "systemVersion" to Build.VERSION.RELEASE,
        "sdkInt" to Build.VERSION.SDK_INT))
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clears the handler so the detached engine's messages no longer reach this plugin.
    channel.setMethodCallHandler(null)
  }
}
