/*
 * Process-wide hub that receives Application activity lifecycle events and passes each one to
 * every callback registered by tag. It keeps a count of started but not yet stopped activities, a
 * weak reference to the latest created activity, and a background flag that callers set and read.
 * init must be given the Application, or no events arrive and registered callbacks never run.
 */
package com.quavatro.ingkee.autotrack.monitor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityHelper {

    /**
     * Eagerly created singleton; all state lives on this instance.
     */
    private static final ActivityHelper sInstance = new ActivityHelper();
    private WeakReference<Activity> weakReference;
    /**
     * Starts true and changes only through setBackground.
     */
    private boolean isBackground = true;
    /**
     * Static, updated without locking; incremented after start callbacks and decremented before
     * stop callbacks, which listeners rely on.
     */
    public static int foregroundCount = 0;


    /**
     * Keyed by tag, so registering an existing tag replaces its callback; the concurrent map lets
     * callbacks be added or removed while events are dispatched.
     */
    private ConcurrentHashMap<String, ActivityLifeCallback> callbackConcurrentHashMap = new ConcurrentHashMap<>();

    private ActivityHelper() {
    }

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        AutoTrackLogger.i("AutoTrack ActivityHelper init");
        // Other contexts are ignored without any error.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Tracks the latest created activity, not the resumed one.
                    weakReference = new WeakReference<>(activity);
                    for (String key : callbackConcurrentHashMap.keySet())
                    callbackConcurrentHashMap.get(key).onActivityCreate(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    for (String key : callbackConcurrentHashMap.keySet())
                        callbackConcurrentHashMap.get(key).onActivityStart(activity);
                    // Counted after dispatch so callbacks see the count from before this activity
                    // started.
                    foregroundCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    for (String key : callbackConcurrentHashMap.keySet())
                        callbackConcurrentHashMap.get(key).onActivityResume(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    for (String key : callbackConcurrentHashMap.keySet())
                        callbackConcurrentHashMap.get(key).onActivityPause(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Decremented before dispatch so callbacks see the count after this activity
                    // stopped.
                    foregroundCount--;
                    for (String key : callbackConcurrentHashMap.keySet()) {
                        callbackConcurrentHashMap.get(key).onActivityStop(activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    for (String key : callbackConcurrentHashMap.keySet())
                        callbackConcurrentHashMap.get(key).onActivityDestroy(activity);
                }
            });
        }
    }

    /**
     * Returns null when no activity was created yet or the last one was collected.
     */
    public Activity getCurrentActivity() {
        if (weakReference != null && weakReference.get() != null)
            return weakReference.get();
        return null;
    }

    public void setBackground(boolean background) {
        isBackground = background;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public void registerLifeCallback(String tag, ActivityLifeCallback callback) {
        callbackConcurrentHashMap.put(tag, callback);
    }

    public void unRegisterLifeCallback(String tag) {
        callbackConcurrentHashMap.remove(tag);
    }

    public interface ActivityLifeCallback {

        void onActivityCreate(Activity activity);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStart(Activity activity);

        void onActivityStop(Activity activity);

        void onActivityDestroy(Activity activity);
    }
}
