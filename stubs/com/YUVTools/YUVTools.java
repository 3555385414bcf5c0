/*
 * Stand-in for the native YUVTools conversion library (a .so with a JNI class, no jar on the JVM):
 * the same conversion done in Java.
 */
package com.YUVTools;

public final class YUVTools {
    private YUVTools() {
    }

    /**
     * Converts 4-byte pixels in the order glReadPixels gives them (R, G, B, A) to NV21: a full Y
     * plane, then V/U pairs for each 2x2 block (BT.601, video range).
     */
    public static void ARGBToNV21(byte[] argb, byte[] nv21, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = argb[p] & 0xff, g = argb[p + 1] & 0xff, b = argb[p + 2] & 0xff;
                nv21[y * width + x] = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < nv21.length) {
                    nv21[uv++] = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }
}
