/*
 * Stand-in for the Zego video SDK's filter factory (AAR with native libraries, no JVM jar): the
 * engine asks it for a filter when capture starts and gives the filter back when capture ends.
 */
package com.zego.zegoavkit2.videofilter;

public abstract class ZegoVideoFilterFactory {
    protected abstract ZegoVideoFilter create();

    protected abstract void destroy(ZegoVideoFilter filter);
}
