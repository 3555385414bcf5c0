/*
 * Holds the session key the server returns in a handshake reply, parsed from its JSON body.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 握手应答：服务端下发的 RC4 会话密钥
 */
public class HandshakeResponse {
    public final String key;

    public HandshakeResponse(String key) {
        this.key = key;
    }

    public static HandshakeResponse fromJson(String json) {
        try {
            return new HandshakeResponse(new JSONObject(json).getString("key"));
        } catch (JSONException e) {
            // A missing "key" or malformed JSON becomes an unchecked exception, so callers need
            // not handle JSONException.
            throw new IllegalArgumentException("bad handshake response", e);
        }
    }
}
