/*
 * Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (the Flutter engine is served by no
 * registry this machine reaches): only the nested types the plug-ins use.
 */
package io.flutter.plugin.common;

import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Context activeContext();
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
