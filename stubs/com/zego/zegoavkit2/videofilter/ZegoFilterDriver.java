/*
 * Stand-in for the Zego video engine's capture loop (native code in the SDK, which Maven Central
 * does not serve): a plain driver for runs and tests. start() takes a filter from the channel's
 * registered factory and allocates it, frame() feeds one texture frame, stop() de-allocates it and
 * hands it back to the factory. What the filter passes on is kept in frames(); destroyed() tells
 * whether it released its client.
 */
package com.zego.zegoavkit2.videofilter;

import java.util.ArrayList;
import java.util.List;

public class ZegoFilterDriver implements ZegoVideoFilter.Client {
    private final List<long[]> mFrames = new ArrayList<>();
    private ZegoVideoFilterFactory mFactory;
    private ZegoVideoFilter mFilter;
    private boolean mDestroyed;

    public ZegoVideoFilter start(int channelIndex) {
        mFactory = ZegoExternalVideoFilter.factory(channelIndex);
        if (mFactory == null) {
            throw new IllegalStateException("no external filter on channel " + channelIndex);
        }
        mFilter = mFactory.create();
        if (mFilter.supportBufferType() != ZegoVideoFilter.BUFFER_TYPE_SYNC_GL_TEXTURE_2D) {
            throw new IllegalStateException("buffer type not played: " + mFilter.supportBufferType());
        }
        mDestroyed = false;
        mFilter.allocateAndStart(this);
        return mFilter;
    }

    public void frame(int textureId, int width, int height, long timestamp_100n) {
        mFilter.onProcessCallback(textureId, width, height, timestamp_100n);
    }

    public void stop() {
        mFilter.stopAndDeAllocate();
        mFactory.destroy(mFilter);
        mFilter = null;
    }

    public List<long[]> frames() {
        return mFrames;
    }

    public boolean destroyed() {
        return mDestroyed;
    }

    @Override
    public void onProcessCallback(int textureId, int width, int height, long timestamp_100n) {
        mFrames.add(new long[]{textureId, width, height, timestamp_100n});
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
