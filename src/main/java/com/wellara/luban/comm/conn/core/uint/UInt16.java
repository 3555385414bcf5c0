/*
 * Holds an unsigned 16-bit number in an int, range-checked when made through of(). It is written
 * to and read from a ByteBuffer as two bytes, and passed between Android components as a
 * Parcelable int.
 */
package com.wellara.luban.comm.conn.core.uint;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.bytebuffer.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * an unsigned 16 bit integer
 * big endian
 */
public final class UInt16 implements Parcelable {
    public static final int SIZE = 2;
    public static final int UINT16_MAX = 0xffff;

    private static final UInt16 ZERO = new UInt16(0);

    /**
     * Zero returns the shared ZERO. Any other value must survive masking with 0xffff, so 0xB002
     * passes while 0x10000 or -1 fails checkArgument. For an accepted value, the short cast and
     * re-mask give back the input unchanged.
     */
    public static UInt16 of(int value) {
        if (value == 0) {
            return ZERO;
        }
        ConnUtils.checkArgument((value & UINT16_MAX) == value);
        return new UInt16((((short) value) & UINT16_MAX));
    }


    public int intValue() {
        return value & UINT16_MAX;
    }

    private final int value;

    private UInt16(int value) {
        this.value = value;
    }

    /**
     * Only the low 16 bits are put, in the buffer's byte order. 0xB002 becomes a negative short
     * but yields the same two bytes.
     */
    public void writeToByteBuffer(ByteBuffer buffer) {
        buffer.putShort((short) value);
    }

    public static UInt16 readFromByteBuffer(ByteBuffer buffer) {
        return of(ByteBufferUtils.readUnsignedShort(buffer));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt16 uInt16 = (UInt16) o;

        return value == uInt16.value;

    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt16{0x" + Integer.toHexString(value) + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }

    /**
     * Restores the int as written and bypasses of(), so an unparcelled zero is a new instance
     * rather than ZERO. equals still matches it by value.
     */
    protected UInt16(Parcel in) {
        this.value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UInt16> CREATOR = new Creator<UInt16>() {
        @Override
        public UInt16 createFromParcel(Parcel source) { return new UInt16(source); }

        @Override
        public UInt16[] newArray(int size) { return new UInt16[size]; }
    };
}
