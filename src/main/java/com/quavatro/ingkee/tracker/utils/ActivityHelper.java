/*
 * Derives foreground state and the current page from the Activity lifecycle callbacks registered
 * in init. Each start raises a counter and each stop lowers it, so the app counts as background
 * when nothing is started. Each resume records the activity's class name, which Trackers adds as
 * an event's path.
 */
package com.quavatro.ingkee.tracker.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 埋点库自己的前后台判断：Application 启动时注册，统计已 start 的页面数，并记录当前页面
 */
public class ActivityHelper {
    private volatile int mStartedCount;
    private volatile String mCurrentPage;

    private static class Holder {
        private static final ActivityHelper INSTANCE = new ActivityHelper();
    }

    public static ActivityHelper getInstance() {
        return Holder.INSTANCE;
    }

    private ActivityHelper() {
    }

    public void init(Application application) {
        // Resets before registering, so activities already started when init runs are not counted.
        mStartedCount = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentPage = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** 没有已 start 的页面即为后台（未注册时也是） */
    public boolean isBackground() {
        // Uses <= 0 because an activity started before init can still report its stop and push the
        // count below zero.
        return mStartedCount <= 0;
    }

    /** 最近 resume 的页面类名，没有时为 null */
    public String getCurrentPage() {
        return mCurrentPage;
    }
}
