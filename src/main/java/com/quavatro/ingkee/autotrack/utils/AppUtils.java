/*
 * Decides whether the current process is the app's main process by comparing its name with the
 * package name.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class AppUtils {

    /** 当前进程名等于包名即为主进程 */
    public static boolean isMainProcess(Context context) {
        String name = null;
        // API 28 added Application.getProcessName; older versions search the running processes for
        // this pid.
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        // When no name is found the comparison with null is false, so the process counts as not
        // main.
        return context.getPackageName().equals(name);
    }
}
