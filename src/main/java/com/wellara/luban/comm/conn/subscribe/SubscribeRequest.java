/*
 * Builds the packet that subscribes to, unsubscribes from or resubscribes to one subscribe id; the
 * action is chosen per call, so one request object serves all three.
 */
package com.wellara.luban.comm.conn.subscribe;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 订阅请求：包体为 JSON {"sub_id": 订阅 id, "action": 动作}
 */
public class SubscribeRequest {

    public static final UInt16 ACTION_SUBSCRIBE = UInt16.of(1);
    public static final UInt16 ACTION_UN_SUBSCRIBE = UInt16.of(2);
    public static final UInt16 ACTION_RESUBSCRIBE = UInt16.of(3);

    private final String mSubscribeId;

    private SubscribeRequest(String subscribeId) {
        mSubscribeId = subscribeId;
    }

    public static SubscribeRequest build(String subscribeId) {
        return new SubscribeRequest(subscribeId);
    }

    public InKeConnPacket buildSubscribeMsg(Connection connection, UInt16 action) {
        final JSONObject body = new JSONObject();
        try {
            body.put("sub_id", mSubscribeId);
            // Sent as a plain number, e.g. ACTION_UN_SUBSCRIBE becomes "action":2.
            body.put("action", action.intValue());
        } catch (JSONException ignored) {
            // 键非空，不会发生
        }
        final UInt64 uid = connection.getUid();
        // A connection without a uid sends uid 0. The null header becomes an empty one, encoded as
        // zero header bytes, and each call asks genMsgSeq for its sequence number.
        return new InKeConnPacket(Cmd.SUBSCRIBE, ResCode.SUCCESS, uid == null ? UInt64.of(0) : uid,
                connection.genMsgSeq(), null, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
