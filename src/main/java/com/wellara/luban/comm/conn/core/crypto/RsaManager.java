/*
 * Holds the handshake RSA public key in a volatile field backed by app preferences, so a key that
 * has been set survives restarts and is read back lazily.
 */
package com.wellara.luban.comm.conn.core.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.ConfigurationManager;

/**
 * 握手用的 RSA 公钥，保存在 SharedPreferences "luban_conn_rsa"（public_id / public_key）
 */
public class RsaManager {
    private static final String PREFS = "luban_conn_rsa";
    private static final String KEY_ID = "public_id";
    private static final String KEY_KEY = "public_key";

    private volatile RsaKey mPublicKey;

    public void setPublicKey(RsaKey key) {
        mPublicKey = key;
        // The field is set before apply() writes the preferences asynchronously, so getPublicKey
        // sees the new key at once.
        prefs().edit().putInt(KEY_ID, key.publicId).putString(KEY_KEY, key.publicKey).apply();
    }

    public RsaKey getPublicKey() {
        // With nothing stored, the field stays null and the preferences are read again on every
        // call; a stored key without an id gets id 0.
        if (mPublicKey == null) {
            final SharedPreferences sp = prefs();
            final String key = sp.getString(KEY_KEY, null);
            mPublicKey = key == null ? null : new RsaKey(sp.getInt(KEY_ID, 0), key);
        }
        return mPublicKey;
    }

    private SharedPreferences prefs() {
        return ConfigurationManager.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
