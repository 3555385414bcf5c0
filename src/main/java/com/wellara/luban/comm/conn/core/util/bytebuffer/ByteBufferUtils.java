/*
 * Widens signed reads to unsigned values by masking, e.g. byte 0xFF gives 255 and int -1 gives
 * 4294967295; each call advances the buffer by 1, 2 or 4 bytes.
 */
package com.wellara.luban.comm.conn.core.util.bytebuffer;

import java.nio.ByteBuffer;

/**
 * 按缓冲区当前字节序（默认大端）读取无符号数
 */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    public static int readUnsignedByte(ByteBuffer buffer) {
        return buffer.get() & 0xFF;
    }

    public static int readUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    public static long readUnsignedInt(ByteBuffer buffer) {
        return buffer.getInt() & 0xFFFFFFFFL;
    }
}
