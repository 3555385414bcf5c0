/*
 * Wraps a long as an unsigned 64-bit number. Because UINT64_MAX has every bit set, of() accepts
 * any long and longValue returns rawValue unchanged, so values above Long.MAX_VALUE are held as
 * negative longs.
 */
package com.wellara.luban.comm.conn.core.uint;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

/**
 * an unsigned 64 bit integer
 *
 * 在Java中没有约定 “++”，如果非要这么做 ，请使用 AtomicLong，
 * 详见 {@link java.util.concurrent.atomic.AtomicLong}
 */
public final class UInt64 {
    public static final long UINT64_MAX = 0xffffffffffffffffL;

    private static final UInt64 ZERO = new UInt64(0);

    public static UInt64 of(long value) {
        if (value == 0) {
            return ZERO;
        }
        ConnUtils.checkArgument((value & UINT64_MAX) == value);
        return new UInt64(value);
    }


    public long longValue() {
        return rawValue & UINT64_MAX;
    }

    public final long rawValue;

    private UInt64(long rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt64 uInt64 = (UInt64) o;

        return rawValue == uInt64.rawValue;

    }

    /**
     * Keeps only the low 32 bits of rawValue, so values that differ only in the upper half
     * collide.
     */
    @Override
    public int hashCode() {
        return (int) rawValue;
    }

    @Override
    public String toString() {
        return "UInt64{" +
                rawValue + '}';
    }
}
