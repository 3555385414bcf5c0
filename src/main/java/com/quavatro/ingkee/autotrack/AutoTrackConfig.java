package com.quavatro.ingkee.autotrack;

/**
 * 自采集规则配置；AutoTrackManager 目前不读取其内容
 */
public class AutoTrackConfig {
}
