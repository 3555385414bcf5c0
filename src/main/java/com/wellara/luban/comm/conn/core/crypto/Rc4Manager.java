/*
 * Applies the session key to packet bodies, with separate exclusion sets for outgoing and incoming
 * commands.
 */
package com.wellara.luban.comm.conn.core.crypto;

import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.tcpping.conn.utils.crypto.Rc4;

/**
 * 握手得到的 RC4 会话密钥：加解密包体，Cmd 中列出的命令除外
 */
public class Rc4Manager {
    private final String mKey;

    public Rc4Manager(String key) {
        mKey = key;
    }

    public byte[] encrypt(UInt16 cmd, byte[] body) {
        // Empty bodies pass through unchanged; the same Rc4.base call serves both directions.
        return Cmd.UN_ENCRYPT_CMD_S.contains(cmd) || body.length == 0 ? body : Rc4.base(body, mKey);
    }

    public byte[] decrypt(UInt16 cmd, byte[] body) {
        return Cmd.UN_DECRYPT_CMD_S.contains(cmd) || body.length == 0 ? body : Rc4.base(body, mKey);
    }
}
