/*
 * Stand-in for the native effects SDK's JNI entry points (native libraries only, nothing runs on
 * the JVM). Its licence check plays the licence server and always refuses, so no effect engine is
 * ever made: init gives no handle (-1), calls on a handle do nothing, process keeps the input (0).
 */
package com.quavatro.inke.effects;

import android.content.res.AssetManager;
import android.util.Log;

public final class EffectsNative {
    public static final int IKCV_INFER_MASK_FACEALIMENT = 1;
    private static final String TAG = "EffectsNative";
    private static final int LICENSE_REFUSED = -1;

    private EffectsNative() {
    }

    public static int checkLicense(String signature) {
        Log.w(TAG, "checkLicense: refused");
        return LICENSE_REFUSED;
    }

    public static int init(Object callbackTarget, String loadImageMethod, int width, int height, AssetManager assets) {
        Log.e(TAG, "init: no licensed effect engine");
        return -1;
    }

    public static void setOutput(int handle, int width, int height, int rotation) {
    }

    public static void initDetector(int handle, String modelDir, int inferMask, String extra) {
    }

    public static void uninit(int handle) {
    }

    public static void detect(int handle, byte[] nv21, int width, int height, int stride, int rotation, int mirror,
                              boolean front, long timestampMs) {
    }

    public static int process(int handle, int textureId, float[] matrix, long timestampMs) {
        return 0;
    }

    public static void applyEffectParam(int handle, int paramId, boolean on, String params, int extra) {
    }
}
