/*
 * Batch upload order for Trackers events, by declaration order.
 */
package com.quavatro.ingkee.tracker.model;

/**
 * 埋点优先级：批量上传时按此顺序（Core 最先）
 */
public enum TrackerPriority {
    Core, Important, Normal
}
