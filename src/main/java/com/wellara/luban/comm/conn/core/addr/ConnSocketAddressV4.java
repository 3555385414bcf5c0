/*
 * Marks an address as IPv4 by type only; it adds no fields or checks.
 */
package com.wellara.luban.comm.conn.core.addr;

/**
 * IPv4 地址
 */
public class ConnSocketAddressV4 extends ConnSocketAddress {

    public ConnSocketAddressV4(String host, int port, long timestamp) {
        super(host, port, timestamp);
    }
}
