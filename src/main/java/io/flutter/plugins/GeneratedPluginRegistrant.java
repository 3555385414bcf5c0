/*
 * Adds eight plug-ins to a FlutterEngine in a fixed order. Each plug-in is built fresh and added
 * inside its own try block. A failure is logged under this class's tag with the plug-in's name and
 * class, and registration moves on to the next plug-in.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plug-ins of this app that FlutterEngineManager does not add itself.
 * Each add is guarded, so one failing plug-in does not stop the others.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * A plug-in whose constructor or add throws an Exception is left out, so calls on its channels
     * find no handler. The plug-ins after it are still added.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            // The constructor runs inside the try, so an exception thrown while creating the
            // plug-in is caught just like one thrown by add.
            flutterEngine.getPlugins().add(new com.wellara.inke_aop_data_analytics.InkeAopDataAnalyticsPlugin());
        } catch (Exception e) {
            // The message carries both the plug-in's name and its class, so the one that failed
            // can be picked out of the log.
            Log.e(TAG, "Error registering plugin inke_aop_data_analytics, com.wellara.inke_aop_data_analytics.InkeAopDataAnalyticsPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wellara.inke_atom.InkeAtomPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin inke_atom, com.wellara.inke_atom.InkeAtomPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wellara.inke_data_analytics.InkeDataAnalyticsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin inke_data_analytics, com.wellara.inke_data_analytics.InkeDataAnalyticsPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.obronix.common.nvwa_serviceinfo.NvwaServiceinfoPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nvwa_serviceinfo, com.obronix.common.nvwa_serviceinfo.NvwaServiceinfoPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.talrivan.badge.TalriVanBadgePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin talrivan_badge, com.talrivan.badge.TalriVanBadgePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.talrivan.beauty.TalrivanBeautyPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin talrivan_beauty, com.talrivan.beauty.TalrivanBeautyPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wt.wt_funcation.WtFuncationPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wt_funcation, com.wt.wt_funcation.WtFuncationPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wt.wtutils.WtutilsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wtutils, com.wt.wtutils.WtutilsPlugin", e);
        }
    }
}
