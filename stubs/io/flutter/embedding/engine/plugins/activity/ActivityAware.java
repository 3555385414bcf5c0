/*
 * Stand-in for Flutter's ActivityAware (the Flutter engine is served by no registry this machine
 * reaches): a plug-in told when a host activity attaches and detaches.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
