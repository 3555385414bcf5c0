/*
 * Tracks whether the app has any started activity and tells registered listeners when that count
 * goes from zero to one (foreground) or back to zero (background). init registers one set of
 * activity lifecycle callbacks on the given Application, and only the started and stopped
 * callbacks act, sharing mStartedCount. Listeners may be added or removed at any time, because
 * iterating the copy-on-write list works on a snapshot, so a listener can unregister itself inside
 * a callback without disturbing the loop.
 */
package com.inf.utils.iklifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听应用前后台切换：由 Application 启动，按已启动的 Activity 数判断前后台并通知监听者
 */
public class IKLifecycleMonitor {

    private final List<ForeBackgroundListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApp;
    // 已启动未停止的 Activity 数，生命周期回调都在主线程
    private int mStartedCount;

    private IKLifecycleMonitor() {
    }

    public static IKLifecycleMonitor getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void init(Application app) {
        // Calling again with the same Application does nothing, so its callbacks are registered
        // only once.
        if (app == null || app == mApp) {
            return;
        }
        mApp = app;
        mStartedCount = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old value, so only the start that takes the count
                // from 0 to 1 fires onForeground; when activity A opens B, B starts before A
                // stops, so the count goes 1, 2, 1 and no event fires.
                if (mStartedCount++ == 0) {
                    for (ForeBackgroundListener listener : mListeners) {
                        listener.onForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The > 0 guard keeps the count from going negative when a stop arrives for an
                // activity started before init; only the stop that brings the count to 0 fires
                // onBackground.
                if (mStartedCount > 0 && --mStartedCount == 0) {
                    for (ForeBackgroundListener listener : mListeners) {
                        listener.onBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Duplicates are skipped, so each listener gets at most one call per event; null is ignored.
     */
    public void registerForeBackgroundListener(ForeBackgroundListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterForeBackgroundListener(ForeBackgroundListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and the JVM's class initialisation guards it across threads.
     */
    private static class Holder {
        private static final IKLifecycleMonitor INSTANCE = new IKLifecycleMonitor();
    }
}
