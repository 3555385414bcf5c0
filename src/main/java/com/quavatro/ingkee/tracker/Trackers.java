/*
 * Turns events from any thread into JSON objects and hands them to one daemon upload thread, which
 * owns the queue, the sequence counter and the flush timer. A real-time event is posted alone and
 * queued if that fails. The queue flushes at the batch size, or when the timer started by its
 * first event fires. Each flush sends at most one batch, ordered by Event.compareTo.
 */
package com.quavatro.ingkee.tracker;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 埋点上报：每条埋点带 eid、etype、内容、时间、Atom 公参（可选当前页面），以 JSON 数组 POST 到配置的上传地址。
 * 实时埋点立即上传，其余按条数或定时批量上传，优先级高的先传；上传失败的留待下一批。
 * 队列和上传都只在单个上传线程里操作。
 */
public class Trackers {
    private static final String TAG = "Trackers";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Gson mGson = new Gson();
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "trackers-upload");
        t.setDaemon(true);
        return t;
    });
    /**
     * Touched only on the upload thread, so it needs no lock.
     */
    private final PriorityQueue<Event> mQueue = new PriorityQueue<>();
    private ScheduledFuture<?> mFlushTask;
    /**
     * Tie-breaker within a priority, assigned on the upload thread in executor submission order.
     */
    private long mSeq;
    private volatile TrackerConfig mConfig;
    /**
     * Turning this off discards the queue at the next flush and makes post report success without
     * sending.
     */
    private volatile boolean mEnable = true;

    private static class Holder {
        private static final Trackers INSTANCE = new Trackers();
    }

    public static Trackers getInstance() {
        return Holder.INSTANCE;
    }

    private Trackers() {
    }

    public void init(Application application, TrackerConfig config) {
        mConfig = config;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public TrackerConfig getTrackerConfig() {
        return mConfig;
    }

    public void sendTrackData(Object payload, String bizId, String eid, String etype, boolean realTime) {
        send(payload, bizId, eid, etype, realTime, TrackerPriority.Normal, false);
    }

    public void sendTrackData(Map payload, String eid, String etype, boolean realTime) {
        send(payload, null, eid, etype, realTime, TrackerPriority.Normal, false);
    }

    public void sendTrackData(Map einfo, String eid, String etype, Boolean realTime, TrackerPriority priority, Boolean needPath) {
        send(einfo, null, eid, etype, Boolean.TRUE.equals(realTime), priority, Boolean.TRUE.equals(needPath));
    }

    private void send(Object payload, String bizId, String eid, String etype, boolean realTime,
                      TrackerPriority priority, boolean needPath) {
        // 未初始化或已关闭时不上报
        if (!mEnable || mConfig == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("eid", eid);
        json.addProperty("etype", etype);
        if (!TextUtils.isEmpty(bizId)) {
            json.addProperty("biz_id", bizId);
        }
        json.addProperty("time", System.currentTimeMillis());
        json.add("einfo", mGson.toJsonTree(payload));
        // Atom parameters are captured at send time, not upload time.
        json.add("atom", mGson.toJsonTree(AtomManager.getInstance().getAtomModel().toNewMap()));
        if (needPath) {
            json.addProperty("path", ActivityHelper.getInstance().getCurrentPage());
        }
        Event event = new Event(json, priority == null ? TrackerPriority.Normal : priority);
        mExecutor.execute(() -> {
            event.seq = mSeq++;
            List<Event> one = new ArrayList<>();
            one.add(event);
            // A failed real-time post lands in the queue and retries with the next batch.
            if (!realTime || !post(one)) {
                enqueue(event);
            }
        });
    }

    private void enqueue(Event event) {
        mQueue.add(event);
        // With batch size 20, the 20th queued event flushes at once; earlier ones wait for the
        // timer started by the first.
        if (mQueue.size() >= mConfig.getBatchSize()) {
            flush();
        } else if (mFlushTask == null) {
            mFlushTask = mExecutor.schedule(this::flush, mConfig.getBatchIntervalMs(), TimeUnit.MILLISECONDS);
        }
    }

    private void flush() {
        // Clearing the timer first means a size-triggered flush leaves no stale timer; a new one
        // is set below only if events remain.
        if (mFlushTask != null) {
            mFlushTask.cancel(false);
            mFlushTask = null;
        }
        if (!mEnable) {
            mQueue.clear();
            return;
        }
        List<Event> batch = new ArrayList<>();
        // With batch size 20 and 45 queued, this sends 20 and leaves 25 for the timer below.
        while (batch.size() < mConfig.getBatchSize() && !mQueue.isEmpty()) {
            batch.add(mQueue.poll());
        }
        if (!batch.isEmpty() && !post(batch)) {
            // Requeued events keep their old seq, so they stay ahead of newer events of the same
            // priority.
            mQueue.addAll(batch);
        }
        if (!mQueue.isEmpty()) {
            mFlushTask = mExecutor.schedule(this::flush, mConfig.getBatchIntervalMs(), TimeUnit.MILLISECONDS);
        }
    }

    /** 上传一批，成功返回 true；关闭期间丢弃不传 */
    private boolean post(List<Event> batch) {
        if (!mEnable) {
            // Returning true makes callers drop the events instead of queueing them.
            return true;
        }
        JsonArray body = new JsonArray();
        for (Event e : batch) {
            body.add(e.json);
        }
        try {
            Request request = new Request.Builder().url(mConfig.getUploadUrl())
                    .post(RequestBody.create(body.toString(), JSON)).build();
            try (Response response = mClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return true;
                }
                IKLog.e(TAG, "upload failed, http %d", response.code());
            }
        } catch (Exception e) {
            // Any exception counts as failure, including an upload URL that Request.Builder
            // rejects, so the events are requeued.
            IKLog.e(TAG, "upload failed: %s", e);
        }
        return false;
    }

    /**
     * Queue entry: built JSON, priority and submission sequence.
     */
    private static class Event implements Comparable<Event> {
        final JsonObject json;
        final TrackerPriority priority;
        long seq;

        Event(JsonObject json, TrackerPriority priority) {
            this.json = json;
            this.priority = priority;
        }

        @Override
        public int compareTo(Event o) {
            // Enum order puts Core before Important before Normal; lower seq goes first within a
            // priority.
            int c = priority.compareTo(o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }
}
