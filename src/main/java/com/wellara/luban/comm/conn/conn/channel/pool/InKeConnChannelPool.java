/*
 * Keeps at most one channel per type, keyed by the channel's own getType(), and tells registered
 * observers when channels enter or leave. ConcurrentHashMap and CopyOnWriteArrayList let lookups,
 * updates and notifications run on several threads. Observers are called synchronously on the
 * thread that changes the pool.
 */
package com.wellara.luban.comm.conn.conn.channel.pool;

import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接池：每种类型最多一个通道
 */
public class InKeConnChannelPool {

    private final Map<String, InKeConnChannel> mChannels = new ConcurrentHashMap<>();
    private final List<InKeConnChannelPoolObserver> mObservers = new CopyOnWriteArrayList<>();

    public InKeConnChannel find(String type) {
        return mChannels.get(type);
    }

    /**
     * 放入通道，返回被替换的同类型通道
     */
    public InKeConnChannel put(InKeConnChannel channel) {
        // A null type throws, because ConcurrentHashMap rejects null keys.
        final InKeConnChannel old = mChannels.put(channel.getType(), channel);
        // Putting the same instance again reports no removal but still reports it as added.
        if (old != null && old != channel) {
            for (InKeConnChannelPoolObserver observer : mObservers) {
                observer.onChannelRemoved(old);
            }
        }
        for (InKeConnChannelPoolObserver observer : mObservers) {
            observer.onChannelAdded(channel);
        }
        return old;
    }

    public InKeConnChannel remove(String type) {
        final InKeConnChannel channel = mChannels.remove(type);
        if (channel != null) {
            for (InKeConnChannelPoolObserver observer : mObservers) {
                observer.onChannelRemoved(channel);
            }
        }
        return channel;
    }

    /**
     * A snapshot copy, so later pool changes do not show in it.
     */
    public Map<String, InKeConnChannel> getAll() {
        return new HashMap<>(mChannels);
    }

    public Map<String, InKeConnChannel> getAllActive() {
        final Map<String, InKeConnChannel> actives = new HashMap<>();
        for (Map.Entry<String, InKeConnChannel> entry : mChannels.entrySet()) {
            // Only channels whose isActive() is true at the moment of the scan are included.
            if (entry.getValue().isActive()) {
                actives.put(entry.getKey(), entry.getValue());
            }
        }
        return actives;
    }

    public void addObserver(InKeConnChannelPoolObserver observer) {
        // An observer already present is not added twice, so it is notified once per change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(InKeConnChannelPoolObserver observer) {
        mObservers.remove(observer);
    }

    public interface InKeConnChannelPoolObserver {
        void onChannelAdded(InKeConnChannel channel);

        /**
         * A no-op by default, so an observer need only implement onChannelAdded.
         */
        default void onChannelRemoved(InKeConnChannel channel) {
        }
    }
}
