/*
 * Stand-in for androidx.core's ContextCompat (androidx.core is an AAR on Google's repository, no jar on
 * Maven Central): only checkSelfPermission, which asks the platform for the calling process's permission.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
