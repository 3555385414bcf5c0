/*
 * Stand-in for the Flutter engine's plug-in registry (the engine is served by no registry this
 * machine reaches): one plug-in per class, attached to the engine and to the host activity, and
 * the activity's permission / activity results passed to the listeners plug-ins added.
 */
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private static final String TAG = "PluginRegistry";
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> mPlugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding mBinding;
    private Binding mActivityBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        mBinding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Plug-ins are keyed by class, so a second instance of a class already present is dropped
        // before onAttachedToEngine.
        if (has(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already registered with this engine, ignored.");
            return;
        }
        mPlugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(mBinding);
        if (plugin instanceof ActivityAware && mActivityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(mActivityBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return mPlugins.containsKey(pluginClass);
    }

    public void attachToActivity(Activity activity) {
        if (mActivityBinding != null) {
            detachFromActivity(mActivityBinding.mActivity);
        }
        mActivityBinding = new Binding(activity);
        // Iterates a copy, so a plug-in added from inside onAttachedToActivity cannot break the
        // loop with a concurrent modification.
        for (FlutterPlugin plugin : new ArrayList<>(mPlugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(mActivityBinding);
            }
        }
    }

    /** Detaches the plug-ins only when this activity is the one attached. */
    public void detachFromActivity(Activity activity) {
        if (mActivityBinding == null || mActivityBinding.mActivity != activity) {
            return;
        }
        for (FlutterPlugin plugin : new ArrayList<>(mPlugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        mActivityBinding = null;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if (mActivityBinding != null) {
            for (RequestPermissionsResultListener l : new ArrayList<>(mActivityBinding.mPermissionListeners)) {
                // The listener is called before the OR, so every listener sees the result even
                // after one has handled it; the method returns true when any of them did.
                handled = l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
        }
        return handled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (mActivityBinding != null) {
            for (ActivityResultListener l : new ArrayList<>(mActivityBinding.mResultListeners)) {
                handled = l.onActivityResult(requestCode, resultCode, data) || handled;
            }
        }
        return handled;
    }

    /** Engine destroyed: every plug-in is detached from the activity and the engine and removed. */
    public void removeAll() {
        if (mActivityBinding != null) {
            detachFromActivity(mActivityBinding.mActivity);
        }
        for (FlutterPlugin plugin : new ArrayList<>(mPlugins.values())) {
            plugin.onDetachedFromEngine(mBinding);
        }
        mPlugins.clear();
    }

    private static class Binding implements ActivityPluginBinding {
        final Activity mActivity;
        final List<RequestPermissionsResultListener> mPermissionListeners = new ArrayList<>();
        final List<ActivityResultListener> mResultListeners = new ArrayList<>();

        Binding(Activity activity) {
            mActivity = activity;
        }

        @Override
        public Activity getActivity() {
            return mActivity;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            mPermissionListeners.add(listener);
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            mResultListeners.add(listener);
        }
    }
}
