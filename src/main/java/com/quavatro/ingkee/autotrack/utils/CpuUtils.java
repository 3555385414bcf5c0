package com.quavatro.ingkee.autotrack.utils;

import android.os.Build;

public class CpuUtils {

    /** 设备支持任一 64 位 ABI 即为 64 位 CPU */
    public static boolean is64bitCPU() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
}
