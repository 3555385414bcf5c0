package com.lanletro.app.webview.model;

/**
 * 关闭打开的 H5 页面
 */
public class FinishEvent {
}
