package com.inf.utils.iklifecycle;

/**
 * 应用前后台切换的监听
 */
public interface ForeBackgroundListener {

    /** 所有 Activity 都停止后，第一个 Activity 启动 */
    void onForeground();

    /** 最后一个 Activity 停止 */
    void onBackground();
}
