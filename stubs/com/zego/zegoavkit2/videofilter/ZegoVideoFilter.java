/*
 * Stand-in for the Zego video SDK's external filter base class (Maven Central serves no im.zego
 * artifact, and the SDK is native code in an AAR). Holds the methods a filter overrides and the
 * client it hands processed frames to; ZegoFilterDriver plays the engine that calls them.
 */
package com.zego.zegoavkit2.videofilter;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public abstract class ZegoVideoFilter {
    /** Frames come as a GL_TEXTURE_2D on the engine's GL thread, answered in onProcessCallback. */
    public static final int BUFFER_TYPE_SYNC_GL_TEXTURE_2D = 32;

    /** The engine's side: takes each processed frame, and is destroyed when the filter stops. */
    public interface Client {
        void onProcessCallback(int textureId, int width, int height, long timestamp_100n);

        void destroy();
    }

    protected abstract void allocateAndStart(Client client);

    protected abstract void stopAndDeAllocate();

    protected abstract int supportBufferType();

    protected abstract int dequeueInputBuffer(int width, int height, int stride);

    protected abstract ByteBuffer getInputBuffer(int index);

    protected abstract void queueInputBuffer(int bufferIndex, int width, int height, int stride, long timestamp_100n);

    protected abstract SurfaceTexture getSurfaceTexture();

    protected abstract void onProcessCallback(int textureId, int width, int height, long timestamp_100n);
}
