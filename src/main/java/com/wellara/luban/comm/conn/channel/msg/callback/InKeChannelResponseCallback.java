/*
 * Adds a response outcome to the send callback. InKeConnChannel removes the pending entry before
 * each terminal call, so only one of onResponse, onResponseTimeout or onFailed fires.
 */
package com.wellara.luban.comm.conn.channel.msg.callback;

import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;

/**
 * 需要应答的请求：同 seq 的应答到达时 onResponse，超时未到 onResponseTimeout
 */
public interface InKeChannelResponseCallback extends InKeChannelSendCallback {
    void onResponse(InKeConnPacket rsp);

    void onResponseTimeout();
}
