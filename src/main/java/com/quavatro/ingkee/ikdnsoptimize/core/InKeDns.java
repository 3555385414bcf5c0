/*
 * Resolves host names for OkHttp from a downloaded JSON host-to-IP table, using the wrapped Dns
 * whenever the global switch in DnsOptimizeAdapter is off, the host is missing or no table is
 * loaded. lookup calls table(), which downloads once per distinct provider URL and caches the
 * result. A failed download caches nothing for that URL, so the next lookup tries again.
 */
package com.quavatro.ingkee.ikdnsoptimize.core;

import com.quavatro.ingkee.ikdnsoptimize.adapter.DnsOptimizeAdapter;
import com.quavatro.ingkee.logger.IKLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 开启时按下发的 host → IP 表（JSON {"host": "ip"}）解析，关闭或未命中时走原来的 dns
 */
public class InKeDns implements Dns {
    private static final String TAG = "InKeDns";

    public interface UrlProvider {
        String getUrl();
    }

    private final Dns mFallback;
    private final UrlProvider mTableUrl;
    private OkHttpClient mClient;
    private String mLoadedUrl;
    private JSONObject mTable;

    public InKeDns(Dns fallback, UrlProvider tableUrl) {
        mFallback = fallback;
        mTableUrl = tableUrl;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (DnsOptimizeAdapter.isEnable()) {
            // A missing host yields the "" default, which the next check sends to the fallback.
            String ip = table().optString(hostname, "");
            if (!ip.isEmpty()) {
                // IP 字面量，不会再查询
                return Collections.singletonList(InetAddress.getByName(ip));
            }
        }
        return mFallback.lookup(hostname);
    }

    /**
     * Synchronized so concurrent lookups share one download; a lookup arriving mid-download waits
     * for it.
     */
    private synchronized JSONObject table() {
        String url = mTableUrl.getUrl();
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return new JSONObject();
        }
        // A changed provider URL forces a new download; mLoadedUrl is set only on success, so
        // later calls reuse mTable.
        if (!url.equals(mLoadedUrl)) {
            // 拉表用不带 InKeDns 的 client，避免递归
            if (mClient == null) {
                mClient = new OkHttpClient();
            }
            try (Response response = mClient.newCall(new Request.Builder().url(httpUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                mTable = new JSONObject(response.body().string());
                mLoadedUrl = url;
            } catch (IOException | JSONException e) {
                IKLog.e(TAG, "load %s failed: %s", url, e);
            }
        }
        // Empty when nothing has loaded or the current URL's download failed, so an older URL's
        // table never serves a new URL.
        return mTable == null || !url.equals(mLoadedUrl) ? new JSONObject() : mTable;
    }
}
