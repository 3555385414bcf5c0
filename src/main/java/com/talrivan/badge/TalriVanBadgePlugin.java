/*
 * Exposes app-icon badge updates to Dart over a method channel. Either registration path creates
 * the channel, stores a Context and initialises the BadgeManager singleton. After that,
 * "updateBadgeCount" calls are forwarded to that singleton with the stored Context, and its
 * boolean reply is returned to Dart.
 */
package com.talrivan.badge;

import android.content.Context;

import com.talrivan.badge.platform.BadgeManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * TalriVanBadgePlugin
 */
public class TalriVanBadgePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "com.talrivan.cupid/badge";

    private MethodChannel mChannel;
    private Context mContext;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registrar path; the Context here is the registrar's active context rather than the
        // application context that onAttachedToEngine uses.
        final TalriVanBadgePlugin instance = new TalriVanBadgePlugin();
        instance.mChannel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        instance.mChannel.setMethodCallHandler(instance);
        instance.mContext = registrar.activeContext();

        BadgeManager.getInstance().initBadger(registrar.activeContext());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        mContext = flutterPluginBinding.getApplicationContext();
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);

        BadgeManager.getInstance().initBadger(mContext);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("updateBadgeCount")) {
            handleUpdateBadgeCount(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Replies false without touching the badge when "count" is absent; otherwise replies with
     * whatever BadgeManager reports.
     */
    private void handleUpdateBadgeCount(MethodCall call, MethodChannel.Result result) {
        if (call.hasArgument("count")) {
            // The cast unboxes an Integer, so a count sent as a non-integer throws here instead of
            // replying.
            final int count = (int) call.argument("count");
            boolean res = BadgeManager.getInstance().updateBadgeCount(mContext, count);
            result.success(res);
        } else {
            result.success(false);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops further calls reaching this instance; the BadgeManager setup
        // done on attach is left as it is.
        mChannel.setMethodCallHandler(null);
    }
}
