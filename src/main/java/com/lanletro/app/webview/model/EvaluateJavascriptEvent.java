package com.lanletro.app.webview.model;

/**
 * 让打开的 H5 页面执行一段 js
 */
public class EvaluateJavascriptEvent {
    /**
     * Script text passed unchanged to evaluateJavascript in every open H5 page.
     */
    public final String jsCode;

    public EvaluateJavascriptEvent(String jsCode) {
        this.jsCode = jsCode;
    }
}
