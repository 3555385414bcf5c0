/*
 * Reads and writes one boolean flag, and reading defaults to false, so a fresh install counts as
 * not agreed. Both calls need GlobalContext to be set first, because prefs() calls
 * getSharedPreferences on that context.
 */
package com.lanletro.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatro.ingkee.base.utils.GlobalContext;

/**
 * 隐私协议同意状态，存在应用的 SharedPreferences 中，重启后仍然有效
 */
public class PrivacyUtils {
    private static final String PREFS_NAME = "privacy_policy";
    private static final String KEY_AGREED = "agreed";

    private static SharedPreferences prefs() {
        return GlobalContext.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAgreed() {
        return prefs().getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed() {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following isAgreed returns true.
        prefs().edit().putBoolean(KEY_AGREED, true).apply();
    }
}
