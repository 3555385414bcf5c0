/*
 * Stores committed common parameters in two ordered maps, main params and extras, guarded by the
 * object's lock. apply merges a batch in which null deletes a key, and the readers take the same
 * lock, so none of them sees half a batch. toNewMap and toNewString build fresh copies, so callers
 * may change what they get.
 */
package com.quavatro.ingkee.atom;

import android.content.Context;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.base.utils.GlobalContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公共参数（已提交的值）。只由 AtomBuilder.build() 与 AtomManager 修改
 */
public class AtomModel {
    static final String APP_ID = "appid";
    static final String UID = "uid";

    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, String> mExtras = new LinkedHashMap<>();

    /** 合并一批改动，返回改动前的 uid */
    synchronized String apply(Map<String, String> params, Map<String, String> extras) {
        String oldUid = mParams.get(UID);
        put(mParams, params);
        put(mExtras, extras);
        return oldUid;
    }

    private static void put(Map<String, String> target, Map<String, String> changes) {
        for (Map.Entry<String, String> e : changes.entrySet()) {
            // Null means delete: for example params {uid: null, sid: "s"} removes uid and sets
            // sid.
            if (e.getValue() == null) target.remove(e.getKey());
            else target.put(e.getKey(), e.getValue());
        }
    }

    public synchronized String getAppId() {
        // 未 init 时尝试用全局 Context 读取 manifest
        Context context = GlobalContext.getAppContext();
        // Fills appid from the manifest when none was committed, so toNewMap can include it before
        // initAtom runs; it is retried on each call while the manifest has no value.
        if (mParams.get(APP_ID) == null && context != null) {
            String appId = AppIdMeta.obtainFrom(context).appId;
            if (appId != null) mParams.put(APP_ID, appId);
        }
        return mParams.get(APP_ID);
    }

    public synchronized String getUid() {
        return mParams.get(UID);
    }

    public synchronized String getSid() {
        return mParams.get("sid");
    }

    /** 所有有值的参数，扩展参数不会覆盖同名的公共参数 */
    public synchronized Map<String, String> toNewMap() {
        // Called first so appid is filled, if it can be, before the copy is made.
        getAppId();
        // Extras are copied first and params put over them, so on a name clash the param wins;
        // extra uid=1 with param uid=2 gives uid=2.
        Map<String, String> map = new LinkedHashMap<>(mExtras);
        map.putAll(mParams);
        return map;
    }

    public String toNewString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : toNewMap().entrySet()) {
                if (sb.length() > 0) sb.append('&');
                // Keys and values are form-encoded, so a value "a b&c" becomes a+b%26c.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform requires UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "AtomModel" + toNewMap();
    }
}
