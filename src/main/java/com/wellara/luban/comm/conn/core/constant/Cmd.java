/*
 * Names the 16-bit command codes used on the connection as shared UInt16 constants, and groups
 * some of them into three lists. The handshake and subscribe codes appear in all three lists, SYNC
 * only in the first, and the server broadcast only in the second.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import java.util.Arrays;
import java.util.List;

public final class Cmd {

    /** 握手 */
    public static final UInt16 HAND_SHAKE_USER_CONNECTION = UInt16.of(0x4003);
    /** 登陆 */
    public static final UInt16 LOGIN     = UInt16.of(0x4004);
    /** 登出 */
    @Deprecated
    public static final UInt16 LOGOUT    = UInt16.of(0x4013);
    /** 心跳包 */
    public static final UInt16 HEART_BEAT_USER_CONNECTION = UInt16.of(0x4002);

    /** 服务器加密包 */
    @Deprecated
    public static final UInt16 SERVER_CRYPTO = UInt16.of(0x5003);
    /** 客户端加密返回包 */
    @Deprecated
    public static final UInt16 SERVER_CRYPTO_RESPONSE = UInt16.of(0x5004);

    /** 通用消息 */
    public static final UInt16 COMMON = UInt16.of(21);

    /** 注册 / 取消注册 */
    public static final UInt16 SUBSCRIBE = UInt16.of(0x4C04);

    /** 全局同步 */
    public static final UInt16 SYNC = UInt16.of(0x4020);

    /** 全局广播包 */
    public static final UInt16 BROADCAST_FROM_SERVER = UInt16.of(0xB002);

    /** 推送包 */
    public static final UInt16 PUSH = UInt16.of(0x4005);
    /** 终端收到推送的 Ack 包 */
    public static final UInt16 PUSH_ACK_TO_SERVER = UInt16.of(0x4011);

    /** 收到来自服务器的Push同步命令 */
    public static final UInt16 PUSH_SYNC_FROM_SERVER = UInt16.of(0x4012);

    public static final UInt16 QOS_UA_CMD_ACK = UInt16.of(0x4015);

    /**
     * Built with Arrays.asList, so the list has a fixed size. A contains check matches by value,
     * because UInt16.equals compares the stored number rather than the instance.
     */
    public static final List<UInt16> UN_ENCRYPT_CMD_S =  Arrays.asList(
            HAND_SHAKE_USER_CONNECTION,
            SUBSCRIBE,
            SYNC
    );

    public static final List<UInt16> UN_DECRYPT_CMD_S =  Arrays.asList(
            HAND_SHAKE_USER_CONNECTION,
            BROADCAST_FROM_SERVER,
            SUBSCRIBE
    );

    /**
     * Entries are the same constant instances declared above, so identity and value comparisons
     * agree for them.
     */
    public static final List<UInt16> NO_UNZIP_CMD_S = Arrays.asList(
            HAND_SHAKE_USER_CONNECTION,
            SUBSCRIBE
    );
}
