/*
 * Argument guard: checkArgument throws an IllegalArgumentException with no message when its
 * condition is false.
 */
package com.wellara.luban.tcpping.conn.utils;

public final class ConnUtils {
    private ConnUtils() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
