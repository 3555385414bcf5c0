/*
 * Base for subscribers bound to one subscribe id, with subclasses doing the sending. unsubscribe
 * receives no connection, so a subclass that needs one must keep it from subscribe.
 */
package com.wellara.luban.comm.conn.subscribe;

import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.Connection;

/**
 * 按订阅 id 在连接上订阅 / 取消订阅
 */
public abstract class ISubscriber {

    protected final String mSubscribeId;

    public ISubscriber(String subscribeId) {
        mSubscribeId = subscribeId;
    }

    public abstract void subscribe(Connection connection, Callback callback);

    public abstract void unsubscribe(Callback callback);
}
