/*
 * Wraps one boolean preference: isFirstInstall is true until markInstalled has been called once,
 * and false afterwards until app data is cleared. The caller decides when to mark it.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;

/**
 * 安装后是否已有过启动，保存在 AUTO_TRACK_SP 的 FIRST_INSTALL 下
 */
public class InstallStateHelper {
    private final SharedPreferences mSp;

    public InstallStateHelper(Context context) {
        mSp = context.getSharedPreferences(AutoTrackConstants.AUTO_TRACK_SP, Context.MODE_PRIVATE);
    }

    public boolean isFirstInstall() {
        return mSp.getBoolean(AutoTrackConstants.FIRST_INSTALL, true);
    }

    public void markInstalled() {
        mSp.edit().putBoolean(AutoTrackConstants.FIRST_INSTALL, false).apply();
    }
}
