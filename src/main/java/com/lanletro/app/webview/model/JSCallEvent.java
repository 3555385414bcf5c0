package com.lanletro.app.webview.model;

/**
 * H5 页面的 js 发给原生的消息
 */
public class JSCallEvent {
    public final String data;

    public JSCallEvent(String data) {
        this.data = data;
    }
}
