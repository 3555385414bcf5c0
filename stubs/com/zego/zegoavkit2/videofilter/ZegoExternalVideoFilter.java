/*
 * Stand-in for the Zego video SDK's external filter registration (not served by Maven Central;
 * native code in an AAR): keeps the factory of each capture channel for the engine
 * (ZegoFilterDriver) to use.
 */
package com.zego.zegoavkit2.videofilter;

import java.util.HashMap;
import java.util.Map;

public final class ZegoExternalVideoFilter {
    private static final Map<Integer, ZegoVideoFilterFactory> sFactories = new HashMap<>();

    private ZegoExternalVideoFilter() {
    }

    public static synchronized boolean setVideoFilterFactory(ZegoVideoFilterFactory factory, int channelIndex) {
        if (channelIndex < 0) {
            return false;
        }
        sFactories.put(channelIndex, factory);
        return true;
    }

    static synchronized ZegoVideoFilterFactory factory(int channelIndex) {
        return sFactories.get(channelIndex);
    }
}
