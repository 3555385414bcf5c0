package com.wellara.luban.comm.conn.conn.action.connect;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.uint.UInt64;

/**
 * Connects channels for a connection and user, either all types at once or one type, and can be
 * cancelled or asked what it is connecting.
 */
public interface ConnectStrategy {

    /** 连接所有支持的类型 */
    void connectAllType(Connection connection, UInt64 me);

    /** 连接某个类型 */
    void connect(Connection connection, UInt64 me, String type);

    /**
     * Connection calls this when the uid changes and on shutdown.
     */
    void cancel();

    boolean isConnectingAll();

    boolean isConnecting(String type);
}
