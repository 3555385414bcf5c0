package com.wt.wtutils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WtutilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will handle the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel

  private lateinit var devicePlugin: WTExtDevicePlugin
  private lateinit var forbidShotPlugin: WTForbidShotPlugin

  /**
   * Both sub-plugins are created and attached here. Their lateinit fields are set nowhere else, so
   * the detach and activity callbacks depend on this having run.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    devicePlugin = WTExtDevicePlugin()
    devicePlugin.onAttachedToEngine(flutterPluginBinding);

    forbidShotPlugin = WTForbidShotPlugin()
    forbidShotPlugin.onAttachedToEngine(flutterPluginBinding)

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wtutils")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Calls on this channel are not handled.
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    devicePlugin.onDetachedFromEngine(binding)
    forbidShotPlugin.onDetachedFromEngine(binding)
  }

  /**
   * Only forbidShotPlugin receives activity lifecycle callbacks. devicePlugin gets engine attach and
   * detach only.
   */
  override fun onDetachedFromActivity() {
    forbidShotPlugin.onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    forbidShotPlugin.onReattachedToActivityForConfigChanges(binding);
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    forbidShotPlugin.onAttachedToActivity(binding);
  }

  override fun onDetachedFromActivityForConfigChanges() {
    forbidShotPlugin.onDetachedFromActivityForConfigChanges();
  }
}
