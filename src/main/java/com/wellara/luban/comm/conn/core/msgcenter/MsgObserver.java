/*
 * Callback that receives each message the connection delivers, as a JSON object.
 */
package com.wellara.luban.comm.conn.core.msgcenter;

import org.json.JSONObject;

/**
 * 长连接收到的消息
 */
public interface MsgObserver {
    void onNewMsg(JSONObject recvMsg);
}
