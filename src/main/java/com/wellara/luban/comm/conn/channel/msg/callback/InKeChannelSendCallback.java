/*
 * Outcome of writing one packet: success after the flush, or failure with a code and reason.
 */
package com.wellara.luban.comm.conn.channel.msg.callback;

public interface InKeChannelSendCallback {
    void onSendSuccess();

    void onFailed(int code, String cause);
}
