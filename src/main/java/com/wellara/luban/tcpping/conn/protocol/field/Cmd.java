package com.wellara.luban.tcpping.conn.protocol.field;

import com.wellara.luban.tcpping.conn.codec.uint.UInt16;

public final class Cmd {

    /**
     * ping/pong
     */
    public static final UInt16 PING = UInt16.of(0x4000);

    /**
     * 0x4003  16387
     */
    public static final UInt16 HAND_SHAKE_USER_CONNECTION = UInt16.of(0x4003);

    /**
     * user heartbeat from client;
     * 0x4002 16386
     */
    public static final UInt16 HEART_BEAT_USER_CONNECTION = UInt16.of(0x4002);

    //user push from client or server;
    public static final UInt16 PUSH = UInt16.of(0x4005);

    /**
     * 0x5003 20483
     * 用户服务端协商
     */
    public static final UInt16 SERVER_CRYPTO = UInt16.of(0x5003);

    /**
     * 0x5004   20484
     */
   public static final UInt16 SERVER_CRYPTO_RESPONSE = UInt16.of(0x5004);
    public static final UInt16 COMMON = UInt16.of(0x0015);

    /**
     * 订阅协议
     */
    public static final UInt16 SUBSCRIBE = UInt16.of(0x4C04);





    /**
     * 广播协议
     * 后台返回
     */
    public static final UInt16 BROADCAST_FROM_SERVER = UInt16.of(0xB002);
    /**
     * 同步协议
     */
    public static final UInt16 SYNC = UInt16.of(0x4020);

    /**
     * 0x4004 16388 login
     */
    public static final UInt16 LOGIN = UInt16.of(0x4004);


    /**
     * 0x4013   16403 logout
     */
    public static final UInt16 LOGOUT = UInt16.of(0x4013);

    /**
     * push sync from server;
     * 0x4012
     * 16402
     */
    public static final UInt16 PUSH_SYNC_FROM_SERVER = UInt16.of(0x4012);


    /**
     * http push server ack method
     */
    public static final UInt16 PUSH_ACK_TO_SERVER = UInt16.of(0x4011);



}
