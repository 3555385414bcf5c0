/*
 * Process-wide launcher that owns the app's single long connection. initBeforeAppCreated does its
 * work once: it sets the app context, runs pre-login network setup, creates the Connection, and
 * then connects with the current user id. It also connects again whenever AtomManager later
 * reports a new user id. Only a uid that parses to a positive number leads to a connect.
 */
package com.wellara.luban.launcher;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.launcher.libs.ikbasenetwork.IKBaseNetworkSetupHelper;

/**
 * 鲁班启动器：初始化长连接配置与网络库，创建应用唯一的长连接；用户 uid 确定后用它连接
 */
public class LBLauncher {

    private static final String TAG = "LBLauncher";

    /**
     * Assigned only inside the synchronized init, where non-null doubles as the
     * already-initialised flag. volatile makes the assignment visible to threads that later reach
     * connectWith.
     */
    private volatile Connection mConnection;

    private LBLauncher() {
    }

    public static LBLauncher getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void initBeforeAppCreated(Context context) {
        if (mConnection != null) {
            return;
        }
        ConfigurationManager.setAppContext(context);
        IKBaseNetworkSetupHelper.initLibBeforeAuth(context);
        // Created before the observer is added and before the first connectWith, because both of
        // those paths dereference mConnection.
        mConnection = new Connection(LuBanComm.getInstance());
        AtomManager.getInstance().addAtomObserver(new AtomManager.AtomObserver() {
            @Override
            public void onSmidAcquired(String smid) {
            }

            @Override
            public void onUidUpdated(String uid) {
                connectWith(uid);
            }

            @Override
            public void onOaidAcquired(String oaid) {
            }
        });
        connectWith(AtomManager.getInstance().getAtomModel().getUid());
    }

    /**
     * uid 为正整数时用户已登录：网络库进入登录后状态并连接；连接在 IO 线程进行，不阻塞调用方
     */
    private void connectWith(String uid) {
        final long value;
        try {
            // Worked cases: null or "" gives 0 and nothing happens. "42" connects with uid 42. "0"
            // or "-3" skips the connect. "abc" logs a warning and returns.
            value = TextUtils.isEmpty(uid) ? 0 : Long.parseLong(uid);
        } catch (NumberFormatException e) {
            ConnLog.w(TAG, "bad uid: " + uid);
            return;
        }
        if (value > 0) {
            ConnLog.i(TAG, "connect with uid " + value);
            // Post-login network setup runs before every connect, including one triggered by each
            // later uid update.
            IKBaseNetworkSetupHelper.initLibAfterAuth();
            mConnection.connect(UInt64.of(value));
        }
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the JVM creates INSTANCE
     * lazily and exactly once.
     */
    private static class Holder {
        private static final LBLauncher INSTANCE = new LBLauncher();
    }
}
