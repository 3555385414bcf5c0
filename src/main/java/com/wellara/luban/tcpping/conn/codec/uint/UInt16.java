package com.wellara.luban.tcpping.conn.codec.uint;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellara.luban.tcpping.conn.utils.ConnUtils;

import io.netty.buffer.ByteBuf;

/**
 * 16 bit unsigned int.
 * <p>
 * Java has no unsigned int bits,  Int32 and short both have to be used to represent 16 bit unsigned int.
 * <p>
 * In addition to unsigned int bits, this class also provides the serialization and deserialization  between java type
 * TCP bytes.
 */
public final class UInt16 implements Parcelable {
    public static final int UINT16_MAX = 0xffff;

    public static final int SIZE = 2;

    private static final UInt16 ZERO = new UInt16(0);

    private final int value;

    /**
     * Get the unsigned int bits value.
     *
     * @param number effective value range [0, UINT16_MAX];
     */
    public static UInt16 of(int number) {
        if (number == 0) {
            return ZERO;
        }
        ConnUtils.checkArgument((number & UINT16_MAX) == number);
        return new UInt16(((short) number) & UINT16_MAX);
    }

    private UInt16(int value) {
        this.value = value;
    }

    /**
     * Returns the unsigned value as an int.
     */
    public int intValue() {
        return value & UINT16_MAX;
    }

    public void writeToByteBuf(ByteBuf out) {
        out.writeShort(value);
    }

    public static UInt16 readFromByteBuf(ByteBuf in) {
        return of(in.readUnsignedShort());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UInt16 that = (UInt16) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt16{" +
                "0x" + Integer.toHexString(value) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }

    protected UInt16(Parcel in) {
        this.value = in.readInt();
    }

    public static final Creator<UInt16> CREATOR = new Creator<UInt16>() {
        @Override
        public UInt16 createFromParcel(Parcel source) {
            return new UInt16(source);
        }

        @Override
        public UInt16[] newArray(int size) {
            return new UInt16[size];
        }
    };
}
