package com.wellara.luban.tcpping.conn.codec.uint;

import com.wellara.luban.tcpping.conn.utils.ConnUtils;

import io.netty.buffer.ByteBuf;

/**
 * 8 bit unsigned int.
 * <p>
 * Java has no unsigned int bits,  short and byte both have to be used to represent the 8 bit unsigned int.
 *  <p>
 * In addition to unsigned int bits, this class also provides the serialization and deserialization  between java type
 * TCP bytes.
 */
public final class UInt8 {
    public static final int UINT8_MAX = 0xff;

    public static final int SIZE = 1;

    private static final UInt8 CACHE[] = {new UInt8((byte) 0), new UInt8((byte) 1), new UInt8((byte) 2)};

    private final byte value;


    private UInt8(byte value) {
        this.value = value;
    }

    /**
     * Get the unsigned int bits value.
     *
     * @param number effective value range [0, UINT8_MAX];
     */
    public static UInt8 of(int number) {
        if (number < 3 && number >= 0) {
            return CACHE[number];
        }
        ConnUtils.checkArgument((number & UINT8_MAX) == number);
        return new UInt8((byte) (((byte) number) & UINT8_MAX));
    }

    /**
     * Returns the unsigned value as an int.
     */
    public int intValue() {
        return value & UINT8_MAX;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UInt8 that = (UInt8) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt8{" +
                "" + intValue() +
                '}';
    }

    public void writeToByteBuf(ByteBuf out) {
        out.writeByte(value);
    }

    public static UInt8 readFromByteBuf(ByteBuf in) {
        return of(in.readUnsignedByte());
    }
}
