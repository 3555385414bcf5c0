/*
 * Channel status callbacks for close, arbitrary user events and successful login. All are default
 * no-ops, so an implementer overrides only what it needs.
 */
package com.wellara.luban.comm.conn.conn.channel.status;

import com.wellara.luban.comm.conn.channel.status.InKeChannelStatusObserver;
import com.wellara.luban.comm.conn.channel.status.event.InKeChannelCloseEvent;
import com.wellara.luban.comm.conn.conn.channel.action.login.event.LoginResultEvent;

/**
 * 长连接通道状态：关闭、用户事件（握手结果、超时等）、登录成功
 */
public interface InKeConnChannelStatusObserver extends InKeChannelStatusObserver {

    @Override
    default void onChannelClose(InKeChannelCloseEvent event) {
    }

    /**
     * Takes a plain Object, so implementers must test its class before use.
     */
    default void onUserEvent(Object event) {
    }

    default void onLoginSuccess(LoginResultEvent event) {
    }
}
