package com.wellara.luban.tcpping.conn.msg;

import com.wellara.luban.tcpping.conn.protocol.InkeProtocol;

/**
 * 发送结果与响应回调
 */
public interface MsgCallback {
    /** 数据已写出 */
    void onSendSuccess();

    /** 连接或写出失败 */
    void onFailed(Throwable cause);

    /** 收到对应 seq 的响应，rtt 为发送到收到的毫秒数 */
    void onResponse(InkeProtocol response, long rttInMills);
}
