/*
 * Holds one process-wide OkHttpClient in a lazily created singleton: init stores a client, and
 * getClient returns the last one stored, or null before init.
 */
package com.wellara.core.network;

import okhttp3.OkHttpClient;

/**
 * 全局唯一的 OkHttpClient 持有者
 */
public class IKNetworkManager {

    /**
     * Volatile, so a client stored on one thread is seen by getClient on other threads.
     */
    private volatile OkHttpClient mClient;

    private IKNetworkManager() {
    }

    private static class Holder {
        private static final IKNetworkManager INSTANCE = new IKNetworkManager();
    }

    public static IKNetworkManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 设置共享 client，未 init 前 getClient 返回 null
     */
    public void init(OkHttpClient client) {
        mClient = client;
    }

    public OkHttpClient getClient() {
        return mClient;
    }
}
