/*
 * Carries the channel type and the exception raised while handling an expired RSA key, dispatched
 * as a user event.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake.event;

public class HandshakeErrorEvent {

    public final String type;
    public final Exception exp;

    public HandshakeErrorEvent(String type, Exception exp) {
        this.type = type;
        this.exp = exp;
    }

    @Override
    public String toString() {
        return "HandshakeErrorEvent{" +
            "type='" + type + '\'' +
            ", exp=" + exp +
            '}';
    }
}
