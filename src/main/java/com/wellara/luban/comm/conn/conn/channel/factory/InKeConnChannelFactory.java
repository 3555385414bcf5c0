/*
 * Creates a channel from a configuration, a server address, the client's own uid and a protocol
 * version, and receives a supplier of UInt32 sequence values.
 */
package com.wellara.luban.comm.conn.conn.channel.factory;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;

import java.util.function.Supplier;

public interface InKeConnChannelFactory {
    InKeConnChannel createChannel(ConnectionConfiguration config, ConnSocketAddress address, UInt64 me,
                                  int protocolVersion, Supplier<UInt32> seqSupplier);
}
