/*
 * Carries an RSA public key string with its numeric id, built directly or parsed from a JSON
 * object by fromJson.
 */
package com.wellara.luban.comm.conn.core.crypto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Useful When RSA is enable
 */
public class RsaKey {

    /** 公钥ID */
    public final int publicId;
    /** RSA 公钥 */
    public final String publicKey;

    public RsaKey(int publicId, String publicKey) {
        this.publicId = publicId;
        this.publicKey = publicKey;
    }

    @Override
    public String toString() {
        return "RsaKey{" +
                "publicId=" + publicId +
                ", publicKey='" + publicKey + '\'' +
                '}';
    }

    /**
     * Needs an integer public_id and a string public_key. Malformed JSON or a missing key throws
     * JSONException, which is rethrown wrapped in an unchecked RuntimeException.
     */
    public static RsaKey fromJson(String jsonStr) throws RuntimeException {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            int publicId = obj.getInt("public_id");
            String publicKey = obj.getString("public_key");
            return new RsaKey(publicId, publicKey);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }
}
