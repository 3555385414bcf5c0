/*
 * Payload of the app start event; AutoTrackManager fills start time as epoch milliseconds text,
 * plus first-start and start-mode flags.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppStart implements Serializable {
    /**
     * 启动时间
     */
    public String start_time = "";
    /**
     * 是否首次启动（第一次安装之后的第一次启动）；1：首次启动 0：否
     */
    public String first_start = "";
    /**
     * 启动方式；0：冷启动 1：热启动
     */
    public String mod = "";

    public boolean is_auto = false;

}
