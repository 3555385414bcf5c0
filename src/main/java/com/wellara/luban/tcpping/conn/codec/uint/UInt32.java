package com.wellara.luban.tcpping.conn.codec.uint;

import com.wellara.luban.tcpping.conn.utils.ConnUtils;

import io.netty.buffer.ByteBuf;

/**
 * 32 bit unsigned int.
 * <p>
 * Java has no unsigned int bits,  Int32 and long both have to be used to represent 32 bit unsigned int.
 * <p>
 * In addition to unsigned int bits, this class also provides the serialization and deserialization  between java type
 * TCP bytes.
 */
public final class UInt32 {
    public static final long UINT32_MAX = 0xffff_ffffL;

    private static final UInt32 ZERO = new UInt32(0);

    public final int rawValue;


    /**
     * Get the unsigned int bits value.
     *
     * @param number effective value range [0, UINT32_MAX];
     */
    public static UInt32 of(long number) {
        if (number == 0) {
            return ZERO;
        }

        ConnUtils.checkArgument((number & UINT32_MAX) == number);
        return new UInt32((int)(UINT32_MAX & (int) number));
    }

    private UInt32(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Returns the unsigned value as a long.
     */
    public long longValue() {
        return rawValue & UINT32_MAX;
    }

    public void writeToByteBuf(ByteBuf out) {
        out.writeInt(rawValue);
    }

    public static UInt32 readFromByteBuf(ByteBuf in) {
        return of(in.readUnsignedInt());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UInt32 that = (UInt32) o;
        return rawValue == that.rawValue;
    }

    @Override
    public int hashCode() {
        return rawValue;
    }

    @Override
    public String toString() {
        return "UInt32{" +
                "" + rawValue +
                '}';
    }
}
