/*
 * Holds a server-supplied public key paired with its numeric id. fromJson builds it from an object
 * with "public_id" and "public_key" fields.
 */
package com.wellara.luban.tcpping.conn.utils.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class RsaKey {
    public final int publicId;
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
     * Malformed JSON or a missing or mistyped field surfaces as an unchecked RuntimeException
     * wrapping the JSONException, so callers need no checked handling.
     */
    public static RsaKey fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            final int publicId = jsonObject.getInt("public_id");
            final String publicKey = jsonObject.getString("public_key");

            return new RsaKey(publicId, publicKey);

        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }
}
