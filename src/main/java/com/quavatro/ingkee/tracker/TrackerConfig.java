/*
 * Gives Trackers the upload URL and the abstract uid, plus a batch size and interval that can
 * change at any time and are read on the upload thread.
 */
package com.quavatro.ingkee.tracker;

/**
 * Trackers 的配置：上传地址、当前 uid，以及批量上传的条数和定时间隔
 */
public abstract class TrackerConfig {
    private final String uploadUrl;
    private volatile int batchSize = 20;
    private volatile long batchIntervalMs = 30_000;

    protected TrackerConfig(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public abstract String getUid();

    public int getBatchSize() {
        return batchSize;
    }

    public long getBatchIntervalMs() {
        return batchIntervalMs;
    }

    /** 积攒到 size 条非实时埋点即上传 */
    public void setBatchSize(int size) {
        // Sizes below 1 become 1, so every queued event flushes at once.
        batchSize = Math.max(1, size);
    }

    /** 第一条非实时埋点入队后最多等待 ms 毫秒上传 */
    public void setBatchIntervalMs(long ms) {
        batchIntervalMs = ms;
    }
}
