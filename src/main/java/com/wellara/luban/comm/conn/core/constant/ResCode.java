/*
 * Server result codes carried in a packet's rescode field: 0 means success, and the 6xx codes tell
 * the client to refresh a key or handshake again.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 服务端返回码
 */
public final class ResCode {
    /** 成功 */
    public static final UInt16 SUCCESS = UInt16.of(0);
    /** RSA 公钥过期，包体为用随机密钥加密的新公钥 */
    public static final UInt16 RSA_KEY_EXPIRED = UInt16.of(601);
    /** 服务端重启，需重新握手 */
    public static final UInt16 RE_HANDSHAKE = UInt16.of(602);
    /** RC4 会话密钥过期，需重新握手 */
    public static final UInt16 RC4_KEY_EXPIRED = UInt16.of(603);

    private ResCode() {
    }
}
