/*
 * Supplies up to max connection addresses for a channel type.
 */
package com.wellara.luban.comm.conn.conn.address;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

import java.util.List;

/**
 * 提供某类型通道的连接地址，最多 max 个
 */
public interface ConnAddressProvider {
    List<ConnSocketAddress> get(String type, int max);
}
