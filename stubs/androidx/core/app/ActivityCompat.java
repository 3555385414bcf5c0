/*
 * Stand-in for androidx.core's ActivityCompat (androidx.core is an AAR on Google's repository, no jar on
 * Maven Central): only requestPermissions, which hands the request to the platform activity (API 23+).
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
