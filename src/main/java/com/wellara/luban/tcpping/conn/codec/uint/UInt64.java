package com.wellara.luban.tcpping.conn.codec.uint;

import com.wellara.luban.tcpping.conn.utils.ConnUtils;

import io.netty.buffer.ByteBuf;

/**
 * 64 bit unsigned long representation.
 * <p>
 * Java has no unsigned long bits,  long has to be used to represent 64 bit unsigned long.
 * <p>
 * In addition to unsigned long bits, this class also provides the serialization and deserialization  between java type
 * TCP bytes
 */
public final class UInt64 {
    public static final long UINT64_MAX = 0xffff_ffff_ffff_ffffL;

    private static final UInt64 ZERO = new UInt64(0L);

    public final long rawValue;

    /**
     * Get the unsigned long bits value.
     *
     * @param number effective value range [0, UINT64_MAX];
     */
    public static UInt64 of(long number) {
        if (number == 0) {
            return ZERO;
        }

        ConnUtils.checkArgument((UINT64_MAX & number) == number);
        return new UInt64(number);
    }

    private UInt64(long rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Returns the raw 64 bits as a long.
     */
    public long longValue() {
        return rawValue & UINT64_MAX;
    }

    public void writeToByteBuf(ByteBuf out) {
        out.writeLong(rawValue);
    }

    public static UInt64 readFromByteBuf(ByteBuf in) {
        return of(in.readLong());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UInt64 uInt64 = (UInt64) o;
        return rawValue == uInt64.rawValue;
    }

    @Override
    public int hashCode() {
        return (int) rawValue;
    }

    @Override
    public String toString() {
        return "UInt64{" +
                "" + rawValue +
                '}';
    }
}
