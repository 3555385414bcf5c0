/*
 * Checked exception for connection failures, with nested subclasses for no network and an unusable
 * address so callers can catch those cases separately.
 */
package com.wellara.luban.comm.conn.core;

public class InkeConnException extends Exception {

    public InkeConnException(String message) {
        super(message);
    }

    public InkeConnException(Throwable cause) {
        super(cause);
    }

    /** 没有网络 */
    public static class NoNetWorkException extends InkeConnException {
        public NoNetWorkException() {
            // Fixed message; callers tell this case apart by its type.
            super("no network");
        }
    }

    /** 地址不可用 */
    public static class InvalidConnAddressException extends InkeConnException {
        public InvalidConnAddressException(String message) {
            super(message);
        }
    }
}
