/*
 * Stand-in for Umeng's UMConfigure (analytics; ships as AAR only, no jar that runs on the JVM):
 * keeps the app key, channel and switches it is given and refuses init before preInit. It sends
 * nothing anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final String TAG = "UMConfigure";

    private static volatile String sAppKey;
    private static volatile String sChannel;
    private static volatile boolean sPreInit;
    private static volatile boolean sInit;
    private static volatile boolean sLogEnabled;

    public static void preInit(Context context, String appKey, String channel) {
        sAppKey = appKey;
        sChannel = channel;
        sPreInit = context != null && appKey != null;
    }

    /**
     * deviceType and pushSecret are ignored here, while the Umeng SDK uses the push secret for its
     * push service. After preInit this only stores the key and channel and sets the flag
     * getInitStatus reports.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (!sPreInit) {
            Log.e(TAG, "init refused: preInit has not been called");
            return;
        }
        sAppKey = appKey;
        sChannel = channel;
        sInit = true;
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static boolean isDebugLog() {
        return sLogEnabled;
    }

    public static boolean getInitStatus() {
        return sInit;
    }

    public static String getChannel() {
        return sChannel;
    }

    /** [设备 id, mac]，取自本机 */
    public static String[] getTestDeviceInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String mac = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw != null && hw.length == 6) {
                    mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no mac: " + e.getMessage());
        }
        return new String[]{id, mac};
    }
}
