/*
 * Adds an X-IK-Pad header of random letters and digits to each request, so same-kind requests vary
 * in size.
 */
package com.quavatro.ingkee.ikrequestobfuscation;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 请求混淆：加一个随机长度的随机填充头，使同类请求的大小不固定。放在拦截器最后，不参与签名。
 */
public class InKeRequestObfuscation implements Interceptor {
    public static final String HEADER_PAD = "X-IK-Pad";
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Response intercept(Chain chain) throws IOException {
        StringBuilder pad = new StringBuilder();
        // The length is 8 plus 0 to 56, giving 8 to 64 characters.
        for (int i = 8 + RANDOM.nextInt(57); i > 0; i--) {
            pad.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return chain.proceed(chain.request().newBuilder().header(HEADER_PAD, pad.toString()).build());
    }
}
