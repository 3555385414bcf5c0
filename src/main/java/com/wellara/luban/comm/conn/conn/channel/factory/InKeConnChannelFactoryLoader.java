/*
 * Maps channel type names to factories; TYPE_TCP is the only entry, and its factory is the
 * InKeConnChannel constructor itself.
 */
package com.wellara.luban.comm.conn.conn.channel.factory;

import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 各类型通道的工厂；应用只支持 tcp
 */
public final class InKeConnChannelFactoryLoader {

    /**
     * singletonMap is immutable, so find() hands out this map directly and callers cannot add
     * types to it.
     */
    private static final Map<String, InKeConnChannelFactory> FACTORIES =
            Collections.singletonMap(InKeConnChannel.TYPE_TCP, InKeConnChannel::new);

    private InKeConnChannelFactoryLoader() {
    }

    public static Map<String, InKeConnChannelFactory> find() {
        return FACTORIES;
    }

    public static InKeConnChannelFactory find(String type) {
        // Returns null for any type other than TYPE_TCP.
        return FACTORIES.get(type);
    }

    public static Set<String> supportTypes() {
        return FACTORIES.keySet();
    }
}
