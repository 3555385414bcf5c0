/*
 * Turns activity lifecycle events from ActivityHelper into foreground and background switches for
 * one listener. startMonitor registers under the BIZ_BEHAVIOR tag, so calling it again replaces
 * the earlier callback, and stopMonitor removes it. Switches are detected from
 * ActivityHelper.foregroundCount and mirrored into ActivityHelper's background flag.
 */
package com.quavatro.ingkee.autotrack.monitor.impl;

import android.app.Activity;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.utils.ActivityHelper;

import java.lang.ref.WeakReference;

public class NewBehaviorMonitorImpl implements BehaviorMonitor {


    /**
     * Last resumed activity, held weakly and cleared when that same activity stops.
     */
    private WeakReference<Activity> currentActivity;


    @Override
    public void stopMonitor() {
        ActivityHelper.getInstance().unRegisterLifeCallback(AutoTrackConstants.BIZ_BEHAVIOR);
    }


    @Override
    public void startMonitor(AppBackgroundListener appBackgroundListener) {
        ActivityHelper.getInstance().
                registerLifeCallback(AutoTrackConstants.BIZ_BEHAVIOR, new ActivityHelper.ActivityLifeCallback() {
                    @Override
                    public void onActivityStart(Activity activity) {
                        // Start is dispatched before foregroundCount is incremented, so 0 here
                        // means nothing was visible: the first start with count 0 reports
                        // foreground, while a second activity starting with count 1 reports
                        // nothing.
                        if (ActivityHelper.foregroundCount <= 0) {
                            //从后台调起页面，说明是从后台切回来
                            ActivityHelper.getInstance().setBackground(false);
                            if (appBackgroundListener != null)
                                appBackgroundListener.onAppBackground(false);
                        }
                    }


                    @Override
                    public void onActivityResume(Activity activity) {
                        currentActivity = new WeakReference<>(activity);
                    }

                    @Override
                    public void onActivityPause(Activity activity) {

                    }

                    @Override
                    public void onActivityStop(Activity activity) {
                        if (currentActivity != null && activity == currentActivity.get()) {
                            currentActivity.clear();
                        }
                        // Stop is dispatched after the decrement, so 0 here means the last visible
                        // activity stopped: count 1 becomes 0 and background is reported.
                        if (ActivityHelper.foregroundCount <= 0) {
                            //页面停止，count=0，说明APP切换到后台
                            ActivityHelper.getInstance().setBackground(true);
                            if (appBackgroundListener != null)
                                appBackgroundListener.onAppBackground(true);
                        }
                    }

                    @Override
                    public void onActivityCreate(Activity activity) {

                    }

                    @Override
                    public void onActivityDestroy(Activity activity) {

                    }
                });

    }
}
