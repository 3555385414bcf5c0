package com.quavatro.ingkee.ikdnsoptimize.adapter;

import android.app.Application;

import com.quavatro.ingkee.ikdnsoptimize.core.InKeDns;

import okhttp3.OkHttpClient;

/**
 * 给 OkHttpClient 装上 InKeDns；开关对所有 InKeDns 生效
 */
public class DnsOptimizeAdapter {
    private static volatile boolean sEnable;

    private DnsOptimizeAdapter() {
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static boolean isEnable() {
        return sEnable;
    }

    /**
     * @param tableUrl 提供 host → IP 表的地址
     */
    public static OkHttpClient build(Application application, OkHttpClient.Builder builder, InKeDns.UrlProvider tableUrl) {
        // 原来的 dns 作为回退
        return builder.dns(new InKeDns(builder.build().dns(), tableUrl)).build();
    }
}
