/*
 * Builds the client side of the handshake. The constructor fixes the uid, the current RSA public
 * key and a fresh random key. getEncryptedBodyBytes turns that random key into the RSA-encrypted
 * packet body, and getHeaders supplies the key id and uid for the header. getRawRandomKey returns
 * the same plain key, so the body sent and the key read back must come from one instance.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake;

import android.util.Base64;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 握手请求：随机密钥用配置的 RSA 公钥加密后作为包体，头部带公钥 ID 和 uid
 */
public class HandshakeRequest {
    private static final String TAG = "HandshakeRequest";

    private final UInt64 mUid;
    private final RsaKey mRsaKey;
    private final String mRandomKey;

    public HandshakeRequest(UInt64 uid, ConnectionConfiguration config) {
        mUid = uid;
        // The key is read once, here, and may be null when none is stored; a key set later through
        // RsaManager does not change this request.
        mRsaKey = config.getRsaManager().getPublicKey();
        // 12 random bytes Base64-encode to exactly 16 characters with no padding, and those
        // characters, not the raw bytes, are what gets encrypted.
        final byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        mRandomKey = Base64.encodeToString(random, Base64.NO_WRAP);
    }

    public String getRawRandomKey() {
        return mRandomKey;
    }

    /**
     * 没有可用公钥时为空包体，服务端会以失败应答
     */
    public byte[] getEncryptedBodyBytes() {
        try {
            // The stored key is Base64 text of an X.509 DER public key; a null key or bad text
            // throws here and ends in the catch below.
            final byte[] der = Base64.decode(mRsaKey.publicKey, Base64.DEFAULT);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
            return cipher.doFinal(mRandomKey.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ConnLog.e(TAG, "encrypt handshake key failed: " + mRsaKey, e);
            return new byte[0];
        }
    }

    public JSONObject getHeaders() {
        final JSONObject headers = new JSONObject();
        try {
            // 0 stands for no key.
            headers.put("public_id", mRsaKey == null ? 0 : mRsaKey.publicId);
            headers.put("uid", mUid.rawValue);
        } catch (JSONException ignored) {
            // 键值均非空，不会发生
        }
        return headers;
    }
}
