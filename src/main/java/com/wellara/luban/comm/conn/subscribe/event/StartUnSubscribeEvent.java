/*
 * Immutable event naming, by subscribeId and type, the channel whose unsubscription is starting.
 * It has the same fields and toString form as StartSubscribeEvent.
 */
package com.wellara.luban.comm.conn.subscribe.event;

/**
 * 某通道开始取消订阅
 */
public class StartUnSubscribeEvent {
    public final String subscribeId;
    public final String type;

    public StartUnSubscribeEvent(String subscribeId, String type) {
        this.subscribeId = subscribeId;
        this.type = type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{subscribeId=" + subscribeId + ", type=" + type + '}';
    }
}
