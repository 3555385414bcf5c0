/*
 * Keeps a process-wide map from service key to URL. init loads the copy saved under "table:" plus
 * the base URL. It then fetches once and again after each interval on one daemon thread, asking
 * the strategy before each periodic fetch. A successful fetch installs a new unmodifiable map in
 * the volatile field and saves the raw text. getUrl reads that field without locking.
 */
package com.quavatro.ingkee.serviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.serviceinfo.refresh.RefreshStrategy;
import com.wellara.core.network.IKNetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 服务地址表：从 baseUrl 拉取 JSON 文档 {"KEY": "url", ...}，保存到 SharedPreferences，按策略周期刷新
 */
public class ServiceInfoManager {
    private static final String TAG = "ServiceInfoManager";
    /** SharedPreferences 文件名 */
    public static final String PREFS = "ik_service_info";
    /** SharedPreferences 设置：周期刷新间隔（毫秒） */
    public static final String KEY_REFRESH_INTERVAL_MS = "refresh_interval_ms";
    /**
     * Ten minutes, used when the preferences hold no interval.
     */
    private static final long DEFAULT_INTERVAL_MS = 10 * 60 * 1000L;

    /**
     * One thread runs the first fetch and every periodic one in turn, so fetches never overlap and
     * mPlainClient is touched only here.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ik-serviceinfo");
        t.setDaemon(true);
        return t;
    });
    private OkHttpClient mPlainClient;
    private SharedPreferences mPrefs;
    private ScheduledFuture<?> mRefreshTask;
    private volatile String mBaseUrl = "";
    private volatile Map<String, String> mTable = Collections.emptyMap();

    private ServiceInfoManager() {
    }

    private static class Holder {
        private static final ServiceInfoManager INSTANCE = new ServiceInfoManager();
    }

    public static ServiceInfoManager getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void init(Context context, String baseUrl, RefreshStrategy strategy) {
        final String url = baseUrl == null ? "" : baseUrl;
        mBaseUrl = url;
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 先用上次保存的表，拉取成功后再替换
        try {
            // Saved tables are keyed by base URL, so switching base URLs never shows another URL's
            // table.
            mTable = parse(mPrefs.getString("table:" + url, "{}"));
        } catch (JSONException e) {
            mTable = Collections.emptyMap();
        }
        if (mRefreshTask != null) {
            // Stops the previous schedule so repeated init calls don't leave two periodic fetches;
            // a fetch already running is not interrupted.
            mRefreshTask.cancel(false);
        }
        // Must be positive: scheduleWithFixedDelay throws IllegalArgumentException for zero or
        // less.
        long interval = mPrefs.getLong(KEY_REFRESH_INTERVAL_MS, DEFAULT_INTERVAL_MS);
        mExecutor.execute(() -> fetch(url));
        mRefreshTask = mExecutor.scheduleWithFixedDelay(() -> {
            // A null strategy refreshes on every tick; the immediate fetch above skips the
            // strategy.
            if (strategy == null || strategy.shouldRefresh()) {
                fetch(url);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * @return key 对应的地址，未知 key 返回 ""
     */
    public String getUrl(String key) {
        String url = mTable.get(key);
        return url == null ? "" : url;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    private void fetch(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        // Uses the shared IKNetworkManager client, and a plain client only while that returns
        // null.
        OkHttpClient client = IKNetworkManager.getInstance().getClient();
        if (client == null) {
            if (mPlainClient == null) {
                mPlainClient = new OkHttpClient();
            }
            client = mPlainClient;
        }
        try (Response response = client.newCall(new Request.Builder().url(httpUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                IKLog.e(TAG, "fetch %s failed: HTTP %d", url, response.code());
                return;
            }
            String doc = response.body().string();
            Map<String, String> table = parse(doc);
            synchronized (this) {
                // init 期间换了 baseUrl 时丢弃旧结果
                if (url.equals(mBaseUrl)) {
                    mTable = table;
                    // Only installed tables are saved, so the next init starts from the last
                    // accepted one.
                    mPrefs.edit().putString("table:" + url, doc).apply();
                }
            }
        } catch (IOException | JSONException e) {
            // Read errors and text that is not a JSON object both leave the current map unchanged.
            IKLog.e(TAG, "fetch %s failed: %s", url, e);
        }
    }

    private static Map<String, String> parse(String doc) throws JSONException {
        JSONObject json = new JSONObject(doc);
        Map<String, String> table = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            table.put(key, json.getString(key));
        }
        return Collections.unmodifiableMap(table);
    }
}
