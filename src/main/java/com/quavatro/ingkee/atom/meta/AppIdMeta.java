/*
 * Reads two manifest meta-data values into a new object on each call; a field stays null when its
 * key is absent, when the app has no meta-data, or when the package is not found.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用标识：从 AndroidManifest 的 meta-data 读取 app id 与埋点 eid 前缀
 */
public class AppIdMeta {
    public static final String KEY_APP_ID = "ATOM_APP_ID";
    public static final String KEY_EID_PREFIX = "ATOM_EID_PREFIX";

    public String appId;
    public String eidPrefix;

    public static AppIdMeta obtainFrom(Context context) {
        AppIdMeta meta = new AppIdMeta();
        try {
            // GET_META_DATA is needed, otherwise metaData comes back null.
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (data != null) {
                // 纯数字的值会被解析成 Integer，统一转成字符串
                meta.appId = data.containsKey(KEY_APP_ID) ? String.valueOf(data.get(KEY_APP_ID)) : null;
                // A numeric value such as 12345 comes back as the string "12345".
                meta.eidPrefix = data.containsKey(KEY_EID_PREFIX) ? String.valueOf(data.get(KEY_EID_PREFIX)) : null;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return meta;
    }
}
