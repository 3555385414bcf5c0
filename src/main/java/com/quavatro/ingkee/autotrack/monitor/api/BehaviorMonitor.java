/*
 * Contract for watching foreground and background switches and reporting each to a listener.
 */
package com.quavatro.ingkee.autotrack.monitor.api;

public interface BehaviorMonitor {
    void startMonitor(AppBackgroundListener listener);

    void stopMonitor();

    public interface AppBackgroundListener {
        void onAppBackground(boolean background);
    }
}
