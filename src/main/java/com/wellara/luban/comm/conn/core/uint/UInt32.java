/*
 * Holds an unsigned 32-bit number in a signed int field. of() checks the range and longValue masks
 * the bits back, so 0xffffffff is stored as -1 and returned as 4294967295.
 */
package com.wellara.luban.comm.conn.core.uint;

import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.bytebuffer.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * an unsigned 32 bit integer
 * big endian
 */
public final class UInt32 {
    public static final long UINT32_MAX = 0xffffffffL;

    private static final UInt32 ZERO = new UInt32(0);

    /**
     * Accepts only 0 to UINT32_MAX. Any negative long fails, because masking clears its high bits.
     */
    public static UInt32 of(long value) {
        if (value == 0) {
            return ZERO;
        }
        ConnUtils.checkArgument((value & UINT32_MAX) == value);
        return new UInt32(((int) value) & (int) (UINT32_MAX));
    }


    public long longValue() {
        return rawValue & UINT32_MAX;
    }

    public final int rawValue;

    private UInt32(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Writes all four bytes of rawValue in the buffer's byte order.
     */
    public void writeToByteBuffer(ByteBuffer buffer) {
        buffer.putInt(rawValue);
    }

    public static UInt32 readFromByteBuffer(ByteBuffer buffer) {
        return of(ByteBufferUtils.readUnsignedInt(buffer));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt32 uInt32 = (UInt32) o;

        return rawValue == uInt32.rawValue;

    }

    @Override
    public int hashCode() {
        return rawValue;
    }

    /**
     * Prints the signed rawValue, so numbers above 0x7fffffff show as negative.
     */
    @Override
    public String toString() {
        return "UInt32{" +
                rawValue +
                '}';
    }
}
