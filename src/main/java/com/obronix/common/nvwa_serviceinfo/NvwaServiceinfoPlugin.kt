/*
 * Bridges the "nvwa_serviceinfo" Flutter method channel to the ServiceInfoManager singleton.
 * onAttachedToEngine must run before any call, because it creates the channel and stores the
 * application context that init later hands to the manager. Calls are dispatched by method name.
 * init passes the manager a base URL together with this plugin's refresh strategy, and
 * startRefresh and stopRefresh switch that same strategy object on or off. Each handled call
 * replies through result, sending an empty string when there is nothing to return.
 */
package com.obronix.common.nvwa_serviceinfo

import android.content.Context
import android.os.Build

import com.quavatro.ingkee.serviceinfo.ServiceInfoManager
import com.quavatro.ingkee.serviceinfo.refresh.RefreshStrategy

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NvwaServiceinfoPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will handle the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * One instance lives as long as the plugin, so the enable flag set later reaches the exact
     * object init gave the manager.
     */
    private val controllableRefreshStrategy = RefreshStrategy.ControllableRefreshStrategy()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_serviceinfo")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown names answer notImplemented, which the Dart side sees as a
        // MissingPluginException.
        when (call.method) {
            "getPlatformVersion" -> getPlatformVersion(result)
            "init" -> init(call, result)
            "getUrl" -> getUrl(call, result)
            "getBaseUrl" -> getBaseUrl(result)
            "startRefresh" -> startRefresh(result)
            "stopRefresh" -> stopRefresh(result)
            else -> result.notImplemented()
        }
    }

    private fun getPlatformVersion(result: Result) {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
    }

    private fun init(call: MethodCall, result: Result) {
        // A missing "baseUrl" argument becomes an empty string, so the manager is still
        // initialized.
        val baseUrl = call.argument<String>("baseUrl") ?: ""
        ServiceInfoManager.getInstance().init(context, baseUrl, controllableRefreshStrategy)
        result.success("")
    }

    private fun getUrl(call: MethodCall, result: Result) {
        // A missing "key" is looked up as an empty string instead of failing.
        val key = call.argument<String>("key") ?: ""
        val url: String = ServiceInfoManager.getInstance().getUrl(key)
        result.success(url)
    }

    private fun getBaseUrl(result: Result) {
        val baseUrl = ServiceInfoManager.getInstance().baseUrl
        result.success(baseUrl)
    }

    private fun startRefresh(result: Result) {
        controllableRefreshStrategy.setEnable(true)
        result.success("")
    }

    private fun stopRefresh(result: Result) {
        controllableRefreshStrategy.setEnable(false)
        result.success("")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the manager and the strategy keep the state that init and
        // startRefresh gave them.
        channel.setMethodCallHandler(null)
    }
}
