package com.talrivan.beauty.filter;

/**
 * Effect 句柄创建完成的回调（在视频的 GL 线程上）
 */
public interface OnEffectsNativeSetupListener {
    void onEffectsNativeSetup();
}
