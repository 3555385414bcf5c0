/*
 * Immutable host, port and timestamp of a connection server; its text form carries the timestamp
 * only when it is non-zero.
 */
package com.wellara.luban.comm.conn.core.addr;

/**
 * 长连接服务地址；timestamp 为 0 表示没有时间戳
 */
public class ConnSocketAddress {

    public static final ConnSocketAddress emptyAddress = new ConnSocketAddress("", 0, 0);

    public final String ip;
    public final int port;
    public final long timestamp;

    public ConnSocketAddress(String host, int port, long timestamp) {
        this.ip = host;
        this.port = port;
        this.timestamp = timestamp;
    }

    /**
     * host:port 或 host:port:timestamp，IpManager 按此格式解析
     */
    @Override
    public String toString() {
        // E.g. port 8080 with timestamp 0 ends in ":8080", and with timestamp 5 it ends in
        // ":8080:5".
        return timestamp == 0 ? ip + ":" + port : ip + ":" + port + ":" + timestamp;
    }
}
