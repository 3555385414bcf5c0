/*
 * ServiceInfoManager asks this before each periodic refresh; the controllable variant returns a
 * volatile flag that starts false.
 */
package com.quavatro.ingkee.serviceinfo.refresh;

/**
 * 服务配置的周期刷新策略：每次到点时询问是否刷新
 */
public interface RefreshStrategy {

    boolean shouldRefresh();

    /**
     * 由调用方开关的策略，默认关闭，setEnable(true) 后才周期刷新
     */
    class ControllableRefreshStrategy implements RefreshStrategy {
        private volatile boolean mEnable;

        public void setEnable(boolean enable) {
            mEnable = enable;
        }

        @Override
        public boolean shouldRefresh() {
            return mEnable;
        }
    }
}
