/*
 * Marks an address as IPv6 by type only; it adds no fields or checks.
 */
package com.wellara.luban.comm.conn.core.addr;

/**
 * IPv6 地址
 */
public class ConnSocketAddressV6 extends ConnSocketAddress {

    public ConnSocketAddressV6(String host, int port, long timestamp) {
        super(host, port, timestamp);
    }
}
