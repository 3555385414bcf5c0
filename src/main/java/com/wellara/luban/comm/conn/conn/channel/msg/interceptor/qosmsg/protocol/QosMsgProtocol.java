/*
 * Reads the QoS fields of a pushed packet's JSON header into an immutable value holding the level,
 * the link sequence and a group-end flag.
 */
package com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.protocol;

import org.json.JSONObject;

/**
 * 推送包头中的 QoS 信息：级别、链路序号、是否一组的最后一条
 */
public class QosMsgProtocol {

    private final long mQosLevel;
    private final long mLinkSeq;
    private final boolean isGroupEnd;

    private QosMsgProtocol(long qosLevel, long linkSeq, boolean groupEnd) {
        mQosLevel = qosLevel;
        mLinkSeq = linkSeq;
        isGroupEnd = groupEnd;
    }

    /**
     * 包头带 qos-level 和 link-seq 时返回其 QoS 信息，否则 null
     */
    public static QosMsgProtocol from(JSONObject header) {
        // Both qos-level and link-seq must be present; group-end is optional and reads as false
        // when absent.
        if (header == null || !header.has("qos-level") || !header.has("link-seq")) {
            return null;
        }
        // optLong gives 0 for a present value that is not a number, e.g. "qos-level":"high" yields
        // level 0.
        return new QosMsgProtocol(header.optLong("qos-level"), header.optLong("link-seq"),
                header.optBoolean("group-end"));
    }

    public long getQosLevel() {
        return mQosLevel;
    }

    public long getLinkSeq() {
        return mLinkSeq;
    }

    public boolean isGroupEnd() {
        return isGroupEnd;
    }
}
