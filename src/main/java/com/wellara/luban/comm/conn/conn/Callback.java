/*
 * Result callback whose static helpers do nothing for a null callback, so callers can pass null
 * when they don't need the result.
 */
package com.wellara.luban.comm.conn.conn;

import org.json.JSONObject;

/**
 * 请求结果回调；静态方法在 callback 为空时什么都不做
 */
public interface Callback {

    void onFail(int code, Throwable cause, JSONObject data);

    void onSuccess(JSONObject data);

    static void callFailed(Callback callback, int code, Throwable cause, JSONObject data) {
        if (callback != null) {
            callback.onFail(code, cause, data);
        }
    }

    static void callSuccess(Callback callback, JSONObject data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }
}
