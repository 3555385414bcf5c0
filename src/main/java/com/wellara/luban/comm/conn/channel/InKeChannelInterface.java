/*
 * A channel that close shuts and that open starts, with one callback reporting success, failure
 * with a cause, or cancellation, each with the elapsed milliseconds.
 */
package com.wellara.luban.comm.conn.channel;

/**
 * 可打开、关闭的通道
 */
public interface InKeChannelInterface {

    void open(ConnectCallback callback);

    void close();

    /** 打开结果，costTime 为耗时（毫秒） */
    interface ConnectCallback {
        void onSuccess(long costTime);

        void onFailed(long costTime, Exception cause);

        void onCancel(long costTime, String cause);
    }
}
