/*
 * Chooses the environment once, in init, and keeps it in a volatile static field for
 * getCurrentEnv. The name is matched against the IKEnvironment names, ignoring case and
 * surrounding spaces. Before init runs, getCurrentEnv returns null.
 */
package com.quavatro.ingkee.ikenv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;
import com.quavatro.ingkee.logger.IKLog;

/**
 * 当前运行环境：SharedPreferences "ikenv" 的 "environment" 优先，其次 manifest meta-data
 * "ikenv.environment"（随包为 production）；名字缺失或未知时为 null
 */
public final class IKEnv {
    public static final String PREFS_NAME = "ikenv";
    public static final String KEY_ENVIRONMENT = "environment";
    public static final String META_ENVIRONMENT = "ikenv.environment";

    private static volatile IKEnvironment sCurrentEnv;

    private IKEnv() {
    }

    public static void init(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ENVIRONMENT, null);
        if (name == null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                name = info.metaData == null ? null : info.metaData.getString(META_ENVIRONMENT);
            } catch (PackageManager.NameNotFoundException e) {
                IKLog.e("IKEnv: " + e.getMessage());
            }
        }
        IKEnvironment env = null;
        for (IKEnvironment e : IKEnvironment.values()) {
            // A null name becomes "", which matches no constant; " QA " trims to "QA" and matches
            // qa.
            if (e.getName().equalsIgnoreCase(name == null ? "" : name.trim())) {
                env = e;
            }
        }
        sCurrentEnv = env;
    }

    public static IKEnvironment getCurrentEnv() {
        return sCurrentEnv;
    }
}
