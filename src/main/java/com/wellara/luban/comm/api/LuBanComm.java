/*
 * Singleton that serves as a connection listener. Connect success, failure and cancellation are
 * only logged. Each user event that is a packet has its body decoded to text, parsed as JSON and
 * handed to every registered message observer in the order they were added.
 */
package com.wellara.luban.comm.api;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectCancelResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectFailResult;
import com.wellara.luban.comm.conn.conn.action.connect.event.ConnectSuccessResult;
import com.wellara.luban.comm.conn.core.msgcenter.MsgObserver;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 长连接对外入口：应用的消息监听者，以及应用连接的结果
 */
public class LuBanComm implements Connection.ConnectionListener {

    private static final String TAG = "LuBanComm";

    /**
     * Copy-on-write, so onUserEvent can iterate while observers are added from other threads.
     */
    private final List<MsgObserver> mMsgObservers = new CopyOnWriteArrayList<>();

    private LuBanComm() {
    }

    public static LuBanComm getInstance() {
        return Holder.INSTANCE;
    }

    public void addMsgListener(MsgObserver observer) {
        // Null observers and observers already in the list are ignored, so each observer receives
        // a message at most once.
        if (observer != null && !mMsgObservers.contains(observer)) {
            mMsgObservers.add(observer);
        }
    }

    @Override
    public void onConnectSuccess(ConnectSuccessResult success, List<ConnectFailResult> failedRecords) {
        ConnLog.i(TAG, String.format("connect success: %s, failed before: %s", success, failedRecords));
    }

    @Override
    public void onConnectFailed(List<ConnectFailResult> failedRecords) {
        ConnLog.w(TAG, String.format("connect failed: %s", failedRecords));
    }

    @Override
    public void onConnectCanceled(List<ConnectCancelResult> cancelRecords) {
        ConnLog.i(TAG, String.format("connect canceled: %s", cancelRecords));
    }

    /**
     * 服务端推送（通道交来的包）：包体按 JSON 交给每个消息监听者
     */
    @Override
    public void onUserEvent(Object event) {
        // Only packets are forwarded; other user events, such as connect progress or handshake
        // results, are dropped here.
        if (!(event instanceof InKeConnPacket)) {
            return;
        }
        final JSONObject msg;
        try {
            msg = new JSONObject(ConnUtils.bytes2Str(((InKeConnPacket) event).getBody()));
        } catch (JSONException e) {
            // A body that isn't valid JSON is logged and dropped, and no observer is called for
            // it.
            ConnLog.w(TAG, String.format("push body is not json: %s", event));
            return;
        }
        // Every observer receives the same JSONObject instance.
        for (MsgObserver observer : mMsgObservers) {
            observer.onNewMsg(msg);
        }
    }

    private static class Holder {
        private static final LuBanComm INSTANCE = new LuBanComm();
    }
}
