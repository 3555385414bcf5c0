/*
 * Logs under the auto-track tag; info and error go through IKLog, while warnings go straight to
 * android.util.Log and so do not pass through IKLog.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.util.Log;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;
import com.quavatro.ingkee.logger.IKLog;

public class AutoTrackLogger {

    public static void i(String msg) {
        IKLog.i(AutoTrackConstants.TAG, msg);
    }

    public static void w(String msg) {
        Log.w(AutoTrackConstants.TAG, msg);
    }

    public static void e(String msg) {
        IKLog.e(AutoTrackConstants.TAG, msg);
    }
}
