/*
 * Watches one connection and reconnects it after it drops, until stopped.
 */
package com.wellara.luban.comm.conn.conn.action.keepalive;

import com.wellara.luban.comm.conn.conn.Connection;

/**
 * 保持连接可用：观察一个连接，断开时重连
 */
public interface KeepActive {

    void watch(Connection conn);

    void stop();
}
