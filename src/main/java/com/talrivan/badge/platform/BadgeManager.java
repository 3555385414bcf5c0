/*
 * Sets the number on the app icon through the home launcher's badge provider. initBadger stores
 * the package that handles the home intent. updateBadgeCount acts only when that package is the
 * supported launcher. It then calls the launcher's provider with the package, the launch activity
 * class and the count.
 */
package com.talrivan.badge.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.quavatro.ingkee.logger.IKLog;

/**
 * 桌面角标：找到当前桌面，通过它的角标接口设置应用图标上的数字（目前支持华为桌面）
 */
public class BadgeManager {
    private static final String TAG = "BadgeManager";
    private static final String HUAWEI_LAUNCHER = "com.huawei.android.launcher";
    private static final Uri HUAWEI_BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    private String mLauncherPackage;

    private static class Holder {
        private static final BadgeManager INSTANCE = new BadgeManager();
    }

    public static BadgeManager getInstance() {
        return Holder.INSTANCE;
    }

    public void initBadger(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // Null when no default home activity resolves; every later update then returns false.
        mLauncherPackage = info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
        IKLog.i(TAG, "initBadger: launcher = %s", mLauncherPackage);
    }

    /**
     * @return 桌面是否接收了角标数字；桌面没有角标接口时为 false
     */
    public boolean updateBadgeCount(Context context, int count) {
        // Requires initBadger first; until then mLauncherPackage is null and this returns false.
        if (!HUAWEI_LAUNCHER.equals(mLauncherPackage)) {
            return false;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch activity's class is sent with the count; without one, no call is made.
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return false;
        }
        Bundle extras = new Bundle();
        extras.putString("package", context.getPackageName());
        extras.putString("class", component.getClassName());
        extras.putInt("badgenumber", count);
        try {
            context.getContentResolver().call(HUAWEI_BADGE_URI, "change_badge", null, extras);
            return true;
        } catch (Exception e) {
            IKLog.e(TAG, "updateBadgeCount failed: %s", e.toString());
            return false;
        }
    }
}
