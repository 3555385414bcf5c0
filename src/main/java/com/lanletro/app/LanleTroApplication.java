/*
 * Runs once per process at start in a fixed order: the global Context is set before anything else,
 * so later readers such as PrivacyUtils find it; the lifecycle helpers are then set up before
 * LanleTroLauncher runs.
 */
package com.lanletro.app;

import android.app.Application;

import com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper;
import com.quavatro.ingkee.base.utils.GlobalContext;
import com.inf.utils.iklifecycle.IKLifecycleMonitor;

/**
 * 应用入口：设置全局 Context，启动各库读取的生命周期监听，再交给 LanleTroLauncher（其自身的隐私同意检查决定 SDK 是否现在初始化）
 */
public class LanleTroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext.setAppContext(this);
        ActivityHelper.getInstance().init(this);
        com.quavatro.ingkee.tracker.utils.ActivityHelper.getInstance().init(this);
        IKLifecycleMonitor.getInstance().init(this);
        LanleTroLauncher.onAppCreate();
    }
}
