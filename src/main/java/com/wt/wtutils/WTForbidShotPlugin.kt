/*
 * Flutter plugin that keeps a forbid flag set from Dart and mirrors it onto the attached
 * activity's window as FLAG_SECURE. The flag outlives activity changes: when a new or recreated
 * activity attaches, a set flag is applied again. Each reply tells Dart whether a window was there
 * to update.
 */
package com.wt.wtutils

import android.app.Activity
import android.view.WindowManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Channel "wt_forbid_shot": forbidShot / allowShot set / clear the attached activity's secure flag
 * (no screenshots or screen recording) and reply whether an activity was there to take it.
 */
class WTForbidShotPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private var activity: Activity? = null
  /**
   * Kept apart from the window so that a request made with no activity still takes effect later.
   * For example, forbidShot before any activity attaches replies false, and onAttachedToActivity
   * then adds FLAG_SECURE.
   */
  private var forbid = false

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wt_forbid_shot")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "forbidShot" -> { forbid = true; result.success(apply()) }
      "allowShot" -> { forbid = false; result.success(apply()) }
      else -> result.notImplemented()
    }
  }

  // 把当前的禁止截屏状态同步到 Activity 的窗口上
  private fun apply(): Boolean {
    // With no activity attached, nothing is changed and the reply is false.
    val window = activity?.window ?: return false
    if (forbid) {
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    return true
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Only a set flag is reapplied. With forbid false the new window is left as it is.
    if (forbid) apply()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A reattach after a configuration change takes the same path, so the recreated activity gets
    // the flag back.
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Cleared during the configuration change, so calls reply false until the reattach.
    activity = null
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
