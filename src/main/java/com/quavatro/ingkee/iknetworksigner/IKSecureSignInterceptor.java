/*
 * Adds an HMAC-SHA256 signature and its millisecond timestamp as headers to every request before
 * passing it on. The key bytes are fixed in the constructor. intercept writes the method, URL and
 * timestamp into a buffer, each followed by a newline. When the body can be written more than
 * once, it is appended before the MAC is computed.
 */
package com.quavatro.ingkee.iknetworksigner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.ByteString;

/**
 * 请求签名：HMAC-SHA256(method \n url \n timestamp \n body)，以 X-IK-Timestamp / X-IK-Sign 头发送。
 * 密钥取自 manifest meta-data IK_SIGN_KEY，没有时用包名。
 */
public class IKSecureSignInterceptor implements Interceptor {
    public static final String META_SIGN_KEY = "IK_SIGN_KEY";
    public static final String HEADER_TIMESTAMP = "X-IK-Timestamp";
    public static final String HEADER_SIGN = "X-IK-Sign";

    private final byte[] mKey;

    public IKSecureSignInterceptor(Context context) {
        String key = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            key = meta == null ? null : meta.getString(META_SIGN_KEY);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing bundle, a missing key and NameNotFoundException all fall back to the package
        // name.
        mKey = (key == null ? context.getPackageName() : key).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String timestamp = String.valueOf(System.currentTimeMillis());
        Buffer buffer = new Buffer();
        // The newline after the timestamp is always written, so a bodiless GET signs
        // "GET\n<url>\n<ts>\n".
        buffer.writeUtf8(request.method() + "\n" + request.url() + "\n" + timestamp + "\n");
        RequestBody body = request.body();
        // 只能写一次的 body 不参与签名
        if (body != null && !body.isOneShot() && !body.isDuplex()) {
            body.writeTo(buffer);
        }
        String sign;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            // readByteArray drains the buffer; the result is the 32-byte MAC as 64 lowercase hex
            // characters.
            sign = ByteString.of(mac.doFinal(buffer.readByteArray())).hex();
        } catch (GeneralSecurityException e) {
            // Wrapped in IOException so OkHttp reports it like a network error.
            throw new IOException("sign failed", e);
        }
        return chain.proceed(request.newBuilder()
                .header(HEADER_TIMESTAMP, timestamp)
                .header(HEADER_SIGN, sign)
                .build());
    }
}
