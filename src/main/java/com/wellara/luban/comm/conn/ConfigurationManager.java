/*
 * Static holder for the one shared ConnectionConfiguration and the application Context;
 * getAppContext returns null until setAppContext has been called.
 */
package com.wellara.luban.comm.conn;

import android.content.Context;

/**
 * 长连接库的全局配置与 Application Context
 */
public final class ConfigurationManager {
    private static final ConnectionConfiguration sConfig = new ConnectionConfiguration();
    private static volatile Context sAppContext;

    private ConfigurationManager() {
    }

    public static ConnectionConfiguration getConfig() {
        return sConfig;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // isn't retained; the argument must be non-null.
        sAppContext = context.getApplicationContext();
    }
}
