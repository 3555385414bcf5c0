/*
 * Clears the app icon badge by calling the launcher's badge content provider with the package
 * name, the launcher activity's class name and a count of 0. Any exception, for example when no
 * such provider exists, is caught and logged.
 */
package com.lanletro.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavatro.ingkee.logger.IKLog;

/**
 * 华为桌面角标：通过华为桌面的角标 provider 清零；没有华为桌面时只记日志
 */
public class HuaweiBadgeUtils {
    private static final Uri BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    public static void clearBadgeNumber(Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName component = launch == null ? null : launch.getComponent();
            Bundle extras = new Bundle();
            extras.putString("package", context.getPackageName());
            // An empty class name is sent when the package has no launch intent or the intent has
            // no component.
            extras.putString("class", component == null ? "" : component.getClassName());
            extras.putInt("badgenumber", 0);
            // The method name and the extra keys form the provider's call contract; renaming any
            // of them breaks the call.
            context.getContentResolver().call(BADGE_URI, "change_badge", null, extras);
        } catch (Exception e) {
            IKLog.e("HuaweiBadgeUtils", "clearBadgeNumber failed: %s", e.toString());
        }
    }
}
