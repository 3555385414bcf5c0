/*
 * Holds the single AtomModel of common request parameters; every batch change goes from an
 * AtomBuilder through commit, which merges it and notifies observers when the uid changed.
 * initAtom fills device fields, the phone identifiers when READ_PHONE_STATE is granted and they
 * are enabled, and two random identifiers kept in SharedPreferences, then tells every observer
 * about smid and oaid. setImeiEnable and setImsiEnable gate later initAtom calls and remove a
 * stored value at once when disabled.
 */
package com.quavatro.ingkee.atom;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.logger.IKLog;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 公共参数管理：设备信息、用户信息、设备标识（smid/oaid），变化时通知观察者
 */
public class AtomManager {
    private static final String TAG = "AtomManager";
    private static final String SP_NAME = "ik_atom";

    public interface AtomObserver {
        void onSmidAcquired(String smid);

        void onUidUpdated(String uid);

        void onOaidAcquired(String oaid);
    }

    private final AtomModel mModel = new AtomModel();
    private final CopyOnWriteArrayList<AtomObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a flag set on one thread is seen by initAtom running on another; both default to
     * true.
     */
    private volatile boolean mImeiEnable = true;
    private volatile boolean mImsiEnable = true;

    private static class Holder {
        private static final AtomManager INSTANCE = new AtomManager();
    }

    public static AtomManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setImeiEnable(boolean enable) {
        mImeiEnable = enable;
        // Disabling removes the committed value immediately, since a null value in a batch deletes
        // the key; enabling adds nothing until the next initAtom.
        if (!enable) getAtomBuilder().put("imei", null).build();
    }

    public void setImsiEnable(boolean enable) {
        mImsiEnable = enable;
        if (!enable) getAtomBuilder().put("imsi", null).build();
    }

    public AtomBuilder getAtomBuilder() {
        return new AtomBuilder(this);
    }

    public AtomModel getAtomModel() {
        return mModel;
    }

    public void addAtomObserver(AtomObserver observer) {
        if (observer != null) mObservers.addIfAbsent(observer);
    }

    public void removeAtomObserver(AtomObserver observer) {
        mObservers.remove(observer);
    }

    /** 采集设备信息，并取得 smid / oaid（首次生成后保存在 SharedPreferences） */
    public void initAtom(Application app) {
        // Returns before anything is committed or any observer is called.
        if (app == null) {
            IKLog.e(TAG, "initAtom: application is null");
            return;
        }
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        Locale locale = Locale.getDefault();
        // The device fields, phone ids and stored ids all go into this one builder and commit as a
        // single batch at the end; a totalMem of 0 or an empty ABI list becomes null, which leaves
        // that key out of the model.
        AtomBuilder builder = getAtomBuilder()
                .put(AtomModel.APP_ID, AppIdMeta.obtainFrom(app).appId)
                .put("devi", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("model", Build.MODEL)
                .put("osversion", Build.VERSION.RELEASE)
                .put("cpu", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null)
                .put("ram", mem.totalMem > 0 ? String.valueOf(mem.totalMem) : null)
                .put("lca_lang", locale.getLanguage())
                .put("lca_coun", locale.getCountry());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone ids are read only when a TelephonyManager exists and the runtime permission is
        // granted; otherwise the null values remove any earlier ones.
        boolean phoneState = tm != null
                && app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        builder.put("imei", mImeiEnable && phoneState ? readPhoneId(tm, true) : null)
                .put("imsi", mImsiEnable && phoneState ? readPhoneId(tm, false) : null);
        SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Each id is a random 32-character hex string (a UUID without its four dashes) made on
        // first use and reused afterwards, until app data is cleared.
        String smid = obtainId(sp, "smid");
        String oaid = obtainId(sp, "oaid");
        builder.put("smid", smid).put("oaid", oaid).build();
        IKLog.i(TAG, "initAtom: %s", mModel);
        // Observers are told on every initAtom call, even when the ids have not changed; observers
        // added later get no replay.
        for (AtomObserver observer : mObservers) {
            observer.onSmidAcquired(smid);
            observer.onOaidAcquired(oaid);
        }
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    private static String readPhoneId(TelephonyManager tm, boolean imei) {
        try {
            // Empty strings become null, so the key is removed rather than stored empty.
            String id = imei ? tm.getDeviceId() : tm.getSubscriberId();
            return TextUtils.isEmpty(id) ? null : id;
        } catch (RuntimeException e) {
            // 高版本系统对普通应用抛 SecurityException
            return null;
        }
    }

    /**
     * Synchronized on the class so two concurrent first calls cannot each create and save a
     * different id for the same key; apply updates the in-memory value at once, so the second call
     * sees the first id.
     */
    private static synchronized String obtainId(SharedPreferences sp, String key) {
        String id = sp.getString(key, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    /**
     * Synchronized on the manager so batches from different builders are applied one at a time and
     * the old uid is compared with the uid from the same batch.
     */
    synchronized void commit(Map<String, String> params, Map<String, String> extras) {
        String oldUid = mModel.apply(params, extras);
        String uid = mModel.getUid();
        // TextUtils.equals treats two nulls as equal, so a batch that leaves uid absent fires
        // nothing, while removing a set uid fires onUidUpdated with null.
        if (!TextUtils.equals(oldUid, uid)) {
            for (AtomObserver observer : mObservers) observer.onUidUpdated(uid);
        }
    }
}
