/*
 * Stand-in for the Zego video SDK's filter factory (not served by Maven Central; native code in an
 * AAR): the engine asks it for a filter when capture starts and gives the filter back when capture
 * ends.
 */
package com.zego.zegoavkit2.videofilter;

public abstract class ZegoVideoFilterFactory {
    protected abstract ZegoVideoFilter create();

    protected abstract void destroy(ZegoVideoFilter filter);
}
