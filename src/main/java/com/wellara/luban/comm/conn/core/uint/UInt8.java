/*
 * Keeps an unsigned 8-bit number as a signed byte and hands out cached instances for 0, 1 and 2.
 * It reads or writes the number as a single byte of a ByteBuffer.
 */
package com.wellara.luban.comm.conn.core.uint;

import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.bytebuffer.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * unsigned 8 bit integer
 * <p>
 *     内部存储的是有符号的 byte 值，读取时通过 intValue() 转为无符号。
 */
public final class UInt8 {

    public static final int SIZE = 1;
    public static final int UINT8_MAX = 0xFF;

    // 缓存 0、1、2 三个常用值
    private static final UInt8[] CACHE = new UInt8[]{
            new UInt8((byte)0), new UInt8((byte)1), new UInt8((byte)2)
    };

    private final byte value;

    private UInt8(byte value) {
        this.value = value;
    }

    /**
     * Values 0 to 2 return cached instances before any check. Others must fit 0..255: 200 is
     * stored as byte -56 and intValue masks it back to 200, while 256 or -1 fails checkArgument.
     */
    public static UInt8 of(int value) {
        if (value < 3 && value >= 0) {
            return CACHE[value];
        }
        ConnUtils.checkArgument((value & UINT8_MAX) == value);
        return new UInt8((byte)(((byte) value) & UINT8_MAX));
    }

    public int intValue() {
        return value & UINT8_MAX;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt8 uInt8 = (UInt8) o;

        return value == uInt8.value;

    }

    @Override
    public int hashCode() {
        // Uses the signed byte: of(200) hashes to -56.
        return value;
    }

    @Override
    public String toString() {
        return "UInt8{" + intValue() + '}';
    }

    public void writeToByteBuffer(ByteBuffer buffer) {
        buffer.put(value);
    }

    /**
     * Goes through of(), so bytes 0 to 2 yield the cached instances.
     */
    public static UInt8 readFromByteBuffer(ByteBuffer buffer) {
        return of(ByteBufferUtils.readUnsignedByte(buffer));
    }
}
